// Stands in for com.garvozo.metro.api.Intent of the gateway network library.
package com.garvozo.metro.api;

/**
 * A named receiver of messages: messages sent to its name are handed to {@link #receive}, and
 * what it returns is the response to a call.
 *
 * @param <D> the data it receives
 * @param <R> what it answers
 */
public interface Intent<D, R> {
    String getName();

    R receive(ServerId source, D data) throws Exception;

    /**
     * The identifier that messages sent to this intent carry for diagnostics, from the class's
     * {@link IntentInfo}.
     */
    default DiagnosticIdentifier getDiagnosticId() {
        return DiagnosticIdentifier.forIntent(getName(), getClass());
    }
}
