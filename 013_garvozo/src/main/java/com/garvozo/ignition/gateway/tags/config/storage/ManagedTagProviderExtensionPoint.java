/*
 * Registers the managed tag provider type, identified as MANAGED, whose settings are a
 * ManagedTagProviderSettings record with a zero-count default and whose web form is a React
 * component. Providers of this type can't be created through the extension point: canCreate
 * returns false and createNewProvider throws. So the extension point describes and validates
 * settings but never builds a provider. Validation only checks that settings are present.
 */
package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.api.TagProviderExtensionPoint;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.ignition.gateway.tags.model.GatewayTagProvider;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class ManagedTagProviderExtensionPoint extends TagProviderExtensionPoint<ManagedTagProviderSettings> {

    public static final String TYPE_ID = "MANAGED";
    /**
     * Resource type that pairs the fixed "ignition" namespace with TYPE_ID.
     */
    public static final ResourceType TYPE = new ResourceType("ignition", TYPE_ID);

    public ManagedTagProviderExtensionPoint() {
        super(TYPE_ID);
    }

    @Override
    public Optional<Class<ManagedTagProviderSettings>> settingsType() {
        return Optional.of(ManagedTagProviderSettings.class);
    }

    @Override
    public Optional<ManagedTagProviderSettings> defaultSettings() {
        return Optional.of(ManagedTagProviderSettings.Default);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The same form is returned for every component type, and the null second argument is
        // passed as is.
        return Optional.of(new ReactComponentInfo("ManagedProviderForm", null));
    }

    @Override
    protected void validate(@Nullable ManagedTagProviderSettings settings, ValidationErrors.Builder errors) {
        // Null settings add this message to the error builder instead of throwing.
        errors.check(settings != null, "Managed Tag Provider Settings required");
    }

    @Override
    public GatewayTagProvider createNewProvider(
        GatewayContext gatewayContext,
        DecodedResource<ExtensionPointConfig<TagProviderProfileConfig, ?>> decodedResource
    ) {
        // Always throws, so callers must check canCreate, which returns false, before calling
        // this.
        throw new IllegalStateException("ManagedTagProviderExtensionPoint does not support creating new providers");
    }

    @Override
    public boolean canCreate() {
        return false;
    }

    @Override
    public boolean allowDisableOnRestore() {
        return false;
    }
}
