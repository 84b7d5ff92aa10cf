/*
 * Upgrade context bound to one request. Gateway services are read through the request's gateway
 * context on each call rather than being cached. The type lookup walks from the identity provider
 * resource type meta to its extension point collection and keeps the entry only if it implements
 * IdentityProviderType. Both components must be non-null.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

record IdentityProviderUpgradeRequestContext(RequestContext requestContext, Logger logger)
    implements IdentityProviderUpgradeContext {

  IdentityProviderUpgradeRequestContext {
    requestContext = Objects.requireNonNull(requestContext, "requestContext cannot be null");
    logger = Objects.requireNonNull(logger, "logger cannot be null");
  }

  private GatewayContext getGatewayContext() {
    return requestContext.getGatewayContext();
  }

  @Override
  public SystemEncryptionService getSystemEncryptionService() {
    return getGatewayContext().getSystemEncryptionService();
  }

  @Override
  public ConfigurationManager getConfigurationManager() {
    return getGatewayContext().getConfigurationManager();
  }

  @Override
  public Optional<IdentityProviderType<?>> getIdentityProviderType(String typeId) {
    // If any step is absent, such as no registered meta, no extension point collection or an
    // unknown id, the result is empty, and IdentityProviderUpgrader then reports the type as
    // unsupported. A registered entry of another interface is likewise filtered out.
    IdentityProviderType<?> identityProviderType =
        getConfigurationManager()
            .getResourceTypeMetaRegistry()
            .find(IdentityProviderConfig.RESOURCE_TYPE)
            .flatMap(ResourceTypeMeta::getExtensionPointCollection)
            .flatMap(extensionPointCollection -> extensionPointCollection.getType(typeId))
            .filter(IdentityProviderType.class::isInstance)
            .map(IdentityProviderType.class::cast)
            .orElse(null);
    return Optional.ofNullable(identityProviderType);
  }

  @Override
  public Optional<String> getUserSourceName(long userSourceId) {
    return Optional.empty();
  }
}
