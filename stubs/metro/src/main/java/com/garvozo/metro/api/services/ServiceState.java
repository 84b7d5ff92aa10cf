// Stands in for com.garvozo.metro.api.services.ServiceState of the gateway network library.
package com.garvozo.metro.api.services;

/**
 * Whether a service can be called.
 */
public enum ServiceState {
    /** Not yet known. */
    Unknown,
    /** Registered on its server, which can be reached. */
    Available,
    /** Its server can be reached but has no such service. */
    NotDefined,
    /** Its server cannot be reached. */
    ServerUnavailable
}
