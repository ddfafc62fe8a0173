/*
 * Gives the runtime package-private access to components. attach binds a tree to a sink by
 * recording it recursively, and detach unbinds it again. children reads a container's list, and
 * dispatch routes a browser event to the stored handler.
 */
package de.dn.jsd.api.component;

import de.dn.jsd.api.session.Screen;

import java.util.List;
import java.util.Map;

/** The runtime's access to component trees; not for application code. */
public final class ComponentInternals {

    private ComponentInternals() {
    }

    /**
     * Binds a tree to a sink and records all of it, parents first: {@code created} and its
     * {@code listen}s for every component, {@code inserted} for every child. Components without an
     * id get one; an attached tree is recorded again with the same ids.
     */
    public static void attach(Component component, MutationSink sink) {
        record(component, sink);
    }

    /**
     * For a root with children A and B the order is: created(root), root's listens, created(A),
     * A's listens, A's subtree, inserted(root, A, 0), then the same for B with index 1. A child is
     * always created before it is inserted, and an existing id is kept.
     */
    static void record(Component component, MutationSink sink) {
        if (component.id == null) {
            component.id = sink.nextId();
        }
        component.sink = sink;
        sink.created(component);
        component.listeners.forEach((type, listener) -> sink.listen(component, type, listener.options()));
        // A copy, so the loop walks a fixed list.
        List<Component> children = children(component);
        for (int i = 0; i < children.size(); i++) {
            record(children.get(i), sink);
            sink.inserted(component, children.get(i), i);
        }
    }

    /**
     * Clears the sink on the whole subtree but keeps ids and parent links. No removed is sent
     * here; Container.remove sends one, for the top component only.
     */
    static void detach(Component component) {
        component.sink = null;
        children(component).forEach(ComponentInternals::detach);
    }

    /** The children of a container; empty for any other component. */
    public static List<Component> children(Component component) {
        return component instanceof Container container ? List.copyOf(container.children) : List.of();
    }

    /** Runs the component's handler for the event type, if it has one. */
    public static void dispatch(Component component, String eventType, Screen screen, Map<String, String> data) {
        // An event type with no handler is ignored; an exception from the handler goes to the
        // caller.
        Component.Listener listener = component.listeners.get(eventType);
        if (listener != null) {
            listener.handler().handle(screen, data);
        }
    }
}
