/*
 * Routes HTTP requests and WebSocket traffic for the runtime. An HTTP request is tried against
 * assets, the health check, the start page and then each HttpExtension in turn, or answered 404;
 * the start page resolves a session, renders IndexPage, adds security headers and sets the
 * binding's cookies. A WebSocket upgrade passes an origin check, then onOpen parks the request in
 * the channel's user data as a Pending record. The first "hello" frame checks the protocol,
 * resolves the session and replaces Pending with an attached Screen. Events and errors are routed
 * only once that Screen exists, and onClose detaches it.
 */
package de.dn.jsd.core.server;

import de.dn.jsd.api.error.ErrorContext;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.json.JsonException;
import de.dn.jsd.api.session.NewCookie;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.api.transport.WsChannel;
import de.dn.jsd.core.JsdRuntime;
import de.dn.jsd.core.config.JsdConfig;
import de.dn.jsd.core.protocol.Messages;
import de.dn.jsd.core.protocol.Protocol;
import de.dn.jsd.core.util.Ids;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transport-facing brain of the runtime: it decides what to serve, which session a connection
 * belongs to, and routes client messages into the session core.
 */
public final class JsdHandler implements TransportHandler {

    private static final Logger log = LoggerFactory.getLogger(JsdHandler.class);

    /**
     * Supplies config, assets, resolver, sessions, extensions and error reporting; every handler
     * method reads its state from here rather than keeping its own.
     */
    private final JsdRuntime runtime;

    public JsdHandler(JsdRuntime runtime) {
        this.runtime = runtime;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    public HttpResult handleHttp(HttpRequest request) {
        String path = request.path();

        // Assets are checked first, so an asset path shadows the health check, the start page and
        // every extension.
        if (runtime.assets().handles(path)) {
            return runtime.assets().serve(request);
        }
        if ("/jsd/health".equals(path)) {
            return HttpResult.text(200, "ok");
        }
        // The start page is served for the base path, "/" and index.html.
        if (path.isEmpty() || "/".equals(path) || "/index.html".equals(path)) {
            return index(request);
        }
        // Everything else is offered to the HttpExtensions.
        for (HttpExtension extension : runtime.httpExtensions()) {
            // Extensions are asked in order and the first present answer wins; a throwing
            // extension ends the loop with a 500, so later extensions are not tried for that
            // request.
            try {
                Optional<HttpResult> answer = extension.handle(request);
                if (answer.isPresent()) {
                    return answer.get();
                }
            } catch (RuntimeException e) {
                // The same correlation id goes into the error report and into the response text,
                // so a reference quoted by a visitor can be matched to the report.
                String correlationId = Ids.correlationId();
                runtime.reportError(new ErrorContext(correlationId, ErrorContext.Phase.TRANSPORT, e,
                        null, null, "http extension failed for " + path));
                return HttpResult.text(500, "Error (reference " + correlationId + ")");
            }
        }
        return HttpResult.notFound();
    }

    /**
     * The fragments all {@link HttpExtension}s contribute - to the {@code head} when {@code head} is
     * true, otherwise to the {@code body}. Failures are caught, logged and skipped.
     */
    private String extra(HttpRequest request, boolean head) {
        // Called twice per start page, once for head and once for body, so each extension's head
        // and body hooks run once per render.
        StringBuilder html = new StringBuilder();
        for (HttpExtension extension : runtime.httpExtensions()) {
            try {
                String part = head ? extension.head(request) : extension.body(request);
                if (part != null && !part.isEmpty()) {
                    html.append(part);
                    // Keeps each fragment on its own line: "<meta x>" becomes "<meta x>\n", while
                    // a fragment already ending in a newline is appended unchanged.
                    if (!part.endsWith("\n")) {
                        html.append('\n');
                    }
                }
            } catch (RuntimeException e) {
                // A failing extension only loses its own fragment; the page is still rendered with
                // the others.
                log.warn("HTTP extension {} failed on the start page", extension.getClass().getName(), e);
            }
        }
        return html.toString();
    }

    private HttpResult index(HttpRequest request) {
        JsdConfig config = runtime.config();
        // The WebSocket path builds its ScreenRequest the same way in onOpen, so the resolver sees
        // the same shape of request on both paths.
        ScreenRequest screenRequest = ScreenRequestImpl.of(request, config);
        SessionBinding binding;
        try {
            // A resolver exception becomes a 500 carrying a reference rather than propagating into
            // the transport.
            binding = runtime.resolver().resolve(screenRequest, runtime.sessions());
        } catch (RuntimeException e) {
            String correlationId = Ids.correlationId();
            runtime.reportError(new ErrorContext(correlationId, ErrorContext.Phase.TRANSPORT, e,
                    null, null, "session resolver failed"));
            return HttpResult.text(500, "Session could not be resolved (reference " + correlationId + ")");
        }

        // The resolver's reject reason is returned as the 403 body text.
        if (binding.isRejected()) {
            return HttpResult.text(403, binding.rejectReason());
        }

        // Falls back to the configured default locale only when the binding carries no session.
        Locale locale = binding.session() == null ? config.defaultLocale() : binding.session().locale();
        String html = IndexPage.render(config, runtime.registry().clientAssets(),
                runtime.webSocketPath(), locale,
                extra(request, true), extra(request, false));

        HttpResult result = HttpResult.html(html)
                // Sessions are personal - never cache an entry point.
                .withHeader("cache-control", "no-store")
                .withHeader("content-security-policy", config.contentSecurityPolicy())
                .withHeader("x-content-type-options", "nosniff")
                .withHeader("referrer-policy", "same-origin");

        boolean secure = isSecure(screenRequest, config);
        // Every cookie the binding collected is emitted as its own Set-Cookie header, all sharing
        // one Secure decision.
        for (var cookie : binding.cookies()) {
            result = result.withSetCookie(renderCookie(cookie, secure, config.basePath()));
        }
        return result;
    }

    private static boolean isSecure(ScreenRequest request, JsdConfig config) {
        // Behind a TLS terminating proxy the transport does not see its own scheme - ask the config first.
        return config.publicBaseUrl().map(url -> url.startsWith("https://")).orElse(request.secure());
    }

    /**
     * Renders a cookie with explicit attributes: path, optional max age, {@code HttpOnly},
     * {@code Secure} and {@code SameSite}.
     */
    static String renderCookie(NewCookie cookie, boolean secure, String basePath) {
        // For example a cookie JSDCLIENT=abc with path "/app", max age 31536000, HttpOnly set, a
        // secure request and LAX renders as "JSDCLIENT=abc; Path=/app; Max-Age=31536000; HttpOnly;
        // Secure; SameSite=Lax".
        StringBuilder value = new StringBuilder();
        value.append(cookie.name()).append('=').append(cookie.value());
        // A cookie without its own path gets the base path, or "/" when the base path is empty.
        String path = cookie.path() != null ? cookie.path() : (basePath.isEmpty() ? "/" : basePath);
        value.append("; Path=").append(path);
        // Zero is written out as Max-Age=0, while a negative value omits the attribute and leaves
        // a browser session cookie.
        if (cookie.maxAgeSeconds() >= 0) {
            value.append("; Max-Age=").append(cookie.maxAgeSeconds());
        }
        if (cookie.isHttpOnly()) {
            value.append("; HttpOnly");
        }
        if (secure) {
            value.append("; Secure");
        }
        // The switch expression has no default, so each SameSite constant needs its own case here.
        value.append("; SameSite=").append(switch (cookie.sameSite()) {
            case STRICT -> "Strict";
            case LAX -> "Lax";
            case NONE -> "None";
        });
        return value.toString();
    }

    // ---- WebSocket ------------------------------------------------------------------------------

    public boolean acceptWebSocket(HttpRequest request) {
        JsdConfig config = runtime.config();
        Optional<String> origin = request.header("origin");
        // Without an Origin header the upgrade is accepted before any of the checks below run.
        if (origin.isEmpty()) {
            return true; // non-browser clients do not send one
        }
        String actual = origin.get();

        // A non-empty allow-list is decisive: the origin must equal one entry ignoring case, and
        // the public base URL is then not consulted.
        if (!config.allowedOrigins().isEmpty()) {
            boolean allowed = config.allowedOrigins().stream().anyMatch(actual::equalsIgnoreCase);
            if (!allowed) {
                refuse(request, "Rejected WebSocket upgrade from origin " + actual + " (not in jsd.allowed.origins)");
            }
            return allowed;
        }
        // The declared public base URL is the next best judgement.
        Optional<String> publicUrl = config.publicBaseUrl();
        if (publicUrl.isPresent()) {
            String expected = originOf(publicUrl.get());
            boolean allowed = expected != null && expected.equalsIgnoreCase(actual);
            if (!allowed) {
                refuse(request, "Rejected WebSocket upgrade from origin " + actual + " (expected " + expected + ")");
            }
            return allowed;
        }
        // No explicit allow-list: require same-origin, evaluated against the Host header, so that a
        // cross-origin page cannot open the socket (Cross-Site WebSocket Hijacking).
        String host = request.header("host").orElse(null);
        // A missing Host header refuses the upgrade without calling refuse, so no warning is
        // logged or reported.
        if (host == null) {
            return false;
        }
        String expected = (request.secure() ? "https://" : "http://") + host;
        // On a plain connection an https origin with the same host is accepted too, as TLS may be
        // terminated upstream.
        boolean allowed = expected.equalsIgnoreCase(actual)
                || (!request.secure() && ("https://" + host).equalsIgnoreCase(actual));
        if (!allowed) {
            refuse(request, "Rejected WebSocket upgrade from origin " + actual
                    + " (same-origin expected " + expected + ")");
        }
        return allowed;
    }

    private void refuse(HttpRequest request, String text) {
        log.warn(text);
        // The same text is logged and passed to the runtime's security warning, with the client's
        // socket address appended.
        runtime.securityWarning(text + " – client " + request.socketAddress());
    }

    /** The origin ({@code scheme://host[:port]}) of a URL, or null if it cannot be deduced. */
    private static String originOf(String url) {
        // A URL without "://" yields null, which the caller then treats as a mismatch.
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return null;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        return pathStart < 0 ? url : url.substring(0, pathStart);
    }

    @Override
    public void onOpen(WsChannel channel, HttpRequest request) {
        // The session is not resolved at upgrade time; the request is held until the hello frame
        // supplies protocol and screen details.
        channel.setUserData(new Pending(ScreenRequestImpl.of(request, runtime.config())));
    }

    @Override
    public void onMessage(WsChannel channel, String text) {
        Map<String, Object> message;
        try {
            message = Json.parseObject(text);
        } catch (JsonException e) {
            log.warn("Dropping malformed frame from {}: {}", channel.socketAddress(), e.getMessage());
            // Malformed JSON and frames lacking "t" are both dropped silently while the channel
            // stays open.
            return; // a broken frame does not close the connection
        }
        String type = string(message.get("t"));
        if (type == null) {
            return;
        }
        Object state = channel.userData();

        if ("hello".equals(type)) {
            // Hello is honoured only while the channel is still Pending, so a repeated hello after
            // the screen is attached is ignored.
            if (state instanceof Pending pending) {
                hello(channel, pending, message);
            }
            return;
        }
        // Until hello has attached a Screen, every other frame type is discarded.
        if (!(state instanceof Screen screen)) {
            log.debug("Ignoring '{}' before hello from {}", type, channel.socketAddress());
            return;
        }

        switch (type) {
            case "event" -> event(screen, message);
            case "ack", "pong" -> {
                // Nothing to do.
            }
            case "error" -> clientError(screen, message);
            default -> log.debug("Unknown message type '{}'", type);
        }
    }

    private void hello(WsChannel channel, Pending pending, Map<String, Object> message) {
        // A missing or unreadable "p" falls back to -1, and a fractional value is truncated by the
        // cast, e.g. 3.7 becomes 3.
        int protocol = (int) number(message.get("p"), -1);
        if (protocol != Protocol.VERSION) {
            // An out-of-date tab is asked to reload.
            log.info("Client speaks protocol {} but we speak {}; asking it to reload", protocol, Protocol.VERSION);
            channel.send(Messages.reload("protocol-mismatch"));
            channel.close();
            return;
        }

        SessionBinding binding;
        try {
            // The same resolver as the start page runs again, against the request captured in
            // onOpen.
            binding = runtime.resolver().resolve(pending.request, runtime.sessions());
        } catch (RuntimeException e) {
            String correlationId = Ids.correlationId();
            runtime.reportError(new ErrorContext(correlationId, ErrorContext.Phase.TRANSPORT, e,
                    null, null, "session resolver failed during upgrade"));
            channel.send(Messages.reject("internal error (reference " + correlationId + ")"));
            channel.close();
            return;
        }

        if (binding.isRejected()) {
            // The reason is shown to the visitor.
            channel.send(Messages.reject(binding.rejectReason()));
            channel.close();
            return;
        }

        // A resolver binds to one desktop; without one the original request's choice stands.
        String desktopId = binding.desktop() != null
                ? binding.desktop().id()
                : pending.request.queryValue("desktop").orElse(null);
        Long resumeSeq = null;
        // A resume is requested only when "resume" is an object with a non-null "seq"; an
        // unreadable seq then becomes 0.
        if (message.get("resume") instanceof Map<?, ?> resume && resume.get("seq") != null) {
            resumeSeq = (long) number(resume.get("seq"), 0);
        }
        // Missing size values default to 0 and the pixel ratio defaults to 1; fractional sizes are
        // truncated.
        int width = (int) number(message.get("w"), 0);
        int height = (int) number(message.get("h"), 0);
        double dpr = number(message.get("dpr"), 1);
        // The locale reported in hello overrides the request's preferred locale.
        Locale locale = Optional.ofNullable(string(message.get("locale")))
                .map(Locale::forLanguageTag)
                .orElse(pending.request.preferredLocale());

        Screen screen = runtime.sessions().attachScreen(binding.session(), desktopId, channel,
                pending.request.remoteAddress(), locale, width, height, dpr, resumeSeq);
        // Swapping Pending for the Screen is what lets onMessage route events and lets onClose
        // detach it.
        channel.setUserData(screen);
        log.debug("Screen {} joined session {} (resume={})", screen.id(), binding.session().id(), resumeSeq);
    }

    private void event(Screen screen, Map<String, Object> message) {
        String componentId = string(message.get("c"));
        String eventType = string(message.get("e"));
        // Events lacking a component id or an event type are dropped.
        if (componentId == null || eventType == null) {
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        // Data values are stringified and nulls kept as null; entries with a null key are skipped.
        if (message.get("d") instanceof Map<?, ?> raw) {
            raw.forEach((key, value) -> {
                if (key != null) {
                    data.put(key.toString(), value == null ? null : value.toString());
                }
            });
        }
        // An absent "q" gives a null sequence, while a present but null or unreadable one gives 0.
        Long clientSeq = message.containsKey("q") ? (long) number(message.get("q"), 0) : null;
        runtime.sessions().dispatchEvent(screen, componentId, eventType, data, clientSeq);
    }

    private void clientError(Screen screen, Map<String, Object> message) {
        // Builds "client: " plus the message, then a newline and the stack only when the client
        // sent one.
        String text = string(message.get("m"));
        String stack = string(message.get("s"));
        runtime.reportError(new ErrorContext(Ids.correlationId(), ErrorContext.Phase.CLIENT_REPORTED,
                null, screen.session(), screen, "client: " + text
                + (stack == null ? "" : "\n" + stack)));
    }

    @Override
    public void onClose(WsChannel channel, int code, String reason) {
        // Only channels that completed hello have a screen to detach; a pending channel needs no
        // cleanup.
        if (channel.userData() instanceof Screen screen) {
            runtime.sessions().detachScreen(screen);
            log.debug("Screen {} disconnected (code {})", screen.id(), code);
        }
    }

    public void onError(WsChannel channel, Throwable error) {
        Screen screen = channel.userData() instanceof Screen value ? value : null;
        // A peer that went away is routine and only logged at debug level.
        if (isPeerGone(error)) {
            log.debug("Screen {} disconnected abruptly: {}",
                    screen == null ? "?" : screen.id(), error.toString());
            return;
        }
        runtime.reportError(new ErrorContext(Ids.correlationId(), ErrorContext.Phase.TRANSPORT,
                error, screen == null ? null : screen.session(), screen, "websocket failure"));
    }

    /**
     * Whether the error means the connection vanished: an {@link IOException} somewhere in the cause
     * chain. The walk stops at a throwable that is its own cause.
     */
    private static boolean isPeerGone(Throwable error) {
        // For example, a RuntimeException wrapping an IOException counts as a vanished peer.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof IOException) {
                return true;
            }
            // Stops at a throwable that is its own cause, which would otherwise make the loop spin
            // forever.
            if (current.getCause() == current) {
                break;
            }
        }
        return false;
    }

    // ---- small helpers --------------------------------------------------------------------------

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Accepts JSON numbers and numeric strings: " 2 " gives 2.0, while "abc", booleans, maps and
     * null all give the fallback.
     */
    private static double number(Object value, double fallback) {
        if (value instanceof Number n) {
            return n.doubleValue();
        }
        if (value instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /** A connection whose session has not been resolved yet. */
    private record Pending(ScreenRequest request) {
    }
}
