package com.garvozo.ignition.gateway.auth.idp;

/**
 * Represents a generic configuration change event raised by an {@link IdpAdapterManager}.
 */
public interface IdpAdapterManagerChangeEvent {

    /**
     * Identifies the adapter configuration the change applies to.
     */
    String getName();
}
