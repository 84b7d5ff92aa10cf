/*
 * Checked failure of any step in converting a legacy adapter config; the migration strategy logs
 * it and skips that record.
 */
package com.garvozo.ignition.gateway.auth.idp;

public class IdentityProviderUpgraderException extends Exception {

  public IdentityProviderUpgraderException(String message) {
    super(message);
  }

  public IdentityProviderUpgraderException(String message, Throwable cause) {
    super(message, cause);
  }
}
