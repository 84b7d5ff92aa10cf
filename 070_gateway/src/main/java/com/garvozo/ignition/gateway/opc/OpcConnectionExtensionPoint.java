/*
 * Base class for a pluggable kind of OPC connection, registered under the shared opc-connection
 * resource type. The final create method splits a stored config into the common profile and
 * optional type-specific settings of type S. It then hands both to the subclass's abstract create.
 * A subtype with no settings of its own passes a null settings class, and then always receives
 * null settings.
 */
package com.garvozo.ignition.gateway.opc;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public abstract class OpcConnectionExtensionPoint<S> extends AbstractExtensionPoint<S> {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "opc-connection");

    /**
     * May be null; settingsType wraps it in an Optional so callers never see the null.
     */
    private final Class<S> settingsType;

    protected OpcConnectionExtensionPoint(String type, String i18nName, String i18nDesc, @Nullable Class<S> settingsType) {
        super(type, i18nName, i18nDesc);
        this.settingsType = settingsType;
    }

    @Override
    public Optional<Class<S>> settingsType() {
        return Optional.ofNullable(settingsType);
    }

    @Override
    public final ResourceType resourceType() {
        return RESOURCE_TYPE;
    }

    public final OpcConnection create(
        GatewayContext gatewayContext,
        OpcSubscriptionModel subscriptionModel,
        String connectionName,
        ExtensionPointConfig<OpcConnectionConfig, ?> config
    ) {
        var profileConfig = config.profile();
        var extensionConfig = config.settings().orElse(null);
        var settingsClazz = settingsType().orElse(null);

        // Settings are cast to S only when both the stored settings and the settings class are
        // present; otherwise null is passed even if settings were stored. The cast throws
        // ClassCastException if the stored object is not an S.
        return (extensionConfig != null && settingsClazz != null)
            ? create(gatewayContext, subscriptionModel, connectionName, profileConfig, settingsClazz.cast(extensionConfig))
            : create(gatewayContext, subscriptionModel, connectionName, profileConfig, null);
    }

    /**
     * Subclasses build the actual connection here; extensionConfig is null whenever the type
     * declares no settings class or none were stored.
     */
    public abstract OpcConnection create(
        GatewayContext context,
        OpcSubscriptionModel subscriptionModel,
        String connectionName,
        OpcConnectionConfig profileConfig,
        @Nullable
        S extensionConfig
    );

    /**
     * Returns empty unless a subtype overrides it; the tag-group variant below behaves the same
     * way.
     */
    public Optional<Collection<Property<?>>> getTagExtensionProperties() {
        return Optional.empty();
    }

    public Optional<Collection<Property<?>>> getTagGroupExtensionProperties() {
        return Optional.empty();
    }
}
