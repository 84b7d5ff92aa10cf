package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonElement;

/**
 * Modifies the raw JSON of a configuration object from a previous version so that it matches the current version.
 */
public interface JsonSettingsUpgrader {
    /**
     * Accepts an in-memory JSON object representing a previous version's configuration and converts it to the current
     * config version.
     *
     * @param json The JSON object or JSON array representing the previous config version.
     * @return The current JSON representation of the config object.
     */
    JsonElement upgrade(JsonElement json);

}
