/*
 * Defines the email alarm notification profile type for the gateway. The constructor passes the
 * type id, the bundle keys for its name and description, and the config class to the base
 * extension point. It then registers the config class's resource bundle and declares reference
 * properties for the audit profile and for the SMTP and POP3 passwords. The gateway then calls
 * createNewProfile to build a live profile, getWebUiComponent to describe the edit form, and
 * validate to collect field errors before a config is accepted.
 */
package com.garvozo.ignition.alarming.notification.email;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.audit.AuditProfileType;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationUtils;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class EmailNotificationProfileExtensionPoint
    extends AlarmNotificationProfileExtensionPoint<EmailNotificationProfileConfig> {


    /**
     * Used both as the extension point id in the constructor and as the type in the web UI form,
     * so the two always match.
     */
    public static final String TYPE_ID = "EmailNotificationProfileType";

    public EmailNotificationProfileExtensionPoint() {
        super(
            TYPE_ID,
            "EmailNotification.EmailNotificationProfileType.Name",
            "EmailNotification.EmailNotificationProfileType.Description",
            EmailNotificationProfileConfig.class
        );

        // Register the resource bundle for the config class
        BundleUtil.get().addBundle(EmailNotificationProfileConfig.class);

        // The audit profile is a name that must match an audit profile resource exactly, since
        // matching is case-sensitive; the onUpdate callback writes a changed reference back
        // through setAuditProfile.
        addReferenceProperty(
            "auditProfile",
            b -> b
                .value(EmailNotificationProfileConfig::getAuditProfile)
                .caseSensitive(true)
                .targetType(AuditProfileType.RESOURCE_TYPE)
                .onUpdate(EmailNotificationProfileConfig::setAuditProfile)
        );

        // The path "settings.password" names the nested field that the getter reads. Updates go
        // through setPassword on the top-level config rather than on the settings object.
        addReferenceProperty(
            "settings.password",
            SecretReferenceProperty.<EmailNotificationProfileConfig>builder()
                .setGetSecretConfigFunction(cfg -> cfg.getSettings().getPassword())
                .setUpdateSecretConfigFunction(EmailNotificationProfileConfig::setPassword)
                .build());

        // Same pattern as the SMTP password, but for the POP3 password under "twoWayPop3", written
        // back through setPop3Password.
        addReferenceProperty(
            "twoWayPop3.pop3Password",
            SecretReferenceProperty.<EmailNotificationProfileConfig>builder()
                .setGetSecretConfigFunction(cfg -> cfg.getTwoWayPop3().getPop3Password())
                .setUpdateSecretConfigFunction(EmailNotificationProfileConfig::setPop3Password)
                .build());
    }

    @Override
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> config,
        EmailNotificationProfileConfig settings
    ) {
        // The profile gets both the decoded resource, which wraps the base config, and the typed
        // email settings, so it can read shared and email-specific fields.
        return new EmailNotificationProfile(context, config, settings);
    }

    /**
     * Ignores the component type and always returns a form. The form is built from the JSON
     * schemas of the base profile config and the email config, with the single tag "ADVANCED".
     */
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        return Optional.of(new ExtensionPointResourceForm(
            AlarmNotificationProfileConfig.RESOURCE_TYPE,
            "Alarm Notification Profile",
            TYPE_ID,
            SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
            SchemaUtil.fromType(EmailNotificationProfileConfig.class),
            Set.of("ADVANCED")
        ));
    }

    @Override
    protected void validate(@Nullable EmailNotificationProfileConfig config, ValidationErrors.Builder errors) {
        // A null config gives one message and stops, because every later step would dereference
        // it.
        if (config == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        var settings = config.getSettings();
        // Each section is null-checked separately, and its field checks run only when it is
        // present. A missing twoWay section still lets the settings and POP3 errors be reported in
        // the same pass.
        errors.requireNotNull("settings", settings);
        if (settings != null) {
            ValidationUtils.checkValidPort(errors, "settings.port", settings.getPort());
            // The hostname may be null; it is only checked when set.
            ValidationUtils.checkValidUrlOrNull(errors, "settings.hostname", settings.getHostname());
        }

        var twoWay = config.getTwoWay();
        errors.requireNotNull("twoWay", twoWay);
        if (twoWay != null) {
            ValidationUtils.checkValidUrlOrNull(errors, "twoWay.gatewayAddress", twoWay.getGatewayAddress());
        }

        var twoWayPop3 = config.getTwoWayPop3();
        errors.requireNotNull("twoWayPop3", twoWayPop3);
        if (twoWayPop3 != null) {
            ValidationUtils.checkValidPort(errors, "twoWayPop3.pop3Port", twoWayPop3.getPop3Port());
            ValidationUtils.checkValidUrlOrNull(errors, "twoWayPop3.pop3Hostname", twoWayPop3.getPop3Hostname());
        }

        var advanced = config.getAdvanced();
        // The advanced section is only required to exist; none of its fields are checked here.
        errors.requireNotNull("advanced", advanced);
    }
}
