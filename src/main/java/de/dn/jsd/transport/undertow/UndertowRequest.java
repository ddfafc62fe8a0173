package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.HttpRequest;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A snapshot of an Undertow request, taken so it outlives the exchange (WebSocket upgrades). */
final class UndertowRequest implements HttpRequest {

    private final String method;
    private final String path;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> cookies = new LinkedHashMap<>();
    private final String socketAddress;
    private final boolean secure;
    private final byte[] body;

    UndertowRequest(HttpServerExchange exchange, String path, byte[] body) {
        this.method = exchange.getRequestMethod().toString();
        this.path = path;
        this.body = body;
        exchange.getQueryParameters().forEach((name, values) -> query.put(name, List.copyOf(values)));
        for (HeaderValues values : exchange.getRequestHeaders()) {
            headers.put(values.getHeaderName().toString().toLowerCase(Locale.ROOT), String.join(", ", values));
        }
        for (String pair : headers.getOrDefault("cookie", "").split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                cookies.putIfAbsent(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        this.socketAddress = address(exchange.getConnection().getPeerAddress(InetSocketAddress.class));
        this.secure = exchange.getConnection().getSslSessionInfo() != null;
    }

    static String address(InetSocketAddress address) {
        return address == null ? null : address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    @Override
    public String method() {
        return method;
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public Map<String, List<String>> query() {
        return query;
    }

    @Override
    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public Map<String, String> cookies() {
        return cookies;
    }

    @Override
    public String socketAddress() {
        return socketAddress;
    }

    @Override
    public boolean secure() {
        return secure;
    }

    @Override
    public byte[] body() {
        return body;
    }
}
