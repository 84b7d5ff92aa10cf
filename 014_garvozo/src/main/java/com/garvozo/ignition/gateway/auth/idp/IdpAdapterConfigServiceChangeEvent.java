package com.garvozo.ignition.gateway.auth.idp;

/**
 * Event posted when a change to an IDP adapter configuration occurs.
 */
public interface IdpAdapterConfigServiceChangeEvent {

    /**
     * Gets the name of the modified IDP adapter configuration.
     *
     * @return The name of the modified IDP adapter configuration.
     */
    String getName();

}
