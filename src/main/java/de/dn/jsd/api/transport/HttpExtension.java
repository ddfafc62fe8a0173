/*
 * A hook for extra routes and start-page markup. Every default does nothing, so an extension
 * overrides only what it needs.
 */
package de.dn.jsd.api.transport;

import java.util.Optional;

/** Extra HTTP routes and start-page fragments. */
public interface HttpExtension {

    /** Answers a request outside JSD's own paths, or leaves it to the next extension. */
    default Optional<HttpResult> handle(HttpRequest request) {
        // Empty means the request is not handled here and moves on to the next extension.
        return Optional.empty();
    }

    /** Markup for the start page's head. */
    default String head(HttpRequest request) {
        return "";
    }

    /** Markup for the top of the start page's body. */
    default String body(HttpRequest request) {
        return "";
    }
}
