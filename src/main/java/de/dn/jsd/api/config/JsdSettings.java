/*
 * Read-only settings shared with sessions, handlers and modules; ModuleContext hands them to
 * modules while they register.
 */
package de.dn.jsd.api.config;

import java.time.Duration;
import java.util.Locale;

/** The settings that sessions, handlers and modules can read. */
public interface JsdSettings {

    /** How long a session without screens is kept before it is reaped. */
    Duration sessionGracePeriod();

    /** Whether a session flushes its changes after each task by default. */
    boolean autoFlush();

    Locale defaultLocale();

    String defaultTheme();
}
