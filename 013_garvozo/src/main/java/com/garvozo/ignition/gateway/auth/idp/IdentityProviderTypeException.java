/*
 * Checked failure of identity provider type operations such as creating a provider or parsing
 * request state or metadata.
 */
package com.garvozo.ignition.gateway.auth.idp;

public class IdentityProviderTypeException extends Exception {

  public IdentityProviderTypeException(String message) {
    super(message);
  }

  public IdentityProviderTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
