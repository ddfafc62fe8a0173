package de.dn.jsd.core.resolver;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.NewCookie;
import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;

import java.util.Optional;

/**
 * Resolves a request carrying a join token to the session and desktop the token was issued for. Other
 * requests are delegated to the wrapped resolver.
 *
 * <p>Place it in front of the resolver that creates and re-establishes a browser's session - typically
 * the {@link CookieSessionResolver default cookie resolver}.
 */
public final class JoinTokenSessionResolver implements SessionResolver {

    /** Query parameter that carries the token. */
    public static final String QUERY_PARAM = "join";

    private final JoinTokens tokens;
    private final SessionResolver delegate;
    private final String cookiePath;

    public JoinTokenSessionResolver(JoinTokens tokens, SessionResolver delegate) {
        // The cookie path defaults to "/".
        this(tokens, delegate, "/");
    }

    public JoinTokenSessionResolver(JoinTokens tokens, SessionResolver delegate, String basePath) {
        this.tokens = tokens;
        this.delegate = delegate;
        // The path should match the one the delegate uses. Browsers keep same-named cookies with
        // different paths as separate cookies, so a mismatch leaves two session cookies.
        this.cookiePath = basePath == null || basePath.isEmpty() ? "/" : basePath;
    }

    @Override
    public SessionBinding resolve(ScreenRequest request, Sessions sessions) {
        Optional<String> token = request.queryValue(QUERY_PARAM);
        if (token.isEmpty()) {
            // Without a token, the delegate decides everything, including which cookies are set.
            return delegate.resolve(request, sessions);
        }

        // A token that is present but fails verification is rejected outright rather than passed
        // to the delegate. A bad link never silently opens a fresh session.
        Optional<JoinTokens.Claim> claim = tokens.verify(token.get());
        if (claim.isEmpty()) {
            return SessionBinding.reject("This link is invalid or has expired.");
        }
        Optional<Session> session = sessions.find(claim.get().sessionId());
        if (session.isEmpty()) {
            return SessionBinding.reject("The session this link points to no longer exists.");
        }
        // The desktop is looked up within the claimed session only. A desktop id from another
        // session does not resolve.
        Optional<Desktop> desktop = session.get().desktop(claim.get().desktopId());
        if (desktop.isEmpty()) {
            return SessionBinding.reject("The desktop this link points to no longer exists.");
        }

        // Set the session cookie so that later visits rejoin the session.
        return SessionBinding.to(session.get(), desktop.get())
                .withCookie(NewCookie.of(CookieSessionResolver.COOKIE_NAME, session.get().id())
                        .withPath(cookiePath));
    }
}
