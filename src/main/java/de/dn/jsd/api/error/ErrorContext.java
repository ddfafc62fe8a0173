/*
 * Carries one failure to an ErrorHandler: a correlation id, the phase it came from, and whatever
 * session, screen, error and detail apply. Any of the last four may be null.
 */
package de.dn.jsd.api.error;

import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;

/**
 * One reported failure.
 *
 * @param correlationId the reference shown to the user and written to the log
 * @param phase         where it happened
 * @param error         the failure, or null for a client report
 * @param session       the affected session, or null
 * @param screen        the affected screen, or null
 * @param detail        a short description, or null
 */
public record ErrorContext(String correlationId, Phase phase, Throwable error, Session session, Screen screen,
                           String detail) {

    /** Where a failure happened. */
    public enum Phase {
        TRANSPORT, SESSION_TASK, EVENT_DISPATCH, CLIENT_REPORTED
    }
}
