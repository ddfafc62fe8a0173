package de.dn.jsd.core.protocol;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.MutationSink;
import de.dn.jsd.api.event.EventOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The {@link MutationSink} that turns the component tree's mutation stream into a JSON patch.
 *
 * <p>The component tree only talks in domain terms ({@code created}, {@code inserted}, ...) and this
 * turns each of those into an operation object as {@link Protocol} describes it.
 */
public final class PatchRecorder implements MutationSink {

    private final Supplier<String> idSupplier;
    private final List<Map<String, Object>> operations = new ArrayList<>();

    public PatchRecorder(Supplier<String> idSupplier) {
        this.idSupplier = idSupplier;
    }

    /**
     * Allocate a client-addressable id for a component.
     */
    public String nextId() {
        // Each call asks the supplier again; this class doesn't check the ids for uniqueness.
        return idSupplier.get();
    }

    @Override
    public void created(Component component) {
        var op = op(Protocol.OP_CREATE, component);
        op.put(Protocol.OP_TAG, component.tag());
        Map<String, String> attrs = component.attributes();
        if (!attrs.isEmpty()) {
            // Copy: the operation keeps the attributes as they were at creation time.
            op.put(Protocol.OP_ATTRS, new LinkedHashMap<>(attrs));
        }
        operations.add(op);
    }

    @Override
    public void inserted(Component parent, Component child, int index) {
        var op = op(Protocol.OP_INSERT, child);
        op.put(Protocol.OP_PARENT, parent.id());
        op.put(Protocol.OP_INDEX, index);
        operations.add(op);
    }

    @Override
    public void removed(Component component) {
        operations.add(op(Protocol.OP_REMOVE, component));
    }

    @Override
    public void attributeChanged(Component component, String key, String value) {
        var op = op(Protocol.OP_ATTR, component);
        op.put(Protocol.OP_KEY, key);
        // A null value leaves out the v key instead of writing null.
        if (value != null) {
            op.put(Protocol.OP_VALUE, value);
        }
        operations.add(op);
    }

    @Override
    public void listen(Component component, String eventType, EventOptions options) {
        var op = op(Protocol.OP_LISTEN, component);
        op.put(Protocol.KEY_EVENT, eventType);
        // A zero or negative interval, or a false flag, leaves its key out entirely, so only the
        // options that are set go on the wire.
        if (options.debounceMillis() > 0) {
            op.put(Protocol.OP_DEBOUNCE, options.debounceMillis());
        }
        if (options.throttleMillis() > 0) {
            op.put(Protocol.OP_THROTTLE, options.throttleMillis());
        }
        if (options.isPessimistic()) {
            op.put(Protocol.OP_PESSIMISTIC, Boolean.TRUE);
        }
        if (options.isPreventDefault()) {
            op.put(Protocol.OP_PREVENT_DEFAULT, Boolean.TRUE);
        }
        if (options.isStopPropagation()) {
            op.put(Protocol.OP_STOP_PROPAGATION, Boolean.TRUE);
        }
        operations.add(op);
    }

    @Override
    public void unlisten(Component component, String eventType) {
        var op = op(Protocol.OP_UNLISTEN, component);
        op.put(Protocol.KEY_EVENT, eventType);
        operations.add(op);
    }

    @Override
    public void call(Component component, String method, List<String> arguments) {
        var op = op(Protocol.OP_CALL, component);
        op.put(Protocol.OP_METHOD, method);
        // List.copyOf takes a snapshot, so later changes to the caller's list don't reach the
        // operation, and it throws on null arguments.
        op.put(Protocol.OP_ARGS, List.copyOf(arguments));
        operations.add(op);
    }

    /** Whether anything worth sending was recorded. */
    public boolean isEmpty() {
        return operations.isEmpty();
    }

    public int size() {
        return operations.size();
    }

    /**
     * Hand out the recorded operations and reset for the next flush.
     *
     * <p>The returned list is an immutable copy.
     */
    public List<Map<String, Object>> drain() {
        // Copy before clearing, because the returned list must survive the clear and be immutable
        // for the caller.
        var drained = List.copyOf(operations);
        operations.clear();
        return drained;
    }

    /**
     * Throw the recorded operations away.
     */
    public void discard() {
        // Unlike drain, this hands nothing out; the next flush starts empty.
        operations.clear();
    }

    /**
     * Every operation starts with o and then id, in that order, because the map keeps insertion
     * order.
     */
    private static Map<String, Object> op(String name, Component component) {
        var op = new LinkedHashMap<String, Object>();
        op.put(Protocol.OP, name);
        op.put(Protocol.OP_ID, component.id());
        return op;
    }
}
