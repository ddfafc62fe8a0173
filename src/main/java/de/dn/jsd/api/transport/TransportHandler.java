/*
 * The callbacks a transport drives. Plain HTTP goes to handleHttp, and a WebSocket upgrade is
 * gated by acceptWebSocket. An accepted channel then reports through onOpen, onMessage, onClose
 * and onError.
 */
package de.dn.jsd.api.transport;

/** What a transport calls for every request, upgrade and WebSocket frame. */
public interface TransportHandler {

    HttpResult handleHttp(HttpRequest request);

    /** Whether the WebSocket upgrade may go ahead. */
    boolean acceptWebSocket(HttpRequest request);

    void onOpen(WsChannel channel, HttpRequest request);

    void onMessage(WsChannel channel, String text);

    void onClose(WsChannel channel, int code, String reason);

    void onError(WsChannel channel, Throwable error);
}
