/*
 * Declares the secured entity for audit profile providers. The annotation links this marker type
 * to RemoteSecurityConfigFactory for its security config and to the nested
 * ProfileDescriptorFactory for describing its config properties.
 */
package com.garvozo.ignition.gateway.audit.remote;

import com.garvozo.ignition.gateway.gan.security.AbstractServiceDescriptorFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteSecurityConfigFactory;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.gan.security.SecuredEntity;
import com.garvozo.ignition.gateway.gan.security.SecuredEntityImplementation;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.List;

@SecuredEntity(
    id = "AuditProfileProvider",
    nameKey = "gan.security.services.auditprofile.name",
    configPropDescriptionFactory
    = AuditProfileSecurityMarker.ProfileDescriptorFactory.class,
    configFactory = RemoteSecurityConfigFactory.class
)
public interface AuditProfileSecurityMarker
    extends SecuredEntityImplementation<RemoteServiceSecurityConfig, Void> {

    /**
     * Supplies the service provider names that config property descriptions are built from.
     */
    final class ProfileDescriptorFactory extends AbstractServiceDescriptorFactory {

        @Override
        public List<String> getServiceProviders(GatewayContext context) {
            // Provider names are the audit profiles the gateway's audit manager lists when this is
            // called, so the list tracks profiles as they are added or removed.
            return context.getAuditManager().getAvailableAuditProfiles();
        }
    }
}
