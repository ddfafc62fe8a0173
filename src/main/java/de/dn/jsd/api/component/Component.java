/*
 * Models a browser element on the server. Attributes and listeners live in local maps, and each
 * change is also forwarded to a MutationSink when one is set. The sink, id and parent fields are
 * package-private so that ComponentInternals and Container can attach, detach and reparent
 * components. While the sink is null, changes only update the maps; attaching later records the
 * current state.
 */
package de.dn.jsd.api.component;

import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.session.Screen;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A server-side element of a desktop: a tag, ordered attributes and event handlers. While it is
 * attached to a desktop, every change is recorded and reaches the browsers with the next flush.
 */
public class Component {

    /** Runs on the session's thread for an event the browser sent. */
    @FunctionalInterface
    public interface EventHandler {
        void handle(Screen screen, Map<String, String> data);
    }

    /**
     * Pairs a handler with the options that are sent to the browser when the event is listened to.
     */
    record Listener(EventOptions options, EventHandler handler) {
    }

    private final String tag;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    /**
     * Keyed by event type, so there is one listener per type; insertion order decides the order of
     * listen calls when the tree is recorded.
     */
    final Map<String, Listener> listeners = new LinkedHashMap<>();
    /**
     * Set once by ComponentInternals.record and kept across detach and reattach.
     */
    String id;
    /**
     * Null while detached; every mutator checks it and skips forwarding when it is null.
     */
    MutationSink sink;
    Container parent;

    public Component(String tag) {
        this.tag = tag;
    }

    /** The id, given when the component is first attached; null before. */
    public String id() {
        return id;
    }

    public String tag() {
        return tag;
    }

    /** A read-only view of the attributes, in the order they were first set. */
    public Map<String, String> attributes() {
        return Collections.unmodifiableMap(attributes);
    }

    /** Sets an attribute; null removes it. */
    public Component setAttribute(String key, String value) {
        // The map is changed first, then the sink gets the same key and value, so a null reaches
        // the sink as a removal. Setting an existing key keeps its position; removing it and
        // setting it again moves it to the end.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        if (sink != null) {
            sink.attributeChanged(this, key, value);
        }
        return this;
    }

    /** Handles an event type, replacing an earlier handler of that type. */
    public Component on(String eventType, EventOptions options, EventHandler handler) {
        // A second call for the same type replaces the listener and sends listen again with the
        // new options.
        listeners.put(eventType, new Listener(options, handler));
        if (sink != null) {
            sink.listen(this, eventType, options);
        }
        return this;
    }

    /** Stops handling an event type. */
    public Component off(String eventType) {
        // The sink hears of the removal only if a listener existed, so calling off twice sends a
        // single unlisten.
        if (listeners.remove(eventType) != null && sink != null) {
            sink.unlisten(this, eventType);
        }
        return this;
    }

    /** Calls a method of the browser's element with string arguments. */
    public void call(String method, String... args) {
        // A detached component drops the call; nothing is kept for a later attach.
        if (sink != null) {
            sink.call(this, method, Arrays.asList(args));
        }
    }
}
