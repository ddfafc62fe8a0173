package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.ComponentInternals;
import de.dn.jsd.api.component.Container;
import de.dn.jsd.api.component.MutationSink;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.protocol.Messages;
import de.dn.jsd.core.protocol.PatchRecorder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server-side implementation of {@link Desktop}. Owns the component tree and its state (component ids, index, sequence
 * number, replay ring).
 *
 * <p>The protocol sequence number lives here, not on the screen: it describes one tree, so every screen attached to
 * this desktop shares it.
 */
final class DesktopImpl implements Desktop {

    /** How many recent patches each desktop keeps for screen resume. */
    private static final int RING_CAPACITY = 64;

    private final String id;
    private final SessionImpl session;

    /**
     * Per-desktop counter. Ids are unique only within this desktop's tree and are shared by the
     * live and the snapshot recorders.
     */
    private final AtomicInteger componentIds = new AtomicInteger();
    private final Map<String, Component> index = new HashMap<>();
    private final PatchRecorder liveRecorder;
    private final DesktopSink sink;
    private final Container root = new DesktopRoot();
    /**
     * Copy-on-write, so the broadcast loop in flush iterates a snapshot. A screen attached or
     * detached meanwhile does not break the loop.
     */
    private final List<ScreenImpl> screens = new CopyOnWriteArrayList<>();
    private final Deque<BufferedPatch> ring = new ArrayDeque<>();
    // mutable display name; the id remains immutable
    private String name;
    // protocol sequence number of the most recently flushed patch
    private long seq;

    DesktopImpl(String id, String name, SessionImpl session) {
        this.id = id;
        this.name = name;
        this.session = session;
        // The recorder and the sink take their ids from the same counter, so ids never collide.
        this.liveRecorder = new PatchRecorder(this::nextComponentId);
        this.sink = new DesktopSink(liveRecorder, this::nextComponentId, index);
        // Attaching the root records its creation into the live recorder. That output is discarded
        // right away, because screens get the tree through a resync on attach rather than as a
        // patch.
        ComponentInternals.attach(this.root, this.sink);
        liveRecorder.discard();
    }

    private String nextComponentId() {
        // Yields "c1", "c2", ... in order of request.
        return "c" + componentIds.incrementAndGet();
    }

    @Override
    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    @Override
    public Session session() {
        return session;
    }

    public Container root() {
        return root;
    }

    public List<Screen> screens() {
        return List.copyOf(screens);
    }

    /**
     * Resolves a component by id.
     */
    Component component(String componentId) {
        return index.get(componentId);
    }

    /**
     * The desktop's current protocol sequence number.
     */
    long seq() {
        return seq;
    }

    /**
     * Flushes the pending changes of this desktop as one patch with the next sequence number and broadcasts it to all
     * attached screens. With no attached screen the patch is dropped and the replay ring cleared — the changes already
     * live in the tree and will be delivered via resync at the next attach.
     */
    void flush() {
        if (liveRecorder.isEmpty()) {
            return;
        }
        final List<Map<String, Object>> operations = liveRecorder.drain();
        // The sequence advances even when the patch is dropped. A screen resuming afterwards then
        // sees a gap and gets a resync.
        seq++;
        if (screens.isEmpty()) {
            // the dropped patch leaves a gap, so older ring entries can no longer serve a resume
            ring.clear();
            return;
        }
        final String frame = Messages.patch(seq, operations);
        ring.addLast(new BufferedPatch(seq, frame));
        // Keeps only the newest RING_CAPACITY (64) patches. Older resumes fall back to resync.
        while (ring.size() > RING_CAPACITY) {
            ring.removeFirst();
        }
        for (final ScreenImpl screen : screens) {
            screen.send(frame);
        }
    }

    /**
     * Attaches a screen: send welcome, then replay missed patches if possible (resume), otherwise send a resync.
     *
     * @param resumeSeq the sequence number of the last patch applied by the screen, or {@code null} for a fresh start
     */
    void attachScreen(ScreenImpl screen, Long resumeSeq) {
        // make sure no pending changes get lost; with other screens attached, this flush yields a patch that
        // also brings those screens to the current state
        flush();
        // The welcome carries the sequence number after the flush above, so replayed frames or the
        // resync continue exactly from it.
        screen.send(Messages.welcome(screen.id(), id, root.id(), seq, session.locale().toLanguageTag(),
                session.environment().settings().defaultTheme()));
        final List<String> replay = replayFrom(resumeSeq);
        if (replay != null) {
            for (final String frame : replay) {
                screen.send(frame);
            }
        } else {
            screen.send(Messages.resync(seq, root.id(), fullTree()));
        }
        // Added only after welcome and catch-up, so the flush in this method never sends a
        // broadcast patch to this screen ahead of its welcome.
        screens.add(screen);
    }

    /**
     * Detaches a screen. The desktop and its state live on.
     */
    void detachScreen(ScreenImpl screen) {
        screens.remove(screen);
    }

    /**
     * Returns the frames to replay for a resume after {@code resumeSeq}, or {@code null} when a resync is needed.
     * Resuming at the desktop's current sequence number yields an empty list (nothing to replay).
     */
    private List<String> replayFrom(Long resumeSeq) {
        if (resumeSeq == null) {
            return null;
        }
        if (resumeSeq == seq) {
            return List.of();
        }
        if (resumeSeq > seq) {
            return null; // the client claims newer state than we have - inconsistent, resync
        }
        // Example: with the ring holding 5..10, resumeSeq 4 replays 5..10, while resumeSeq 3 needs
        // patch 4, which is gone, so it resyncs.
        if (ring.isEmpty() || ring.peekFirst().seq() > resumeSeq + 1) {
            return null; // the needed delta has been evicted from the ring - resync
        }
        final List<String> frames = new ArrayList<>();
        for (final BufferedPatch buffered : ring) {
            if (buffered.seq() > resumeSeq) {
                frames.add(buffered.frame());
            }
        }
        return frames;
    }

    /**
     * Builds a full-tree snapshot for a resync from the current tree: the tree is attached to a temporary recorder
     * through the shared sink, so the snapshot does not leak into the live recorder.
     */
    private List<Map<String, Object>> fullTree() {
        final PatchRecorder snapshotRecorder = new PatchRecorder(this::nextComponentId);
        // The live recorder is swapped out while the tree is re-attached, so the snapshot's
        // operations are not broadcast as a patch.
        final MutationSink previous = sink.redirect(snapshotRecorder);
        try {
            ComponentInternals.attach(root, sink);
        } finally {
            // Restored in finally, so a failure during the snapshot cannot leave the desktop
            // recording into the temporary recorder.
            sink.redirect(previous);
        }
        return snapshotRecorder.drain();
    }

    /**
     * Drops the runtime state when the desktop closes: screen references, index, and replay ring.
     */
    void dispose() {
        // Screens are only dropped here, not closed or notified.
        screens.clear();
        ring.clear();
        index.clear();
    }

    private record BufferedPatch(long seq, String frame) {
    }

}
