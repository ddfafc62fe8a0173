/*
 * One WebSocket connection: send text, close it, query its state and peer, and attach one object
 * of user data.
 */
package de.dn.jsd.api.transport;

/** One WebSocket connection. */
public interface WsChannel {

    /** Sends a text frame. */
    void send(String text);

    void close();

    boolean isOpen();

    /** The peer as "host:port". */
    String socketAddress();

    void setUserData(Object data);

    Object userData();
}
