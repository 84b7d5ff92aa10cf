/*
 * Result of an upgrade: the primary config and an optional backup, each pairing the new profile
 * with settings of type S.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Optional;

public interface IdentityProviderUpgradeResult<S> {

  ExtensionPointConfig<IdentityProviderConfig, S> getConfig();

  Optional<ExtensionPointConfig<IdentityProviderConfig, S>> getBackupConfig();
}
