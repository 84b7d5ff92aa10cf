// Stands in for com.garvozo.metro.api.QueuePriority of the gateway network library.
package com.garvozo.metro.api;

/**
 * The priority of a message queue: queues of higher priority are served first.
 */
public enum QueuePriority {
    Low, Normal, High;

    /**
     * The priority of that name, ignoring case; Normal for an unknown name.
     */
    public static QueuePriority fromName(String name) {
        for (QueuePriority p : values()) {
            if (p.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return p;
            }
        }
        return Normal;
    }
}
