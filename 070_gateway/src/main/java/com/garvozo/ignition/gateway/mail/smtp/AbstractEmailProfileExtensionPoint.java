/*
 * Base for email profile types that decode a stored profile config into an optional settings class
 * before creating a profile. The public createNewProfile extracts settings through the inherited
 * getSettings and throws IllegalArgumentException when the result is empty, so the abstract
 * overload only ever receives present settings. resourceType always reports the email profile
 * resource type.
 */
package com.garvozo.ignition.gateway.mail.smtp;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.mail.EmailProfile;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.mail.EmailProfileType;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public abstract class AbstractEmailProfileExtensionPoint<SettingsT> extends AbstractExtensionPoint<SettingsT> implements EmailProfileType<SettingsT> {
    /**
     * May be null for profile types without settings; settingsType() then returns an empty
     * Optional.
     */
    private final @Nullable Class<SettingsT> settingsType;

    protected AbstractEmailProfileExtensionPoint(String typeId, String nameKey, String descriptionKey, @Nullable Class<SettingsT> settingsType) {
        super(typeId, nameKey, descriptionKey);

        this.settingsType = settingsType;
    }

    @Override
    public ResourceType resourceType() {
        return EmailProfileConfig.RESOURCE_TYPE;
    }

    @Override
    public Optional<Class<SettingsT>> settingsType() {
        return Optional.ofNullable(this.settingsType);
    }

    @Override
    public EmailProfile.Lifecycle createNewProfile(FactoryContext context) throws Exception {
        // The cast is checked at runtime, so a decoded config of another type fails here with
        // ClassCastException.
        Optional<SettingsT> settings = this.getSettings((ExtensionPointConfig) context.getDecodedResource().config());
        if (settings.isEmpty()) {
            throw new IllegalArgumentException("Settings config is null or empty");
        }
        return this.createNewProfile(context, settings.get());
    }

    protected abstract EmailProfile.Lifecycle createNewProfile(FactoryContext context, SettingsT settings) throws Exception;
}
