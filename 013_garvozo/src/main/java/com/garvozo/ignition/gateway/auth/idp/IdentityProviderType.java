/*
 * Extension point contract for one kind of identity provider, parameterized by its settings type
 * S, whose resource type defaults to the identity provider type. Implementations build providers,
 * read state from HTTP requests, parse metadata into S and supply the settings upgrader used in
 * migration.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.config.ExtensionPoint;

import java.io.Reader;

/**
 * Identity Provider Types implement this interface in order to define the behavior of an Identity
 * Provider.
 */
public interface IdentityProviderType<S> extends ExtensionPoint<S> {

  @Override
  default ResourceType resourceType() {
    return IdentityProviderConfig.RESOURCE_TYPE;
  }

  IdentityProvider create(IdentityProviderContext context) throws IdentityProviderTypeException;

  String parseState(HttpRequest request) throws IdentityProviderTypeException;

  S parseMetadata(Reader reader) throws IdentityProviderTypeException;

  /**
   * Any exception thrown here is wrapped by IdentityProviderUpgrader as an upgrade failure that
   * names the type id.
   */
  IdentityProviderSettingsUpgrader<S> createSettingsUpgrader(
      IdentityProviderUpgradeContext upgradeContext);
}
