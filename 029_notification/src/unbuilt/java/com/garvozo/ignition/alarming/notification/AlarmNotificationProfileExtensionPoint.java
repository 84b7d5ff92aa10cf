/*
 * Base class for alarm notification profile types that builds an AlarmNotificationProfile from a
 * decoded configuration resource. The two-argument createNewProfile pulls typed settings out of
 * the resource through the inherited getSettings and passes them to the subclass's three-argument
 * overload. Subclasses give their settings class, or null, which settingsType wraps in an
 * Optional.
 */
package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * @param <SettingsType> the type of configuration settings for profiles
 */
public abstract class AlarmNotificationProfileExtensionPoint<SettingsType> extends AbstractExtensionPoint<SettingsType> {

    /**
     * Null when the profile type declares no settings class, so readers go through settingsType to
     * get an Optional.
     */
    @Nullable private final Class<SettingsType> settingsType;

    protected AlarmNotificationProfileExtensionPoint(String typeId,
                                                     String displayNameKey,
                                                     String descriptionKey,
                                                     @Nullable Class<SettingsType> settingsType) {
        super(typeId, displayNameKey, descriptionKey);
        this.settingsType = settingsType;
    }

    public Optional<Class<SettingsType>> settingsType() {
        return Optional.ofNullable(settingsType);
    }

    @SuppressWarnings("unchecked")
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource) throws Exception {
        // The raw cast lets the typed resource config reach the inherited getSettings; if it
        // yields no settings, an IllegalArgumentException is thrown and the abstract overload is
        // never called.
        return createNewProfile(
            context,
            resource,
            getSettings((ExtensionPointConfig) resource.config())
                .orElseThrow(() -> new IllegalArgumentException("Settings must not be null"))
        );
    }

    /**
     * Implemented by each profile type; when reached through the overload above, settings is
     * already extracted and non-null.
     */
    public abstract AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        SettingsType settings) throws Exception;

    /**
     * Every extension point of this kind reports the same shared resource type.
     */
    public ResourceType resourceType() {
        return AlarmNotificationProfileConfig.RESOURCE_TYPE;
    }
}
