package de.dn.jsd.core.server;

import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.core.config.JsdConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Snapshot of the handshake request. Proxy headers are only honored for peers on the configured trust list, so a
 * spoofed {@code X-Forwarded-For} cannot impersonate other clients.
 */
final class ScreenRequestImpl implements ScreenRequest {

    private final HttpRequest request;
    private final String remoteAddress;
    private final boolean secure;

    private ScreenRequestImpl(HttpRequest request, String remoteAddress, boolean secure) {
        this.request = request;
        this.remoteAddress = remoteAddress;
        this.secure = secure;
    }

    /**
     * Proxy headers are read only when the socket peer's host string exactly equals an entry of
     * the trusted proxy list. Otherwise the socket address and the transport's own TLS flag are
     * used unchanged.
     */
    static ScreenRequestImpl of(HttpRequest request, JsdConfig config) {
        final String peerHost = hostOf(request.socketAddress());
        // Plain string equality, so each proxy must be listed in the same form that hostOf
        // returns.
        final boolean trusted = config.trustedProxies().stream().anyMatch(proxy -> proxy.equals(peerHost));
        String remote = request.socketAddress();
        boolean isSecure = request.secure();
        if (trusted) {
            final Optional<String> forwardedFor = request.header("x-forwarded-for");
            if (forwardedFor.isPresent()) {
                // Each proxy appends the address it received from, so the entries are read from
                // the right: the first one that is not a trusted proxy is the client. Entries left
                // of it were sent by the client itself and are ignored.
                final String[] entries = forwardedFor.get().split(",");
                for (int i = entries.length - 1; i >= 0; i--) {
                    final String entry = entries[i].trim();
                    if (!entry.isEmpty()) {
                        remote = entry;
                        if (!config.trustedProxies().contains(entry)) {
                            break;
                        }
                    }
                }
            }
            final Optional<String> forwardedProto = request.header("x-forwarded-proto");
            if (forwardedProto.isPresent()) {
                // Only the first value counts. Any value other than "https" marks the request
                // insecure, even on a TLS socket.
                isSecure = "https".equalsIgnoreCase(forwardedProto.get().split(",")[0].trim());
            }
        }
        return new ScreenRequestImpl(request, remote, isSecure);
    }

    private static String hostOf(String socketAddress) {
        if (socketAddress == null) {
            return "";
        }
        final int colon = socketAddress.lastIndexOf(':');
        return colon > 0 ? socketAddress.substring(0, colon) : socketAddress;
    }

    public String path() {
        return request.path();
    }

    public Map<String, List<String>> query() {
        return request.query();
    }

    @Override
    public Optional<String> queryValue(String name) {
        return request.queryValue(name);
    }

    public Map<String, String> headers() {
        return request.headers();
    }

    public Optional<String> header(String name) {
        return request.header(name);
    }

    public Map<String, String> cookies() {
        return request.cookies();
    }

    @Override
    public Optional<String> cookie(String name) {
        // An absent cookie yields an empty Optional, not null.
        return Optional.ofNullable(request.cookies().get(name));
    }

    @Override
    public String remoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean secure() {
        return secure;
    }

    public Optional<String> origin() {
        return request.header("origin");
    }

    @Override
    public Locale preferredLocale() {
        // Without an Accept-Language header the locale is English.
        return request.header("accept-language")
                .map(ScreenRequestImpl::firstLanguageTag)
                .orElse(Locale.ENGLISH);
    }

    /**
     * The first entry of an {@code Accept-Language} header as a {@link Locale}, weights dropped. Falls back to English
     * for empty or wildcard values and for tags without a language.
     */
    private static Locale firstLanguageTag(String acceptLanguage) {
        // Example: "de-DE;q=0.9, en;q=0.8" gives "de-DE". Only the first listed tag is used,
        // whatever its weight.
        final String first = acceptLanguage.split(",")[0].split(";")[0].trim();
        if (first.isEmpty() || "*".equals(first)) {
            return Locale.ENGLISH;
        }
        final Locale locale = Locale.forLanguageTag(first);
        // An ill-formed tag parses to a locale with no language, which also falls back to English.
        return locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
    }

}
