/*
 * Runs session work on a shared fixed-size pool of daemon threads and logs a warning when one
 * session's task runs too long. Callers bracket each task with enterTask and exitTask on the
 * thread that runs it, which records that thread and its start time under the session id. A single
 * watchdog thread scans these entries at a fixed rate and logs one warning per task that passed
 * the threshold, including the thread's current stack.
 */
package de.dn.jsd.core.session;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs session work on a shared pool and warns about stalls: a task running longer than the configured threshold
 * blocks every other update for that session.
 */
public final class SessionExecutor {

    private static final Logger log = LoggerFactory.getLogger(SessionExecutor.class);

    private final ExecutorService pool;
    private final ScheduledExecutorService watchdog;
    /**
     * Holds one entry per session id, so a later enterTask for the same id replaces the earlier
     * entry.
     */
    private final ConcurrentHashMap<String, Running> running = new ConcurrentHashMap<>();
    private final AtomicLong threadCounter = new AtomicLong();

    public SessionExecutor(int poolSize, Duration slowThreshold) {
        final ThreadFactory factory = r -> {
            final Thread thread = new Thread(r, "jsd-session-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // A pool size of zero or less still yields one worker thread.
        this.pool = Executors.newFixedThreadPool(Math.max(1, poolSize), factory);
        this.watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread thread = new Thread(r, "jsd-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // Scans at half the threshold, but no more often than every 200 ms; for example, a 1000 ms
        // threshold is checked every 500 ms, so a stall is reported 1000 to 1500 ms after it
        // starts.
        final long periodMillis = Math.max(200, slowThreshold.toMillis() / 2);
        this.watchdog.scheduleAtFixedRate(() -> checkForStalls(slowThreshold), periodMillis, periodMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands one chunk of drain work to the pool.
     */
    void execute(Runnable drainLoop) {
        pool.execute(drainLoop);
    }

    void enterTask(String sessionId) {
        // Must run on the task's own thread, because the watchdog later reads this thread's stack.
        running.put(sessionId, new Running(Thread.currentThread(), System.nanoTime()));
    }

    void exitTask(String sessionId) {
        running.remove(sessionId);
    }

    private void checkForStalls(Duration threshold) {
        final long thresholdNanos = threshold.toNanos();
        final long now = System.nanoTime();
        running.forEach((sessionId, task) -> {
            // The reported flag limits each task to a single warning; a new enterTask creates a
            // fresh entry, so the next task can warn again.
            if (!task.reported && now - task.startedNanos >= thresholdNanos) {
                task.reported = true;
                final StackTraceElement[] stack = task.thread.getStackTrace();
                final StringBuilder message = new StringBuilder();
                message.append("Session ").append(sessionId)
                        .append(" has been busy for ").append(TimeUnit.NANOSECONDS.toMillis(now - task.startedNanos))
                        .append(" ms; this blocks every other update for that session. Stack:");
                for (final StackTraceElement element : stack) {
                    message.append("\n\tat ").append(element);
                }
                log.warn(message.toString());
            }
        });
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks and drops tasks still queued.
        watchdog.shutdownNow();
        pool.shutdownNow();
    }

    private static final class Running {
        private final Thread thread;
        private final long startedNanos;
        private volatile boolean reported;

        Running(Thread thread, long startedNanos) {
            this.thread = thread;
            this.startedNanos = startedNanos;
        }
    }

}
