/*
 * Base class for a kind of audit profile. It builds a working AuditProfile from a profile config
 * plus optional settings of type S. Every path that creates or modifies a profile ends in the
 * abstract createProfile unless a subclass overrides modifyProfile.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

public abstract class AuditProfileType<S> extends AbstractExtensionPoint<S> {

    public static final String RESOURCE_TYPE_ID = "audit-profile";

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "audit-profile");

    /**
     * Builds the display and description keys from the type id. For example, a type id of "x"
     * gives "AuditProfileTypes.x.Display" and "AuditProfileTypes.x.Description".
     */
    protected AuditProfileType(String typeId) {
        super(typeId,"AuditProfileTypes." + typeId + ".Display", "AuditProfileTypes." + typeId + ".Description");
    }

    protected AuditProfileType(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    @Override
    public ResourceType resourceType() {
        return RESOURCE_TYPE;
    }

    abstract public AuditProfile createProfile(GatewayContext gatewayContext, String tag, AuditProfileConfig auditProfileConfig, Optional<S> settings) throws Exception;

    /**
     * The default ignores the old name and old config, so a change is handled the same way as
     * creating a new profile.
     */
    public AuditProfile modifyProfile(
        GatewayContext gatewayContext,
        String newName,
        ExtensionPointConfig<AuditProfileConfig, S> newExtensionPointConfig,
        String oldName,
        ExtensionPointConfig<AuditProfileConfig, S> oldExtensionPointConfig) throws Exception {

        // By default, just create a new profile from the new config
        return createProfile(gatewayContext, newName, newExtensionPointConfig.profile(), getSettings(newExtensionPointConfig));
    }

    /**
     * Uses the resource name as the profile's name.
     */
    public AuditProfile createProfile(GatewayContext gatewayContext,
        DecodedResource<ExtensionPointConfig<AuditProfileConfig, ?>> decodedResource) throws Exception
    {
        return createProfile(gatewayContext, decodedResource.name(), decodedResource.config().profile(), getSettings(decodedResource.config()));
    }

    /**
     * The casts are unchecked. The caller must pass configs whose settings belong to this type,
     * because a mismatch does not show up here.
     */
    public AuditProfile modifyAndCreateProfile(
        GatewayContext gatewayContext,
        String newName,
        ExtensionPointConfig<AuditProfileConfig, ?> newExtensionPointConfig,
        String oldName,
        ExtensionPointConfig<AuditProfileConfig, ?> oldExtensionPointConfig) throws Exception {

        return modifyProfile(
            gatewayContext,
            newName,
            (ExtensionPointConfig<AuditProfileConfig, S>) newExtensionPointConfig,
            oldName,
            (ExtensionPointConfig<AuditProfileConfig, S>) oldExtensionPointConfig);
    }
}
