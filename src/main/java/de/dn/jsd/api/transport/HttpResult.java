/*
 * An immutable response value: status, content type, body, extra headers and Set-Cookie values.
 * The factories build plain, text and HTML responses, and the with methods return copies with one
 * more header or cookie.
 */
package de.dn.jsd.api.transport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An HTTP response for the transport to write. Immutable. */
public final class HttpResult {

    private final int status;
    private final String contentType;
    private final byte[] body;
    private final Map<String, String> headers;
    private final List<String> setCookies;

    private HttpResult(int status, String contentType, byte[] body, Map<String, String> headers,
                       List<String> setCookies) {
        this.status = status;
        this.contentType = contentType;
        // The byte array is stored as given and handed out unchanged by body().
        this.body = body;
        this.headers = headers;
        this.setCookies = setCookies;
    }

    /** A response; a null content type sends none. */
    public static HttpResult of(int status, String contentType, byte[] body) {
        return new HttpResult(status, contentType, body, Map.of(), List.of());
    }

    public static HttpResult text(int status, String text) {
        // The text is encoded as UTF-8, matching the charset in the content type.
        return of(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static HttpResult html(String html) {
        return of(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 404 with a short plain-text body.
     */
    public static HttpResult notFound() {
        return text(404, "Not found");
    }

    public HttpResult withHeader(String name, String value) {
        // A header with the same name replaces the earlier one. Map.copyOf rejects null names and
        // values with NullPointerException, and it does not keep insertion order.
        Map<String, String> more = new LinkedHashMap<>(headers);
        more.put(name, value);
        return new HttpResult(status, contentType, body, Map.copyOf(more), setCookies);
    }

    /** Adds one Set-Cookie header value. */
    public HttpResult withSetCookie(String cookie) {
        // Each call adds a value, so two cookies give two Set-Cookie entries; List.copyOf throws
        // NullPointerException for a null cookie.
        List<String> more = new ArrayList<>(setCookies);
        more.add(cookie);
        return new HttpResult(status, contentType, body, headers, List.copyOf(more));
    }

    public int status() {
        return status;
    }

    public String contentType() {
        return contentType;
    }

    public byte[] body() {
        return body;
    }

    public Map<String, String> headers() {
        return headers;
    }

    public List<String> setCookies() {
        return setCookies;
    }
}
