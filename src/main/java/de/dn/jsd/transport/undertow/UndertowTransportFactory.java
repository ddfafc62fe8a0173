package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportFactory;

/** The transport named {@code undertow}, found with ServiceLoader. */
public final class UndertowTransportFactory implements TransportFactory {

    @Override
    public String name() {
        return "undertow";
    }

    @Override
    public Transport create() {
        return new UndertowTransport();
    }
}
