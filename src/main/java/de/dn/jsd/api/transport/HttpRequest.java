/*
 * A request as a transport passes it to the handler: method, path below the base path, query,
 * lower-case headers, cookies, peer address, TLS flag and body.
 */
package de.dn.jsd.api.transport;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** An HTTP request as the transport hands it on. */
public interface HttpRequest {

    String method();

    /** The path below the base path. */
    String path();

    Map<String, List<String>> query();

    /** The first value of a query parameter. */
    default Optional<String> queryValue(String name) {
        // A missing parameter, or one with no values, gives empty; for ?a=1&a=2 the result is 1.
        List<String> values = query().get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }

    /** The headers, by lower-case name. */
    Map<String, String> headers();

    default Optional<String> header(String name) {
        // Lower-cases with Locale.ROOT, so Content-Type finds content-type whatever the default
        // locale is.
        return Optional.ofNullable(headers().get(name.toLowerCase(Locale.ROOT)));
    }

    Map<String, String> cookies();

    /** The peer as "host:port". */
    String socketAddress();

    boolean secure();

    byte[] body();
}
