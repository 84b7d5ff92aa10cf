/*
 * Exposes the legacy adapter config being upgraded for one type, together with its parent upgrade
 * context; the web auth strategy accessor reads from that adapter config.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;

public interface IdentityProviderTypeUpgradeContext {

  IdentityProviderUpgradeContext getParentContext();

  IdpAdapterConfig getIdpAdapterConfig();

  default WebAuthStrategyConfig getWebAuthStrategyConfig() {
    return getIdpAdapterConfig().getWebAuthStrategyConfig();
  }

  JsonElement getWebAuthStrategyConfigJsonElement();
}
