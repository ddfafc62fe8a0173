/*
 * Access to the live sessions: create one with initial attributes, find one by id, or list them
 * all.
 */
package de.dn.jsd.api.session;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/** The live sessions. */
public interface Sessions {

    Session create(Map<String, Object> initialAttributes);

    Optional<Session> find(String sessionId);

    Collection<Session> all();
}
