/*
 * Unchecked base failure of the library; JsonException derives from it, so catching this also
 * catches JSON errors.
 */
package de.dn.jsd.api;

/** The unchecked exception JSD throws for every failure it reports to its caller. */
public class JsdException extends RuntimeException {

    public JsdException(String message) {
        super(message);
    }

    public JsdException(String message, Throwable cause) {
        super(message, cause);
    }
}
