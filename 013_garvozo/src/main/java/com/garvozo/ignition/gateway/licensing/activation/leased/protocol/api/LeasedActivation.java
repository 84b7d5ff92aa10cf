/*
 * Defines a leased-activation exchange as opaque request bytes in and response bytes out for three
 * calls: obtaining a nonce, activating and terminating a session. It adds a connectivity probe and
 * two hooks, run after activation and termination, that do nothing unless an implementation
 * overrides them.
 */
package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api;

import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationResponse;

import java.io.IOException;

public interface LeasedActivation {

    byte[] createNonce(byte[] request) throws LeasedActivationException;

    byte[] activate(byte[] request) throws LeasedActivationException;

    byte[] terminateSession(byte[] request) throws LeasedActivationException;
    
    /**
     * Implementations that cannot probe a license server keep this version, which always throws
     * UnsupportedOperationException.
     */
    default String testLicenseServerConnectivity() throws IOException {
        throw new UnsupportedOperationException();
    }

    default void onAfterActivation(LeasedActivationStrategy.LicenseLeaseState newState) {
        // Intentionally blank
    }

    default void onAfterTermination(String licenseKey, SessionTerminationResponse.Wrapper wrapper) {
        // Intentionally blank
    }

}
