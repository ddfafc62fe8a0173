/*
 * Keeps a registry of sessions by id and routes transport calls, such as screen attach and detach,
 * client events, frames and viewport changes, to the matching session or screen. A daemon reaper
 * thread runs every 15 seconds and disposes of sessions that are neither persistent nor attached
 * to any screen once their empty time exceeds the configured grace period, and it also drops
 * sessions that are already closed. Transport methods given a screen type they do not know do
 * nothing. Session-level methods throw for a session type they do not know.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.api.transport.WsChannel;
import de.dn.jsd.core.util.Ids;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of live sessions and gateway between transports and sessions.
 */
public final class SessionManager implements Sessions {

    private static final Logger log = LoggerFactory.getLogger(SessionManager.class);

    private final SessionEnvironment environment;
    private final Map<String, SessionImpl> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService reaper;

    public SessionManager(SessionEnvironment environment) {
        this.environment = environment;
        // The reaper thread is a daemon, so it does not keep the JVM alive.
        this.reaper = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "jsd-session-reaper");
            thread.setDaemon(true);
            return thread;
        });
        // The first pass runs 15 seconds after construction, and later passes follow every 15
        // seconds.
        this.reaper.scheduleAtFixedRate(this::reap, 15, 15, TimeUnit.SECONDS);
    }

    public Session create() {
        return create(Map.of());
    }

    @Override
    public Session create(Map<String, Object> initialAttributes) {
        SessionImpl session = new SessionImpl(Ids.sessionId(), environment);
        // Attributes are copied in before registration and initialise, so listeners fired by
        // sessionCreated already see them.
        session.attributes().putAll(initialAttributes);
        sessions.put(session.id(), session);
        session.initialise();
        log.debug("Created session {}", session.id());
        return session;
    }

    @Override
    public Optional<Session> find(String sessionId) {
        if (sessionId == null) {
            return Optional.empty();
        }
        SessionImpl session = sessions.get(sessionId);
        // A closed session stays in the map until the next reaper pass, but find already reports
        // it as absent.
        return session == null || session.isClosed() ? Optional.empty() : Optional.of(session);
    }

    public Collection<Session> all() {
        return List.copyOf(sessions.values());
    }

    // == Transport operations ==

    public Screen attachScreen(Session session, String desktopId, WsChannel channel, String remoteAddress,
            Locale browserLocale, int width, int height, double devicePixelRatio, Long resumeSeq) {
        SessionImpl target = require(session);
        // A null or unknown desktop id falls back to the default desktop, so attachment never
        // fails on the id.
        DesktopImpl desktop = resolveDesktop(target, desktopId);
        ScreenImpl screen = new ScreenImpl(target.nextScreenId(), target, channel, remoteAddress, browserLocale,
                width, height, devicePixelRatio);
        // Binding the screen to its desktop happens later, as a task on the session's queue.
        target.addScreen(screen, desktop, resumeSeq);
        return screen;
    }

    public void detachScreen(Screen screen) {
        if (screen instanceof ScreenImpl impl) {
            ((SessionImpl) impl.session()).removeScreen(impl);
        }
    }

    public void dispatchEvent(Screen screen, String componentId, String eventType, Map<String, String> data,
            Long clientSeq) {
        if (screen instanceof ScreenImpl impl) {
            ((SessionImpl) impl.session()).dispatchEvent(impl, componentId, eventType, data, clientSeq);
        }
    }

    public void sendFrame(Screen screen, String frame) {
        if (screen instanceof ScreenImpl impl) {
            impl.send(frame);
        }
    }

    public void updateViewport(Screen screen, int width, int height, double devicePixelRatio) {
        if (screen instanceof ScreenImpl impl) {
            impl.updateViewport(width, height, devicePixelRatio);
        }
    }

    public boolean awaitIdle(Session session, Duration timeout) {
        return require(session).awaitIdle(timeout);
    }

    private DesktopImpl resolveDesktop(SessionImpl session, String desktopId) {
        if (desktopId != null) {
            Optional<Desktop> requested = session.desktop(desktopId);
            if (requested.isPresent()) {
                return (DesktopImpl) requested.get();
            }
            log.debug("Session {} has no desktop {}, falling back to the default", session.id(), desktopId);
        }
        // Both paths cast to DesktopImpl, which assumes that SessionImpl only ever holds
        // DesktopImpl desktops.
        return (DesktopImpl) session.defaultDesktop();
    }

    private SessionImpl require(Session session) {
        if (session instanceof SessionImpl impl) {
            return impl;
        }
        // Session-level operations need the concrete class, so any other Session implementation is
        // rejected at once.
        throw new IllegalArgumentException("Foreign session implementation: " + session);
    }

    private void reap() {
        long graceMillis = environment.settings().sessionGracePeriod().toMillis();
        long now = System.currentTimeMillis();
        // Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
        // weakly consistent and do not throw.
        for (SessionImpl session : sessions.values()) {
            if (session.isClosed()) {
                sessions.remove(session.id());
                continue;
            }
            if (session.isPersistent() || session.hasScreens()) {
                continue;
            }
            long emptySince = session.emptySinceMillis();
            // The zero check skips sessions that have a screen recorded. With a 30000 ms grace,
            // emptySince 1000 and now 32000, the gap is 31000, so the session is closed and
            // removed.
            if (emptySince > 0 && now - emptySince > graceMillis) {
                log.debug("Disposing session {} after {} ms without a screen", session.id(), now - emptySince);
                session.close();
                sessions.remove(session.id());
            }
        }
    }

    public void shutdown() {
        // The reaper is stopped first, and a pass in progress is waited for, so it does not close
        // sessions at the same time as the loop below. The loop iterates over a copy of the map.
        reaper.shutdownNow();
        try {
            reaper.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (SessionImpl session : List.copyOf(sessions.values())) {
            session.close();
        }
        sessions.clear();
    }
}
