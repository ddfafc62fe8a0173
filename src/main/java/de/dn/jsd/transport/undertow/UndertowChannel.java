package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.WsChannel;

import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.net.InetSocketAddress;

/** A WebSocket connection of Undertow as a {@link WsChannel}. */
final class UndertowChannel implements WsChannel {

    private final WebSocketChannel channel;
    private volatile Object userData;

    UndertowChannel(WebSocketChannel channel) {
        this.channel = channel;
    }

    @Override
    public void send(String text) {
        WebSockets.sendText(text, channel, null);
    }

    @Override
    public void close() {
        // A close frame queued behind the frames already sent, so a last reject or reload arrives.
        WebSockets.sendClose(CloseMessage.NORMAL_CLOSURE, null, channel, null);
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen() && !channel.isCloseFrameSent();
    }

    @Override
    public String socketAddress() {
        return UndertowRequest.address(channel.getSourceAddress());
    }

    @Override
    public void setUserData(Object data) {
        this.userData = data;
    }

    @Override
    public Object userData() {
        return userData;
    }
}
