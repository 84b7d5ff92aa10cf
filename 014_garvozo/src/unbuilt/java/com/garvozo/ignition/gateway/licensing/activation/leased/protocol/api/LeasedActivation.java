package com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api;

/**
 * A server-side API for handling leased activation requests.
 */
public interface LeasedActivation {

    /**
     * Create a new application nonce from an activation nonce request.
     *
     * @param request nonce request bytes
     * @return the response bytes containing a new application nonce.
     */
    byte[] createNonce(byte[] request) throws LeasedActivationException;

    /**
     * Execute an activation request and return the result as a response message.
     *
     * @param request activation request bytes
     * @return the response bytes.
     */
    byte[] activate(byte[] request) throws LeasedActivationException;

}
