// Stands in for com.garvozo.metro.api.MessageStatistics of the gateway network library.
package com.garvozo.metro.api;

import com.codahale.metrics.Timer;

/**
 * How often and how long calls of one kind of message took.
 */
public class MessageStatistics {
    private final DiagnosticIdentifier diagnosticIdentifier;
    private final Timer timer = new Timer();

    public MessageStatistics(DiagnosticIdentifier diagnosticIdentifier) {
        this.diagnosticIdentifier = diagnosticIdentifier;
    }

    public DiagnosticIdentifier getDiagnosticIdentifier() {
        return diagnosticIdentifier;
    }

    public Timer getTimer() {
        return timer;
    }
}
