package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;

import java.util.Objects;

/**
 * A {@link IdentityProviderSettingsUpgrader} implementation that upgrades serialized settings using {@link Gson}.
 */
public record GsonIdentityProviderSettingsUpgrader<S>(
    Gson gson,
    Class<S> settingsType
) implements IdentityProviderSettingsUpgrader<S> {

    /**
     * Constructor.
     * @param gson the {@link Gson} configuration responsible for de-serialization
     * @param settingsType the type to which the serialized configuration will be upgraded
     */
    public GsonIdentityProviderSettingsUpgrader(Gson gson, Class<S> settingsType) {
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");
        this.settingsType = Objects.requireNonNull(settingsType, "settingsType cannot be null");
    }

    @Override
    public S upgrade(JsonElement jsonElement) throws IdentityProviderSettingsUpgraderException {
        try {
            // Any Gson failure, including malformed JSON or a type mismatch, is reported as an
            // upgrader exception with the cause attached.
            return gson.fromJson(jsonElement, settingsType);
        }
        catch (Exception e) {
            throw new IdentityProviderSettingsUpgraderException("Unable to GSON-deserialize settings", e);
        }
    }
}
