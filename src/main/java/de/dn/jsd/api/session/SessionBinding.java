/*
 * A resolver's immutable answer: either a session with an optional desktop, or a reject reason,
 * each carrying cookies for the start page. to and reject start with no cookies, and withCookie
 * returns a copy with one more.
 */
package de.dn.jsd.api.session;

import java.util.ArrayList;
import java.util.List;

/** A resolver's answer: a session (and desktop) with cookies to set, or a rejection. Immutable. */
public final class SessionBinding {

    private final Session session;
    private final Desktop desktop;
    private final String rejectReason;
    private final List<NewCookie> cookies;

    private SessionBinding(Session session, Desktop desktop, String rejectReason, List<NewCookie> cookies) {
        this.session = session;
        this.desktop = desktop;
        this.rejectReason = rejectReason;
        // List.copyOf copies the list and throws NullPointerException for a null element, so
        // withCookie(null) fails.
        this.cookies = List.copyOf(cookies);
    }

    public static SessionBinding to(Session session) {
        return to(session, null);
    }

    public static SessionBinding to(Session session, Desktop desktop) {
        return new SessionBinding(session, desktop, null, List.of());
    }

    public static SessionBinding reject(String reason) {
        return new SessionBinding(null, null, reason, List.of());
    }

    public SessionBinding withCookie(NewCookie cookie) {
        // Builds a new list so this instance's list stays as it was; for example,
        // to(s).withCookie(a).withCookie(b) has the cookies [a, b].
        List<NewCookie> more = new ArrayList<>(cookies);
        more.add(cookie);
        return new SessionBinding(session, desktop, rejectReason, more);
    }

    public List<NewCookie> cookies() {
        return cookies;
    }

    public boolean isRejected() {
        // Rests only on the reason being non-null.
        return rejectReason != null;
    }

    public String rejectReason() {
        return rejectReason;
    }

    public Session session() {
        return session;
    }

    /** The desktop to show, or null for the request's own choice. */
    public Desktop desktop() {
        return desktop;
    }
}
