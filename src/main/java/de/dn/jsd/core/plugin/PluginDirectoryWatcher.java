package de.dn.jsd.core.plugin;

import de.dn.jsd.api.JsdException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a plugins directory and installs plugin directories dropped into it, uninstalling them
 * again when they are deleted.
 *
 * <p>Only entry creation and deletion are handled. A created entry that is not a directory is
 * ignored.
 */
public final class PluginDirectoryWatcher implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(PluginDirectoryWatcher.class);

    private final WatchService watchService;
    private final Thread thread;
    /**
     * This is volatile because close() writes it from another thread.
     */
    private volatile boolean running = true;

    /**
     * Start watching {@code pluginsDirectory}, installing into {@code registry}.
     *
     * @param pluginsDirectory the directory that holds one plugin per sub-directory
     * @param registry         where new plugins are installed
     */
    public PluginDirectoryWatcher(Path pluginsDirectory, PluginRegistry registry) {
        try {
            Files.createDirectories(pluginsDirectory);
            this.watchService = FileSystems.getDefault().newWatchService();
            // Only the top directory is registered. Changes inside an existing plugin directory
            // raise no events.
            pluginsDirectory.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);
        } catch (IOException e) {
            throw new JsdException("Could not watch the plugins directory " + pluginsDirectory, e);
        }
        this.thread = new Thread(() -> watch(pluginsDirectory, registry), "jsd-plugin-watcher");
        // As a daemon, the thread does not keep the JVM alive if close() is never called.
        thread.setDaemon(true);
        thread.start();
    }

    private void watch(Path pluginsDirectory, PluginRegistry registry) {
        while (running) {
            WatchKey key;
            try {
                // take() blocks. Closing the service in close() ends the wait with
                // ClosedWatchServiceException.
                key = watchService.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                // OVERFLOW events carry no Path and are skipped. Entries lost to an overflow are
                // not picked up later.
                if (!(event.context() instanceof Path name)) {
                    continue;
                }
                Path child = pluginsDirectory.resolve(name);
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    // Installation runs on this thread and can block it for seconds while waiting,
                    // so later events queue up behind it.
                    onCreated(child, registry);
                } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                    onDeleted(child, registry);
                }
            }
            // reset() returns false once the watched directory becomes inaccessible, e.g. deleted,
            // and watching stops for good.
            if (!key.reset()) {
                return;
            }
        }
    }

    private void onCreated(Path child, PluginRegistry registry) {
        if (!Files.isDirectory(child)) {
            return;
        }
        // A directory dropped by cp/unzip is announced as it is created, which happens before its
        // files arrive. Wait for the manifest, then for the tree to stop changing, then load it.
        if (!awaitFile(child.resolve("manifest.json"))) {
            log.warn("Gave up waiting for a manifest.json to appear in {}", child);
            return;
        }
        awaitQuiet(child);
        try {
            registry.install(child);
        } catch (RuntimeException e) {
            log.error("Could not install the plugin dropped into {}", child, e);
        }
    }

    private static boolean awaitFile(Path file) {
        // 200 tries at 25 ms gives about 5 s.
        for (int i = 0; i < 200; i++) {
            if (Files.isRegularFile(file)) {
                return true;
            }
            sleepBriefly();
        }
        return false;
    }

    /**
     * Returns once the directory tree has stopped changing: three consecutive identical snapshots,
     * taken 25 ms apart, or after 200 attempts at most.
     */
    private static void awaitQuiet(Path directory) {
        long previous = snapshot(directory);
        int stable = 0;
        // This waits at least about 75 ms and at most about 5 s.
        for (int i = 0; i < 200 && stable < 3; i++) {
            sleepBriefly();
            long current = snapshot(directory);
            // Any change resets the count, so three unchanged readings must come in a row.
            stable = current == previous ? stable + 1 : 0;
            previous = current;
        }
    }

    private static long snapshot(Path directory) {
        try (Stream<Path> walk = Files.walk(directory)) {
            return walk.filter(Files::isRegularFile)
                    .mapToLong(PluginDirectoryWatcher::fingerprint)
                    .sum();
        } catch (IOException | UncheckedIOException e) {
            // A failed walk, also one whose entry vanished mid-walk, yields -1, so two failing
            // walks in a row count as unchanged.
            return -1;
        }
    }

    private static long fingerprint(Path file) {
        try {
            // Example: a 1000-byte file modified at time t contributes 31000 + t. Per-file values
            // are summed over the tree.
            return Files.size(file) * 31 + Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return 0;
        }
    }

    private void onDeleted(Path child, PluginRegistry registry) {
        // A deleted directory cannot be read any more, so the plugin is found by its path through
        // idOf.
        registry.idOf(child).ifPresent(registry::uninstall);
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // Restoring the flag makes later sleeps return at once, so pending waits finish
            // quickly after close() interrupts.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Order: clear the flag, close the service to end take(), then interrupt to cut short any
        // sleep in progress.
        running = false;
        try {
            watchService.close();
        } catch (IOException e) {
            log.debug("Closing the plugin directory watcher failed", e);
        }
        thread.interrupt();
    }
}
