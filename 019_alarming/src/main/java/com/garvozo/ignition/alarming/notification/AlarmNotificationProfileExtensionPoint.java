package com.garvozo.ignition.alarming.notification;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * An extension point for {@link AlarmNotificationProfile}s.
 *
 * @param <SettingsT> the profile type's settings' class
 * @see AlarmNotificationProfile
 */
public abstract class AlarmNotificationProfileExtensionPoint<SettingsT> extends AbstractExtensionPoint<SettingsT> {

    /**
     * Null when the profile type has no settings class; settingsType() then reports empty.
     */
    private final @Nullable Class<SettingsT> settingsType;

    protected AlarmNotificationProfileExtensionPoint(
            String typeId,
            String nameKey,
            String descriptionKey,
            @Nullable Class<SettingsT> settingsType
    ) {
        super(typeId, nameKey, descriptionKey);
        this.settingsType = settingsType;
    }


    @Override
    public Optional<Class<SettingsT>> settingsType() {
        // Empty rather than null, so callers must check presence before using the settings class.
        return Optional.ofNullable(settingsType);
    }

    /**
     * Creates a new profile, reading its settings from the resource's config.
     *
     * @param context         gateway context
     * @param decodedResource resource backing the rest of the parameters
     * @return fully constructed AlarmNotificationProfile or throws an exception
     * @throws Exception thrown for any errors it encounters when creating a new profile, including an
     *                   IllegalArgumentException if the resource has no settings
     */
    public AlarmNotificationProfile createNewProfile(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> decodedResource
    ) throws Exception {

        // A resource without settings fails here with IllegalArgumentException, so this path never
        // hands null settings to the three-argument overload.
        return createNewProfile(context, decodedResource, getSettings(decodedResource.config())
                .orElseThrow(() -> new IllegalArgumentException("Settings must not be null")));
    }

    /**
     * Creates a new profile from the given resource and its settings.
     *
     * @param context         gateway context
     * @param decodedResource resource backing the rest of the parameters
     * @param settings        the deserialized settings from the decoded resource
     * @return fully constructed AlarmNotificationProfile or throws an exception
     * @throws Exception thrown for any errors it encounters when creating a new profile
     */
    public abstract AlarmNotificationProfile createNewProfile(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> decodedResource,
            SettingsT settings
    ) throws Exception;

    /**
     * Every profile built by this extension point is stored under the notification profile config
     * resource type.
     */
    @Override
    public ResourceType resourceType() {
        return AlarmNotificationProfileConfig.RESOURCE_TYPE;
    }

}
