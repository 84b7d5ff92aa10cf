package com.garvozo.ignition.gateway.auth.idp;

/**
 * Marker interface identifying IdP events emitted after a redundancy state transition on this gateway.
 */
public interface IdpRedundancyStateChangeEvent {
}
