/*
 * Unchecked JSON failure; because it is a JsdException, handlers of that type catch it too.
 */
package de.dn.jsd.api.json;

import de.dn.jsd.api.JsdException;

/** Malformed JSON text, or text that is not of the expected shape. */
public class JsonException extends JsdException {

    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
