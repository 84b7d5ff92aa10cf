/*
 * Carries a timeout for a simulated disconnect; the value is fixed at construction.
 */
package com.garvozo.ignition.client.events;

public class SimulatedDisconnectEvent {
    private final int timeout;

    public SimulatedDisconnectEvent(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }
}
