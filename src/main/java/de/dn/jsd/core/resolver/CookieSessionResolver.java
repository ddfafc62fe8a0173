package de.dn.jsd.core.resolver;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.NewCookie;
import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.core.util.Ids;

import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;

/**
 * The default, cookie based session joining.
 *
 * <p>Every browser gets two cookies: one <em>client</em> cookie that identifies the browser and one
 * <em>session</em> cookie that refers to the session the browser currently belongs to. A first visit has
 * neither, so a fresh session is created, the visitor's locale is remembered and both cookies are set.
 * Every further visit simply re-binds to that session.
 *
 * <p>Anything more involved is implemented as a custom {@link SessionResolver}.
 *
 * <h2>Session attributes</h2>
 * Each session gets the {@code jsd.client.id} and {@code jsd.layout.owner} attributes, both set to the id
 * of the client cookie, unless they are already present.
 *
 * <p>With {@link #CookieSessionResolver(String, BiPredicate)} the client cookie is issued on every
 * request: <em>with</em> the long maximum age for the clients the predicate accepts, and <em>without</em>
 * it (a browser session cookie) for all others.
 */
public final class CookieSessionResolver implements SessionResolver {

    /** Name of the cookie that identifies a browser. */
    public static final String CLIENT_COOKIE_NAME = "JSDCLIENT";

    /** Name of the cookie that refers to a browser's session. */
    public static final String COOKIE_NAME = "JSDSESSION";

    /** One year, in seconds. */
    private static final long CLIENT_COOKIE_MAX_AGE_SECONDS = 365L * 24 * 60 * 60;

    private final String cookiePath;
    private final BiPredicate<String, Session> keepClient;

    /**
     * @param basePath the path both cookies are restricted to (typically the application's base path).
     *                 A {@code null} or empty value means "/".
     */
    public CookieSessionResolver(String basePath) {
        this(basePath, null);
    }

    /**
     * @param basePath   the path both cookies are restricted to
     * @param keepClient decides whether the client cookie gets the long maximum age. {@code null} means
     *                   the client cookie is only set for new clients, always with the long maximum age
     */
    public CookieSessionResolver(String basePath, BiPredicate<String, Session> keepClient) {
        // A null or empty base path becomes "/", so both cookies always carry an explicit path.
        this.cookiePath = basePath == null || basePath.isEmpty() ? "/" : basePath;
        this.keepClient = keepClient;
    }

    @Override
    public SessionBinding resolve(ScreenRequest request, Sessions sessions) {
        // A missing client cookie marks a first visit from this browser; the fresh id below is
        // used for both the attributes and the cookie.
        String clientId = request.cookie(CLIENT_COOKIE_NAME).orElse(null);
        boolean newClient = clientId == null;
        if (newClient) {
            clientId = Ids.secure(16);
        }

        // Try to join the session the browser already has.
        Optional<Session> existing = request.cookie(COOKIE_NAME).flatMap(sessions::find);

        Session session;
        SessionBinding binding;
        // A session cookie that names a session the store no longer knows takes the same path as a
        // first visit. The session cookie is issued only on that path, never when rejoining.
        if (existing.isPresent()) {
            session = existing.get();
            binding = SessionBinding.to(session);
        } else {
            // A first visit (or the session expired): this is also where the locale is remembered.
            session = sessions.create(Map.of(
                    "jsd.client.id", clientId,
                    "jsd.layout.owner", clientId
            ));
            // Only a newly created session takes the request's locale; a rejoined session keeps
            // whatever locale it already has.
            session.setLocale(request.preferredLocale());
            binding = SessionBinding.to(session)
                    .withCookie(NewCookie.of(COOKIE_NAME, session.id()).withPath(cookiePath));
        }

        // Attributes already present on the session are left alone.
        session.attributes().putIfAbsent("jsd.client.id", clientId);
        // putIfAbsent keeps the values from the session's creation. A second browser joining the
        // same session does not take over "jsd.layout.owner".
        session.attributes().putIfAbsent("jsd.layout.owner", clientId);

        // Without a predicate, returning clients get no client cookie. The one-year max age
        // therefore counts from the first visit and is never renewed.
        if (keepClient == null) {
            if (newClient) {
                binding = binding.withCookie(NewCookie.of(CLIENT_COOKIE_NAME, clientId)
                        .withPath(cookiePath)
                        .withMaxAgeSeconds(CLIENT_COOKIE_MAX_AGE_SECONDS));
            }
        } else {
            NewCookie cookie = NewCookie.of(CLIENT_COOKIE_NAME, clientId).withPath(cookiePath);
            binding = binding.withCookie(keepClient.test(clientId, session)
                    ? cookie.withMaxAgeSeconds(CLIENT_COOKIE_MAX_AGE_SECONDS)
                    : cookie); // a session cookie: gone with the browser
        }

        // The desktop is applied last, after every cookie has been added to the binding.
        return withRequestedDesktop(binding, request, session);
    }

    /**
     * Bind the connection to a specific desktop if the request asks for one and the session has it.
     */
    private SessionBinding withRequestedDesktop(SessionBinding binding, ScreenRequest request, Session session) {
        // A missing parameter or a desktop id the session does not have leaves the binding
        // unchanged.
        Optional<String> desktopId = request.queryValue("desktop");
        return desktopId.flatMap(session::desktop)
                .map(desktop -> rebind(binding, session, desktop))
                .orElse(binding);
    }

    /**
     * SessionBinding.to starts a binding without cookies. Copying them over keeps the session and
     * client cookies collected in resolve.
     */
    private SessionBinding rebind(SessionBinding original, Session session, Desktop desktop) {
        SessionBinding rebound = SessionBinding.to(session, desktop);
        for (NewCookie cookie : original.cookies()) {
            rebound = rebound.withCookie(cookie);
        }
        return rebound;
    }
}
