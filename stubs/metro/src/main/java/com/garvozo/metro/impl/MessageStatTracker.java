// Stands in for com.garvozo.metro.impl.MessageStatTracker of the gateway network library.
package com.garvozo.metro.impl;

import com.garvozo.metro.api.DiagnosticIdentifier;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the messages in progress, for diagnostics.
 */
public class MessageStatTracker {
    private final Set<MessageOperation> current = ConcurrentHashMap.newKeySet();

    public MessageOperation newOperation(DiagnosticIdentifier id, String gatewayName) {
        return new MessageOperation(id, gatewayName);
    }

    public Collection<MessageOperation> getCurrentOperations() {
        return List.copyOf(current);
    }

    /**
     * One message in progress: what it is, which gateway it is with, and since when.
     */
    public class MessageOperation {
        private final DiagnosticIdentifier id;
        private final String gatewayName;
        private volatile long startedAt;

        MessageOperation(DiagnosticIdentifier id, String gatewayName) {
            this.id = id;
            this.gatewayName = gatewayName;
        }

        public DiagnosticIdentifier getId() {
            return id;
        }

        public Optional<String> getGatewayName() {
            return Optional.ofNullable(gatewayName);
        }

        /**
         * How long it has been in progress, 0 before it started.
         */
        public long getDurationMS() {
            return startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt;
        }

        public void start() {
            startedAt = System.currentTimeMillis();
            current.add(this);
        }

        public void finish() {
            current.remove(this);
        }
    }
}
