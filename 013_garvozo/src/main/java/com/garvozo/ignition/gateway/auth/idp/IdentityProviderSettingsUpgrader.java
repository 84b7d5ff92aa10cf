/*
 * Turns one type's legacy JSON settings into typed settings S; the upgrader calls it for the
 * primary and the backup settings.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.gson.JsonElement;

public interface IdentityProviderSettingsUpgrader<S> {

  S upgrade(JsonElement container) throws IdentityProviderSettingsUpgraderException;
}
