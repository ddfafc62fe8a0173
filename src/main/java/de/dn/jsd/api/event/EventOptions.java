/*
 * Holds the per-listener event settings that Component.on passes to the sink's listen. Every field
 * is final, and each with method copies the other four. Chained calls therefore never change a
 * shared instance, including the DEFAULTS singleton.
 */
package de.dn.jsd.api.event;

/** How the browser sends one listened event. Immutable; each {@code with} gives a new instance. */
public final class EventOptions {

    /**
     * Shared by every defaults() call, which works because no method mutates an instance.
     */
    private static final EventOptions DEFAULTS = new EventOptions(0, 0, false, false, false);

    /**
     * Debounce and throttle are stored as given; no range is checked, so zero and negative values
     * pass through.
     */
    private final long debounceMillis;
    private final long throttleMillis;
    private final boolean pessimistic;
    private final boolean preventDefault;
    private final boolean stopPropagation;

    /**
     * No equals or hashCode is defined, so two instances with the same values compare by identity.
     */
    private EventOptions(long debounceMillis, long throttleMillis, boolean pessimistic, boolean preventDefault,
                         boolean stopPropagation) {
        this.debounceMillis = debounceMillis;
        this.throttleMillis = throttleMillis;
        this.pessimistic = pessimistic;
        this.preventDefault = preventDefault;
        this.stopPropagation = stopPropagation;
    }

    /** Every option off. */
    public static EventOptions defaults() {
        return DEFAULTS;
    }

    /**
     * Example: defaults().withDebounceMillis(300).withPessimistic(true) gives debounce 300,
     * throttle 0, pessimistic true and the rest false, while defaults() still has every option
     * off.
     */
    public EventOptions withDebounceMillis(long value) {
        return new EventOptions(value, throttleMillis, pessimistic, preventDefault, stopPropagation);
    }

    public EventOptions withThrottleMillis(long value) {
        return new EventOptions(debounceMillis, value, pessimistic, preventDefault, stopPropagation);
    }

    /** No further event from this listener until the last one is acknowledged. */
    public EventOptions withPessimistic(boolean value) {
        return new EventOptions(debounceMillis, throttleMillis, value, preventDefault, stopPropagation);
    }

    public EventOptions withPreventDefault(boolean value) {
        return new EventOptions(debounceMillis, throttleMillis, pessimistic, value, stopPropagation);
    }

    public EventOptions withStopPropagation(boolean value) {
        return new EventOptions(debounceMillis, throttleMillis, pessimistic, preventDefault, value);
    }

    public long debounceMillis() {
        return debounceMillis;
    }

    public long throttleMillis() {
        return throttleMillis;
    }

    public boolean isPessimistic() {
        return pessimistic;
    }

    public boolean isPreventDefault() {
        return preventDefault;
    }

    public boolean isStopPropagation() {
        return stopPropagation;
    }
}
