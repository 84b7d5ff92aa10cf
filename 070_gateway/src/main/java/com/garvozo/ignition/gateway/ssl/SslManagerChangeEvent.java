package com.garvozo.ignition.gateway.ssl;

/**
 * Marker interface for SslManager change events, letting other parts of the system know about changes.
 */
public interface SslManagerChangeEvent {
}
