/*
 * Marks the remote tag history provider service as a secured entity with its own id and name key.
 * Its nested factory supplies the provider names that security settings can be configured for.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.gateway.gan.security.AbstractServiceDescriptorFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteSecurityConfigFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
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
     * Builds the list of configurable providers from the tag history providers currently
     * registered in the gateway.
     */
    final class HistoryProviderDescriptorFactory extends AbstractServiceDescriptorFactory {

        @Override
        public List<String> getServiceProviders(GatewayContext context) {
            // Names are lowercased, so providers whose names differ only in case produce duplicate
            // entries.
            return context.getTagHistoryManager().getTagHistoryProviders().stream()
                .map(String::toLowerCase)
                .toList();
        }
    }
}
