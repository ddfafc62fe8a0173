/*
 * Maps one screen request to a binding, using Sessions to find or create a session.
 */
package de.dn.jsd.api.session;

/** Decides which session and desktop a request belongs to. */
@FunctionalInterface
public interface SessionResolver {

    SessionBinding resolve(ScreenRequest request, Sessions sessions);
}
