/*
 * Defines one pluggable configuration type: its identity and localized text, how its settings of
 * type S convert to and from JSON, and optional defaults, validator, upgrader, UI components, menu
 * actions and reference properties. Only the abstract methods must be implemented; the other hooks
 * default to empty or true. The settings class is derived from defaultSettings, so settings
 * casting and the schema stay off unless a default instance is returned.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

public interface ExtensionPoint<S> extends Comparable<ExtensionPoint<S>> {
    /**
     * JSON member names the resource codec uses for the settings and profile objects, and the
     * prefixes it puts on field error names.
     */
    String SETTINGS_KEY = "settings";
    String PROFILE_KEY = "profile";

    ResourceType resourceType();

    String typeId();

    String name(Locale locale);

    String description(Locale locale);

    default Optional<? extends ExtensionPointProfileConfig> defaultProfile() {
        return Optional.empty();
    }

    default Optional<Class<S>> settingsType() {
        // Uses the runtime class of the default instance; an empty default makes this empty.
        return defaultSettings()
            .map(s -> (Class<S>) s.getClass());
    }

    default Optional<S> defaultSettings() {
        return Optional.empty();
    }

    default boolean canCreate() {
        return true;
    }

    default Optional<WebUiComponent> getWebUiComponent(ComponentType type) {
        return Optional.empty();
    }

    default List<MenuAction> getMenuActions() {
        return Collections.emptyList();
    }

    /**
     * Retrieve the settings from the extension point configuration.
     * The settings must be of the type associated with this extension point.
     *
     * @param config the extension point configuration.
     * @return settings of the associate type, if the settings are present in the config.
     */
    default Optional<S> getSettings(ExtensionPointConfig<?, ?> config) {
        // Class.cast throws ClassCastException when the config holds settings of another class;
        // empty settings or no known settings class both give empty.
        return settingsType()
            .flatMap(t -> config.settings().map(t::cast));
    }

    default Optional<JsonObject> settingsSchema() {
        return settingsType()
            .map(SchemaUtil::fromType);
    }

    S decode(JsonElement json) throws DecodingException;

    JsonElement encode(S settings);

    default Optional<ResourceValidator<S>> getSettingsValidator() {
        return Optional.empty();
    }

    default Optional<JsonSettingsUpgrader> getSettingsUpgrader() {
        return Optional.empty();
    }

    @Override
    default int compareTo(@NonNull ExtensionPoint<S> o) {
        // Ordering uses only the type id; the immutable collection sorts its points by it.
        return typeId().compareTo(o.typeId());
    }

    default boolean allowDisableOnRestore() {
        return true;
    }

    default Collection<ReferenceProperty<S>> getReferenceProperties() {
        return Collections.emptyList();
    }

    enum ComponentType {
        ADD_FORM,

        EDIT_FORM,
    }
}
