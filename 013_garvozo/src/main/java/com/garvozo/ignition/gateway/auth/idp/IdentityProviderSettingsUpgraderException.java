/*
 * Checked failure of settings conversion; IdentityProviderUpgrader catches it and rewraps it with
 * a primary or backup message.
 */
package com.garvozo.ignition.gateway.auth.idp;

public class IdentityProviderSettingsUpgraderException extends Exception {

  public IdentityProviderSettingsUpgraderException(String message, Throwable cause) {
    super(message, cause);
  }
}
