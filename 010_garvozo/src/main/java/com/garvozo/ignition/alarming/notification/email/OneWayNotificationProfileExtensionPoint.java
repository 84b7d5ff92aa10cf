/*
 * Registers the one-way email notification profile type with the gateway. It supplies the type id,
 * bundle keys and defaults, builds OneWayNotificationProfile instances from stored resources, and
 * provides the web form schema, a JSON settings upgrader and validation. It also declares a
 * reference from settings.emailProfile to email profile resources, so that renaming the referenced
 * profile rewrites this config. Creation is disabled on the Edge platform edition.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.JsonSettingsUpgrader;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class OneWayNotificationProfileExtensionPoint extends AlarmNotificationProfileExtensionPoint<OneWayNotificationProfileConfig> {

    public static final String TYPE_ID = "OneWayNotificationProfileType";

    private static final Gson GSON = new Gson();

    /**
     * Evaluated once per instance, when the extension point is constructed.
     */
    private final boolean canCreate = !PlatformEdition.isEdge();

    public OneWayNotificationProfileExtensionPoint() {
        super(
            TYPE_ID,
            "EmailNotification.OneWayNotificationProfileType.Name",
            "EmailNotification.OneWayNotificationProfileType.Description",
            OneWayNotificationProfileConfig.class
        );

        BundleUtil.get().addBundle(OneWayNotificationProfileConfig.class);

        // The reference is matched case-sensitively against email profile resources, and a rename
        // is written back through setEmailProfile.
        addReferenceProperty(
            "settings.emailProfile",
            builder -> {
                builder
                    .value(config -> config.getSettings().getEmailProfile())
                    .caseSensitive(true)
                    .targetType(EmailProfileConfig.RESOURCE_TYPE)
                    .onUpdate(OneWayNotificationProfileConfig::setEmailProfile);
            });

    }

    /**
     * The resource's name becomes the profile name, which also tags the profile's log lines.
     */
    @Override
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        OneWayNotificationProfileConfig settings
    ) throws Exception {
        return createNewProfile(context, resource.name(), settings);
    }

    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        String name,
        OneWayNotificationProfileConfig settings
    ) throws Exception {
        return new OneWayNotificationProfile(context, name, settings);
    }


    @Override
    public Optional<OneWayNotificationProfileConfig> defaultSettings() {
        return Optional.of(OneWayNotificationProfileConfig.DEFAULT_SETTINGS);
    }

    @Override
    public boolean canCreate() {
        return canCreate;
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The form combines the generic notification-profile schema with this type's settings
        // schema.
        return Optional.of(new ExtensionPointResourceForm(
            AlarmNotificationProfileConfig.RESOURCE_TYPE,
            "Alarm Notification Profile",
            TYPE_ID,
            SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
            SchemaUtil.fromType(OneWayNotificationProfileConfig.class)
        ));
    }

    @Override
    public Optional<JsonSettingsUpgrader> getSettingsUpgrader() {
        return Optional.of(OneWayNotificationProfileExtensionPoint::upgradeSettings);
    }

    /**
     * Input that is not a JSON object is returned unchanged, and an object that already has
     * "consolidation" is returned as it is. Otherwise the object is changed in place and the same
     * instance is returned.
     */
    static JsonElement upgradeSettings(JsonElement settings) {
        if (!settings.isJsonObject()) {
            return settings;
        }

        JsonObject obj = settings.getAsJsonObject();
        if (obj.has("consolidation")) {
            return obj;
        }

        // Older settings lack the consolidation field; add the default consolidation settings explicitly.
        obj.add("consolidation", GSON.toJsonTree(OneWayNotificationProfileConfig.DEFAULT_SETTINGS.getConsolidation()));

        return obj;
    }

    @Override
    protected void validate(@Nullable OneWayNotificationProfileConfig config, ValidationErrors.Builder errors) {
        if (config == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        errors.requireNotNull("settings", config.getSettings());
        errors.requireNotNull("criteria", config.getCriteria());

        OneWayNotificationProfileConfig.Consolidation consolidation = config.getConsolidation();
        errors.requireNotNull("consolidation", consolidation);
        // Zero is accepted for both delay and frequency; only negative values are rejected.
        errors.checkField(
            consolidation.getDelaySeconds() >= 0,
            "consolidation.delaySeconds",
            "Delay must be non-negative"
        );
        errors.checkField(
            consolidation.getFrequencySeconds() >= 0,
            "consolidation.frequencySeconds",
            "Frequency must be non-negative"
        );

        OneWayNotificationProfileConfig.Advanced advanced = config.getAdvanced();
        errors.requireNotNull("advanced", advanced);

        // An absent or empty sender is allowed, and session code later falls back to the SMTP
        // user. Only a non-empty value must parse as an email address.
        if (advanced.getFromAddress() != null && !advanced.getFromAddress().isEmpty()) {
            ValidationUtils.checkValidEmailAddressOrNull(errors, "advanced.fromAddress", advanced.getFromAddress());
        }

    }


}
