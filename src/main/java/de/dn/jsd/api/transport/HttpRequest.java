package de.dn.jsd.api.transport;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** An HTTP request as the transport hands it on. */
public interface HttpRequest {

    String method();

    /** The path below the base path. */
    String path();

    Map<String, List<String>> query();

    Optional<String> queryValue(String name);

    /** The headers, by lower-case name. */
    Map<String, String> headers();

    Optional<String> header(String name);

    Map<String, String> cookies();

    /** The peer as "host:port". */
    String socketAddress();

    boolean secure();

    byte[] body();
}
