/*
 * Registers tag history providers as a secured entity for remote service access, using
 * RemoteServiceSecurityConfig built by RemoteSecurityConfigFactory. The nested factory supplies
 * the list of service providers that the security settings describe.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.gateway.gan.security.AbstractServiceDescriptorFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteSecurityConfigFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

@SecuredEntity(
    id = "TagHistoryProvider",
    nameKey = "gan.security.services.histprovider.name",
    configPropDescriptionFactory = TagHistorySecurityMarker.HistoryProviderDescriptorFactory.class,
    configFactory = RemoteSecurityConfigFactory.class
)
public interface TagHistorySecurityMarker extends SecuredEntityImplementation<RemoteServiceSecurityConfig, Void> {
    /**
     * Draws the provider names from the gateway context's history manager, keeping only stores of
     * the SQLTAG history flavor.
     */
    final class HistoryProviderDescriptorFactory extends AbstractServiceDescriptorFactory {
        @Override
        public List<String> getServiceProviders(GatewayContext context) {
            return context.getHistoryManager().getStores(HistoryFlavor.SQLTAG);
        }
    }
}
