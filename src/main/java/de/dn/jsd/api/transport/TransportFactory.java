/*
 * Creates transports under a name.
 */
package de.dn.jsd.api.transport;

/** Makes a {@link Transport}; found with ServiceLoader. */
public interface TransportFactory {

    String name();

    Transport create();
}
