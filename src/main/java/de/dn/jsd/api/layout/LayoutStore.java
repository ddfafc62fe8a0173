/*
 * Persists one layout payload per owner and desktop name; deleteAll drops every layout of one
 * owner.
 */
package de.dn.jsd.api.layout;

import java.util.Optional;

/** Keeps a desktop layout per owner and desktop name. */
public interface LayoutStore {

    Optional<String> load(String owner, String desktopName);

    void save(String owner, String desktopName, String payload);

    void deleteAll(String owner);

    /** A store that keeps nothing. */
    static LayoutStore disabled() {
        // Loads always come back empty, and saves and deletes do nothing, so a saved layout is
        // never found again.
        return new LayoutStore() {
            @Override
            public Optional<String> load(String owner, String desktopName) {
                return Optional.empty();
            }

            @Override
            public void save(String owner, String desktopName, String payload) {
                // kept nowhere
            }

            @Override
            public void deleteAll(String owner) {
                // nothing kept
            }
        };
    }
}
