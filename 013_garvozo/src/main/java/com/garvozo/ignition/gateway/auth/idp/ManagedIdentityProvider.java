/*
 * An IdentityProvider that also exposes a decoded resource holding its ExtensionPointConfig of
 * IdentityProviderConfig.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

public interface ManagedIdentityProvider extends IdentityProvider {

    DecodedResource<ExtensionPointConfig<IdentityProviderConfig, ?>> resource();

}
