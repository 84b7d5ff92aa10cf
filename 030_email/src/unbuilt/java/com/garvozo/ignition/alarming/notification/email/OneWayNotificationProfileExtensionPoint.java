/*
 * Defines the one-way email alarm notification profile type and turns its stored config into
 * running profiles. The constructor passes the type id, the localization keys for name and
 * description, and the config class to the superclass. It also declares settings.emailProfile as a
 * reference to an email profile resource. Either createNewProfile overload yields a new
 * OneWayNotificationProfile, and the resource overload only supplies the resource name. validate
 * checks that each config section is present and that any non-empty from address is well formed.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.mail.EmailProfileConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import javax.annotation.Nullable;

public class OneWayNotificationProfileExtensionPoint extends AlarmNotificationProfileExtensionPoint<OneWayNotificationProfileConfig> {
    public static final String TYPE_ID = "OneWayNotificationProfileType";

    public OneWayNotificationProfileExtensionPoint() {
        super(
            TYPE_ID,
            "EmailNotification.OneWayNotificationProfileType.Name",
            "EmailNotification.OneWayNotificationProfileType.Description",
            OneWayNotificationProfileConfig.class
        );

        // Adds a resource bundle keyed by the config class, which is where the localization keys
        // passed to the superclass are expected to be found.
        BundleUtil.get().addBundle(OneWayNotificationProfileConfig.class);

        // Declares the email profile name as a case-sensitive reference to an EmailProfileConfig
        // resource. The value lambda reads the current name, and the onUpdate setter writes a new
        // one back into the config.
        addReferenceProperty(
            "settings.emailProfile",
            builder -> builder
                .value(config -> config.getSettings().getEmailProfile())
                .caseSensitive(true)
                .targetType(EmailProfileConfig.RESOURCE_TYPE)
                .onUpdate(OneWayNotificationProfileConfig::setEmailProfile));
    }

    @Override
    public AlarmNotificationProfile createNewProfile(
            GatewayContext context,
            DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
            OneWayNotificationProfileConfig settings
    ) throws Exception {
        // Uses the resource's name as the profile name, so this path and the direct overload build
        // identical profiles.
        return createNewProfile(context, resource.name(), settings);
    }

    public AlarmNotificationProfile createNewProfile(
            GatewayContext context, 
            String name, 
            OneWayNotificationProfileConfig settings
    ) throws Exception {
        return new OneWayNotificationProfile(context, name, settings);
    }

    public Optional<OneWayNotificationProfileConfig> defaultSettings() {
        // Always present, and every call returns the same shared DEFAULT_SETTINGS instance.
        return Optional.of(OneWayNotificationProfileConfig.DEFAULT_SETTINGS);
    }

    /**
     * The component type is ignored, so every type gets the same form. Its schema is built from
     * both the common profile config class and this type's own config class.
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
            AlarmNotificationProfileConfig.RESOURCE_TYPE,
            "Alarm Notification Profile",
            TYPE_ID,
            SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
            SchemaUtil.fromType(OneWayNotificationProfileConfig.class)
        ));
    }

    @Override
    protected void validate(@Nullable OneWayNotificationProfileConfig config, ValidationErrors.Builder errors) {
        // Returns early because every later check dereferences config.
        if (config == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }
        // Each missing section is reported under its own key, so one call can report several
        // problems.
        errors.requireNotNull("settings", config.getSettings());
        errors.requireNotNull("criteria", config.getCriteria());

        OneWayNotificationProfileConfig.Advanced advanced = config.getAdvanced();
        errors.requireNotNull("advanced", advanced);
        // An absent or empty from address is accepted as is, and only a non-empty value is checked
        // as an email address. The null test on advanced is repeated here because the missing case
        // was only reported above.
        if (advanced != null && advanced.getFromAddress() != null && !advanced.getFromAddress().isEmpty()) {
            ValidationUtils.checkValidEmailAddressOrNull(
                errors, "advanced.fromAddress", advanced.getFromAddress());
        }
    }
}
