/*
 * A server that a factory creates. start binds the listeners and routes traffic to the handler,
 * boundPort reports the main port, and stop releases everything.
 */
package de.dn.jsd.api.transport;

/** A server that carries JSD's HTTP and WebSocket traffic. */
public interface Transport {

    void start(TransportSettings settings, TransportHandler handler) throws Exception;

    /** Stops serving and releases every port. */
    void stop();

    /** The port the main listener is bound to. */
    int boundPort();
}
