/*
 * Callback run once when the client shuts down.
 */
package com.garvozo.ignition.client.util;

public interface ClientLifecycleListener {
    void clientShutdown();
}
