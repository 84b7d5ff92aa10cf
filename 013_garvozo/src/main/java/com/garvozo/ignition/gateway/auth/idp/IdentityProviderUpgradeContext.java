/*
 * Services an upgrade can draw on: a logger, configuration and encryption services, lookup of a
 * type by id, and user source names. IdentityProviderUpgrader resolves types through it and hands
 * it to each type's settings upgrader.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.util.Optional;

import org.slf4j.Logger;

/** Identity Provider upgrade context. */
public interface IdentityProviderUpgradeContext {

  Logger logger();

  ConfigurationManager getConfigurationManager();

  SystemEncryptionService getSystemEncryptionService();

  Optional<IdentityProviderType<?>> getIdentityProviderType(String typeId);

  Optional<String> getUserSourceName(long userSourceId);
}
