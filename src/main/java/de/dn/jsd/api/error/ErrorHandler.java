/*
 * Callback that receives each reported ErrorContext.
 */
package de.dn.jsd.api.error;

/** Receives every failure JSD reports. */
@FunctionalInterface
public interface ErrorHandler {

    void onError(ErrorContext context);
}
