/*
 * Keeps one session's desktops, screens and attributes and runs all work on them as queued tasks,
 * one at a time. Callers hand a Runnable to access; the first caller to win the draining flag
 * starts drain on the environment's executor, and drain runs tasks in order until the queue is
 * empty. After each task the session flushes every desktop if auto-flush is on, and it counts the
 * task so that awaitIdle can tell when the queue has gone quiet. Screen attach and detach, event
 * dispatch and locale reloads all reach the desktops only through this queue.
 */
package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.ComponentInternals;
import de.dn.jsd.api.error.ErrorContext;
import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.protocol.Messages;
import de.dn.jsd.core.util.Ids;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side session: owns its desktops and attached screens and serialises
 * all work on them through a single-threaded task queue, flushing pending
 * changes per desktop.
 *
 * <p>Every state change is a queued {@link Runnable}; exactly one thread drains
 * the queue at a time ({@code draining} flag).
 */
final class SessionImpl implements Session {

    private static final Logger log = LoggerFactory.getLogger(SessionImpl.class);
    /**
     * Set only while a thread is inside drain, so tasks that call flush or batch can tell they
     * already run on this session's task thread.
     */
    private static final ThreadLocal<SessionImpl> CURRENT = new ThreadLocal<>();

    private final String id;
    private final SessionEnvironment environment;

    /**
     * Keeps desktops in creation order, which fixes the order of desktops() and of flushing;
     * desktopsById holds the same objects for lookup by id.
     */
    private final List<DesktopImpl> desktopOrder = new CopyOnWriteArrayList<>();
    private final Map<String, DesktopImpl> desktopsById = new ConcurrentHashMap<>();
    private final List<ScreenImpl> screens = new CopyOnWriteArrayList<>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a drain is handed to the executor until that drain releases it, so at
     * most one drain per session runs at once.
     */
    private final AtomicBoolean draining = new AtomicBoolean();

    private final AtomicInteger desktopCounter = new AtomicInteger();
    private final AtomicInteger screenCounter = new AtomicInteger();
    /**
     * Counts every finished task, including failed ones, because the increment sits in runTask's
     * finally block.
     */
    private final AtomicLong completedTasks = new AtomicLong();

    private volatile Locale locale;
    private volatile boolean autoFlush;
    private volatile boolean persistent;
    private volatile boolean closed;
    /**
     * Zero once a screen is added; set to the current time when the last screen leaves, and read
     * by the manager's reaper.
     */
    private volatile long emptySinceMillis;

    /**
     * Set once in initialise; it is the first desktop, with id "d1".
     */
    private DesktopImpl defaultDesktop;

    SessionImpl(String id, SessionEnvironment environment) {
        this.id = id;
        this.environment = environment;
        this.locale = environment.settings().defaultLocale();
        this.autoFlush = environment.settings().autoFlush();
        // Starts the empty clock at creation, so a session that never gets a screen is still
        // disposed after the grace period.
        this.emptySinceMillis = System.currentTimeMillis();
    }

    void initialise() {
        // The default desktop is built on the calling thread, but its creation event runs later as
        // a queued task.
        this.defaultDesktop = createDesktopInternal("Desktop 1");
        environment.sessionCreated(this);
        access(() -> environment.desktopCreated(defaultDesktop));
    }

    // == Structure ==

    SessionEnvironment environment() {
        return environment;
    }

    @Override
    public String id() {
        return id;
    }

    public Desktop defaultDesktop() {
        return defaultDesktop;
    }

    public List<Desktop> desktops() {
        return List.copyOf(desktopOrder);
    }

    @Override
    public Optional<Desktop> desktop(String desktopId) {
        return Optional.ofNullable(desktopsById.get(desktopId));
    }

    public Desktop createDesktop(String name) {
        DesktopImpl desktop = createDesktopInternal(name);
        access(() -> environment.desktopCreated(desktop));
        return desktop;
    }

    private DesktopImpl createDesktopInternal(String name) {
        // Ids come from a per-session counter: the default desktop gets "d1", the next one "d2",
        // and so on.
        String desktopId = "d" + desktopCounter.incrementAndGet();
        DesktopImpl desktop = new DesktopImpl(desktopId, name, this);
        desktopsById.put(desktopId, desktop);
        desktopOrder.add(desktop);
        return desktop;
    }

    public List<Screen> screens() {
        return List.copyOf(screens);
    }

    // == Execution ==

    public void access(Runnable task) {
        // After close, new tasks are dropped with only a debug log, so callers get no error.
        if (closed) {
            log.debug("Ignoring task for closed session {}", id);
            return;
        }
        queue.add(task);
        scheduleDrain();
    }

    private void scheduleDrain() {
        // Only the caller that moves the flag from false to true submits a drain; the others rely
        // on the drain already queued or running.
        if (draining.compareAndSet(false, true)) {
            environment.executor().execute(this::drain);
        }
    }

    private void drain() {
        CURRENT.set(this);
        try {
            Runnable task;
            while ((task = queue.poll()) != null) {
                runTask(task);
            }
        } finally {
            CURRENT.remove();
            // The flag must be released before the emptiness check below; otherwise a task added
            // in between could find the flag still set and never get a drain.
            draining.set(false);
            // A task may have been queued between the last poll and the flag
            // release; make sure it is not stranded.
            if (!queue.isEmpty()) {
                scheduleDrain();
            }
        }
    }

    private void runTask(Runnable task) {
        SessionExecutor executor = environment.executor();
        executor.enterTask(id);
        try {
            task.run();
        } catch (Throwable error) {
            // Catches Throwable, so even an Error is reported and does not stop the drain loop;
            // the return still passes through the finally block.
            environment.reportError(
                    new ErrorContext(Ids.correlationId(), ErrorContext.Phase.SESSION_TASK, error, this, null,
                            "session task failed"));
            return;
        } finally {
            executor.exitTask(id);
            // Flushes every desktop after each task, failed or not, so changes made by a single
            // access call reach the screens without an explicit flush.
            if (autoFlush) {
                flushInternal();
            }
            completedTasks.incrementAndGet();
        }
    }

    boolean isInSessionThread() {
        return CURRENT.get() == this;
    }

    // == Batching ==

    public void flush() {
        // On the task thread the flush runs at once; from any other thread it becomes a task, so
        // it runs after the tasks already queued.
        if (isInSessionThread()) {
            flushInternal();
        } else {
            access(this::flushInternal);
        }
    }

    private void flushInternal() {
        for (DesktopImpl desktop : desktopOrder) {
            try {
                desktop.flush();
            } catch (RuntimeException e) {
                log.warn("Flushing desktop {} of session {} failed", desktop.id(), id, e);
            }
        }
    }

    public void batch(Runnable task) {
        if (!isInSessionThread()) {
            // Called from outside, the batch is queued so that it runs on the task thread, where
            // the check below then passes.
            access(() -> batch(task));
            return;
        }
        boolean previous = autoFlush;
        // Turning auto-flush off makes tasks queued from inside the batch, which run later in the
        // same drain, skip their own flush until the batch ends.
        autoFlush = false;
        try {
            task.run();
        } finally {
            // Restores the previous value instead of true, so a batch nested in another batch
            // leaves the outer one's setting off.
            autoFlush = previous;
            flushInternal();
        }
    }

    public boolean isAutoFlush() {
        return autoFlush;
    }

    public void setAutoFlush(boolean value) {
        this.autoFlush = value;
    }

    /**
     * Repeats barrier rounds until one round runs nothing but its own two tasks. The round's last
     * task reads the counter before it opens the latch, so an idle round counts exactly its own
     * first task: with before = 10, it reads 11. If any other task ran, the round is retried.
     */
    boolean awaitIdle(Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < deadline) {
            long before = completedTasks.get();
            AtomicLong counted = new AtomicLong();
            if (!barrier(deadline, counted)) {
                return false;
            }
            // A failed barrier or a busy round is not an error; the loop tries again until the
            // deadline passes.
            if (counted.get() - before == 1) {
                return true;
            }
            // Other tasks ran while waiting; drain again until truly idle.
        }
        return false;
    }

    private boolean barrier(long deadlineNanos, AtomicLong counted) {
        CountDownLatch latch = new CountDownLatch(1);
        access(() -> {
            // no-op task
        });
        access(() -> {
            counted.set(completedTasks.get());
            latch.countDown();
        });
        // Keeps the wait at least one nanosecond, so a deadline that has just passed still gives a
        // timed await rather than a zero or negative one.
        long remaining = Math.max(1L, deadlineNanos - System.nanoTime());
        try {
            return latch.await(remaining, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    // == Events ==

    void dispatchEvent(ScreenImpl screen, String componentId, String eventType, Map<String, String> data,
            Long clientSeq) {
        // The desktop is looked up inside the task, so a screen that changed or lost its desktop
        // before the task runs is handled in its current state.
        access(() -> {
            DesktopImpl desktop = screen.desktopImpl();
            Component target =
                    desktop == null ? null : desktop.component(componentId);
            if (target == null) {
                log.debug("Event {} for unknown component {} on session {}", eventType, componentId, id);
                // An event for a missing component is still acknowledged, so the client's sequence
                // number is always answered.
                acknowledge(screen, clientSeq);
                return;
            }
            try {
                ComponentInternals.dispatch(target, eventType, screen, data);
            } catch (Exception error) {
                environment.reportError(
                        new ErrorContext(Ids.correlationId(), ErrorContext.Phase.EVENT_DISPATCH, error, this,
                                screen, eventType + " on " + target.tag() + "#" + componentId));
            } finally {
                // The acknowledgement runs whether dispatch worked or failed.
                acknowledge(screen, clientSeq);
            }
        });
    }

    private void acknowledge(ScreenImpl screen, Long clientSeq) {
        if (clientSeq != null) {
            // The ack is queued as its own task, so it is sent after the event task and, with
            // auto-flush on, after that task's flush has pushed the changes.
            access(() -> screen.send(Messages.ack(clientSeq)));
        }
    }

    // == Screens ==

    String nextScreenId() {
        return "s" + screenCounter.incrementAndGet();
    }

    void addScreen(ScreenImpl screen, DesktopImpl desktop, Long resumeSeq) {
        // The screen counts as present at once, before it is bound on the task thread, so the
        // reaper will not dispose the session in the meantime.
        screens.add(screen);
        emptySinceMillis = 0;
        access(() -> {
            screen.bindDesktop(desktop);
            desktop.attachScreen(screen, resumeSeq);
        });
    }

    void removeScreen(ScreenImpl screen) {
        // The screen is marked disconnected before the detach task runs.
        screen.markDisconnected();
        screens.remove(screen);
        if (screens.isEmpty()) {
            // Starts the grace period only when the last screen leaves; with two screens, removing
            // one leaves the old value.
            emptySinceMillis = System.currentTimeMillis();
        }
        access(() -> {
            DesktopImpl desktop = screen.desktopImpl();
            if (desktop != null) {
                desktop.detachScreen(screen);
            }
        });
    }

    long emptySinceMillis() {
        return emptySinceMillis;
    }

    boolean hasScreens() {
        return !screens.isEmpty();
    }

    // == Attributes, i18n ==

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public void setLocale(Locale value) {
        // A null or unchanged locale does nothing, so no reload is sent.
        if (value == null || value.equals(locale)) {
            return;
        }
        this.locale = value;
        // Every attached screen gets a full reload after a locale change.
        access(() -> {
            // Goes over the screens attached when the task runs, not when the locale was set.
            for (ScreenImpl screen : screens) {
                screen.send(Messages.reload("locale-changed"));
            }
        });
    }

    public Translator translator() {
        return environment.translator();
    }

    @Override
    public Map<String, Object> attributes() {
        return attributes;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean value) {
        this.persistent = value;
    }

    // == Lifecycle ==

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) {
            return;
        }
        // The flag is set first, so any access call made during the teardown below is ignored.
        closed = true;
        for (ScreenImpl screen : screens) {
            screen.close();
        }
        screens.clear();
        for (DesktopImpl desktop : desktopOrder) {
            desktop.dispose();
        }
        desktopOrder.clear();
        desktopsById.clear();
        // Tasks still waiting in the queue are dropped without being run.
        queue.clear();
        environment.sessionClosed(this);
        log.debug("Session {} closed", id);
    }

    @Override
    public String toString() {
        return "Session[" + id + ", desktops=" + desktopOrder.size() + ", screens=" + screens.size() + "]";
    }
}
