package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.ComponentInternals;
import de.dn.jsd.api.component.MutationSink;
import de.dn.jsd.api.event.EventOptions;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The permanent sink of a desktop's tree. It hands out component ids and maintains the desktop's id index on
 * {@link MutationSink#created} and {@link MutationSink#removed}, independently of where operations are recorded.
 *
 * <p>Operations are forwarded to the sink that {@link #redirect} currently points to — the desktop's live recorder in
 * the regular case, or a temporary recorder for resync snapshots.
 */
final class DesktopSink implements MutationSink {

    private final Supplier<String> idSupplier;
    private final Map<String, Component> index;
    private MutationSink target;

    DesktopSink(MutationSink target, Supplier<String> idSupplier, Map<String, Component> index) {
        this.target = target;
        this.idSupplier = idSupplier;
        this.index = index;
    }

    /**
     * Redirects operations to another sink and returns the previous target for restoring it.
     */
    MutationSink redirect(MutationSink replacement) {
        // Returns the old target so callers can restore it in a finally block. Nested redirects
        // must be undone in reverse order.
        final MutationSink previous = this.target;
        this.target = replacement;
        return previous;
    }

    public String nextId() {
        return idSupplier.get();
    }

    @Override
    public void created(Component component) {
        // The index is updated before forwarding and regardless of the target. During a resync
        // snapshot it is re-filled with the same components.
        index.put(component.id(), component);
        target.created(component);
    }

    @Override
    public void inserted(Component parent, Component child, int index) {
        // The int parameter shadows the index map here. It is the child position, passed on
        // unchanged.
        target.inserted(parent, child, index);
    }

    @Override
    public void removed(Component component) {
        // The whole subtree leaves the index, not just the removed node. Otherwise its descendants
        // would stay resolvable by id.
        unindex(component);
        target.removed(component);
    }

    /**
     * Removes a subtree from the id index.
     */
    private void unindex(Component component) {
        // Recursion depth equals the depth of the removed subtree.
        index.remove(component.id());
        for (final Component child : ComponentInternals.children(component)) {
            unindex(child);
        }
    }

    @Override
    public void attributeChanged(Component component, String key, String value) {
        target.attributeChanged(component, key, value);
    }

    @Override
    public void listen(Component component, String eventType, EventOptions options) {
        target.listen(component, eventType, options);
    }

    @Override
    public void unlisten(Component component, String eventType) {
        target.unlisten(component, eventType);
    }

    @Override
    public void call(Component component, String method, List<String> args) {
        target.call(component, method, args);
    }
}
