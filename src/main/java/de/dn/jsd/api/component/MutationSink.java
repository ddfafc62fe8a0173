/*
 * Receives the tree changes that components and containers forward while attached;
 * ComponentInternals.record replays a whole tree through created, listen and inserted. nextId is
 * asked only for components that have no id yet.
 */
package de.dn.jsd.api.component;

import de.dn.jsd.api.event.EventOptions;

import java.util.List;

/** Receives every change of an attached component tree. */
public interface MutationSink {

    /** A new id for a component attached for the first time. */
    String nextId();

    void created(Component component);

    void inserted(Component parent, Component child, int index);

    void removed(Component component);

    /** A null value removes the attribute. */
    void attributeChanged(Component component, String key, String value);

    void listen(Component component, String eventType, EventOptions options);

    void unlisten(Component component, String eventType);

    void call(Component component, String method, List<String> args);
}
