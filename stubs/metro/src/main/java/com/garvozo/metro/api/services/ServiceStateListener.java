// Stands in for com.garvozo.metro.api.services.ServiceStateListener of the gateway network library.
package com.garvozo.metro.api.services;

/**
 * Told when the state of a service changes.
 */
public interface ServiceStateListener {
    void serviceStateChanged(ServiceState state);
}
