/*
 * Checked exception thrown when a SAML login URI cannot be built; only the cause-taking
 * constructor is package-private.
 */
package com.garvozo.ignition.gateway.auth.saml.binding.http.request;

public class SAMLHttpRequestFactoryException extends Exception {
  public SAMLHttpRequestFactoryException(String message) {
    super(message);
  }

  SAMLHttpRequestFactoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
