/*
 * One visitor's state: its desktops, screens, locale, translator and free-form attributes.
 * Component changes are meant to happen inside access tasks on the session's thread. flush sends
 * every desktop's pending changes, and batch wraps a task with a single flush. autoFlush decides
 * whether each task flushes on its own.
 */
package de.dn.jsd.api.session;

import de.dn.jsd.api.i18n.Translator;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * One visitor's server-side state: desktops, screens and attributes. All work on its components
 * runs through {@link #access} on the session's own thread.
 */
public interface Session {

    String id();

    Desktop defaultDesktop();

    List<Desktop> desktops();

    Optional<Desktop> desktop(String desktopId);

    Desktop createDesktop(String name);

    List<Screen> screens();

    /** Queues a task on the session's thread. */
    void access(Runnable task);

    /** Sends the pending changes of every desktop. */
    void flush();

    /** Runs a task with one flush at its end. */
    void batch(Runnable task);

    boolean isAutoFlush();

    void setAutoFlush(boolean value);

    Locale locale();

    /** Changes the locale; the screens reload. */
    void setLocale(Locale value);

    Translator translator();

    Map<String, Object> attributes();

    /**
     * Without persistence, a session with no screens is reaped after
     * JsdSettings.sessionGracePeriod.
     */
    boolean isPersistent();

    /** A persistent session is not reaped when it has no screens. */
    void setPersistent(boolean value);

    boolean isClosed();

    void close();
}
