/*
 * A named component tree with its root container, the session that owns it, and the screens that
 * show it.
 */
package de.dn.jsd.api.session;

import de.dn.jsd.api.component.Container;

import java.util.List;

/** A component tree of a session, shown on every screen attached to it. */
public interface Desktop {

    String id();

    Session session();

    String name();

    void setName(String value);

    Container root();

    List<Screen> screens();
}
