// Stand-in for the engine's event subscription handle.
package com.teamdev.jxbrowser.event;

/**
 * Returned when an observer is registered; unsubscribing stops the deliveries to it.
 */
@FunctionalInterface
public interface Subscription {
    void unsubscribe();
}
