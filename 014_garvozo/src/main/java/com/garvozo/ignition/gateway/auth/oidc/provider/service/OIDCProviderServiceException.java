/*
 * Checked exception that getToken and parseIdToken throw when an authorization code can't be
 * exchanged for tokens or an ID token fails validation, with a message and sometimes the
 * underlying cause.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.service;

public class OIDCProviderServiceException extends Exception {

	public OIDCProviderServiceException() {
	}

	public OIDCProviderServiceException(String message) {
		super(message);
	}

	public OIDCProviderServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public OIDCProviderServiceException(Throwable cause) {
		super(cause);
	}

	/**
	 * Lets subclasses turn off suppressed-exception recording or stack-trace capture, as
	 * Exception's matching constructor does.
	 */
	protected OIDCProviderServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
