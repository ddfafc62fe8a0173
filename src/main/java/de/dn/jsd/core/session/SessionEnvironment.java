package de.dn.jsd.core.session;

import de.dn.jsd.api.config.JsdSettings;
import de.dn.jsd.api.error.ErrorContext;
import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;

/**
 * Application-wide infrastructure handed to every session.
 */
public interface SessionEnvironment {

    JsdSettings settings();

    Translator translator();

    /**
     * Shared pool for session work, with a stall watchdog. See SessionExecutor.
     */
    SessionExecutor executor();

    /** Reports a server-side failure. */
    void reportError(ErrorContext context);

    /** Notifies that a session was created. */
    void sessionCreated(Session session);

    /** Notifies that a desktop was created. */
    void desktopCreated(Desktop desktop);

    /**
     * Counterpart of sessionCreated for a session that has ended.
     */
    void sessionClosed(Session session);

}
