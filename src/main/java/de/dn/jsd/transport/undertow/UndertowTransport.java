package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.api.transport.TransportSettings;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.proxy.LoadBalancingProxyClient;
import io.undertow.server.handlers.proxy.ProxyHandler;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.xnio.IoUtils;

/**
 * Serves JSD on Undertow: HTTP under the base path, the WebSocket endpoint, HTTPS when TLS is
 * set, extra plain listeners, the connection filter and, in dev mode, the dev-server forward.
 */
final class UndertowTransport implements Transport {

    private Undertow server;

    @Override
    public synchronized void start(TransportSettings settings, TransportHandler handler) throws Exception {
        HttpHandler devProxy = settings.devServerUrl() == null ? null : ProxyHandler.builder()
                .setProxyClient(new LoadBalancingProxyClient().addHost(URI.create(settings.devServerUrl())))
                .setMaxRequestTime(30_000)
                .build();
        HttpHandler root = exchange -> {
            InetSocketAddress remote = exchange.getConnection().getPeerAddress(InetSocketAddress.class);
            InetSocketAddress local = exchange.getConnection().getLocalAddress(InetSocketAddress.class);
            if (!settings.connectionFilter().test(remote, local)) {
                // Dropped without an answer.
                IoUtils.safeClose(exchange.getConnection());
                return;
            }
            route(exchange, settings, handler, devProxy);
        };
        SSLContext ssl = settings.sslContext() != null ? settings.sslContext()
                : settings.keystorePath() != null ? sslContext(settings) : null;
        Undertow.Builder builder = Undertow.builder().setHandler(root);
        if (ssl != null) {
            builder.addHttpsListener(settings.port(), settings.bindAddress(), ssl);
        } else {
            builder.addHttpListener(settings.port(), settings.bindAddress());
        }
        settings.extraHttpListeners().forEach(listener ->
                builder.addHttpListener(listener.port(), listener.bindAddress()));
        Undertow started = builder.build();
        started.start();
        server = started;
    }

    private static void route(HttpServerExchange exchange, TransportSettings settings, TransportHandler handler,
                              HttpHandler devProxy) throws Exception {
        String path = exchange.getRequestPath();
        String base = settings.basePath();
        if (path.equals(settings.webSocketPath())) {
            UndertowRequest request = new UndertowRequest(exchange, path.substring(base.length()), new byte[0]);
            if (!handler.acceptWebSocket(request)) {
                exchange.setStatusCode(403);
                exchange.endExchange();
                return;
            }
            new WebSocketProtocolHandshakeHandler(
                    (WebSocketConnectionCallback) (upgrade, channel) -> open(channel, request, handler))
                    .handleRequest(exchange);
            return;
        }
        if (devProxy != null && path.startsWith(base + "/jsd/dev/")) {
            devProxy.handleRequest(exchange);
            return;
        }
        if (!path.equals(base) && !path.startsWith(base + "/")) {
            write(exchange, HttpResult.notFound());
            return;
        }
        // The handler may block (sessions, SQLite), so it runs on a worker thread, not the I/O thread.
        exchange.dispatch((HttpHandler) blocking -> {
            blocking.startBlocking();
            byte[] body = blocking.getInputStream().readAllBytes();
            write(blocking, handler.handleHttp(new UndertowRequest(blocking, path.substring(base.length()), body)));
        });
    }

    private static void write(HttpServerExchange exchange, HttpResult result) {
        exchange.setStatusCode(result.status());
        if (result.contentType() != null) {
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, result.contentType());
        }
        result.headers().forEach((name, value) -> exchange.getResponseHeaders().put(new HttpString(name), value));
        result.setCookies().forEach(cookie -> exchange.getResponseHeaders().add(Headers.SET_COOKIE, cookie));
        exchange.getResponseSender().send(ByteBuffer.wrap(result.body()));
    }

    private static void open(WebSocketChannel channel, UndertowRequest request, TransportHandler handler) {
        UndertowChannel ws = new UndertowChannel(channel);
        handler.onOpen(ws, request);
        // 1006 (abnormal closure) unless the peer sends a close frame.
        int[] code = {1006};
        String[] reason = {""};
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel source, BufferedTextMessage message) {
                handler.onMessage(ws, message.getData());
            }

            @Override
            protected void onCloseMessage(CloseMessage message, WebSocketChannel source) {
                code[0] = message.getCode();
                reason[0] = message.getReason();
            }

            @Override
            protected void onError(WebSocketChannel source, Throwable error) {
                handler.onError(ws, error);
                super.onError(source, error);
            }
        });
        channel.addCloseTask(closed -> handler.onClose(ws, code[0], reason[0]));
        channel.resumeReceives();
    }

    private static SSLContext sslContext(TransportSettings settings) throws Exception {
        char[] password = settings.keystorePassword() == null ? null : settings.keystorePassword().toCharArray();
        KeyStore keyStore = KeyStore.getInstance(new File(settings.keystorePath()), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public synchronized int boundPort() {
        return server == null ? -1 : ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }
}
