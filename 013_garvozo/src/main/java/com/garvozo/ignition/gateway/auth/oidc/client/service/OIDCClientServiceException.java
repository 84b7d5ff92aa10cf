/*
 * Checked exception for OIDC client service failures, with an optional underlying cause kept.
 */
package com.garvozo.ignition.gateway.auth.oidc.client.service;

public class OIDCClientServiceException extends Exception {

    public OIDCClientServiceException(String msg) {
        super(msg);
    }

    public OIDCClientServiceException(String msg, Throwable e) {
        super(msg, e);
    }

}
