/*
 * Registers the SMS alarm notification profile type with the gateway configuration system. The
 * constructor ties the type id and the localized name and description keys to the config class,
 * and it declares the audit profile as a reference property. createNewProfile builds the runtime
 * profile from a decoded resource plus its settings, and defaultSettings supplies the starting
 * config. getWebUiComponent describes the edit form built from two schemas. validate checks the
 * addresses and ports before the settings are accepted.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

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
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Defines the SMS profile extension point.
 */
public class SmsNotificationProfileExtensionPoint
        extends AlarmNotificationProfileExtensionPoint<SmsNotificationProfileConfig> {

    /**
     * The same id is passed both to the super constructor and to the web form, so both refer to
     * one type.
     */
    public static final String TYPE_ID = "AirlinkSms";

    public SmsNotificationProfileExtensionPoint() {
        super(
                TYPE_ID,
                "SmsNotification.SmsNotificationProfileType.Name",
                "SmsNotification.SmsNotificationProfileType.Description",
                SmsNotificationProfileConfig.class
        );
        // Adds the resource bundle keyed by the config class to the shared bundle set, which is
        // where keys such as the name and description above are looked up.
        BundleUtil.get().addBundle(SmsNotificationProfileConfig.class);

        // The reference matches names case-sensitively and points only at audit profile resources.
        // The getter reads the current name, and onUpdate writes a changed name back into the
        // config.
        addReferenceProperty("auditProfile", builder -> builder.value(SmsNotificationProfileConfig::getAuditProfile)
                .caseSensitive(true)
                .targetType(AuditProfileType.RESOURCE_TYPE)
                .onUpdate(SmsNotificationProfileConfig::setAuditProfile));
    }

    @Override
    public AlarmNotificationProfile createNewProfile(
        GatewayContext context,
        DecodedResource<ExtensionPointConfig<AlarmNotificationProfileConfig, ?>> resource,
        SmsNotificationProfileConfig settings
    ) throws Exception {
        // Each call builds a new profile instance, and any exception from its constructor reaches
        // the caller unchanged.
        return new SmsNotificationProfile(context, resource, settings);
    }

    @Override
    public Optional<SmsNotificationProfileConfig> defaultSettings() {
        // Returns the shared constant itself rather than building a fresh settings object.
        return Optional.of(SmsNotificationProfileConfig.DEFAULT_SETTINGS);
    }

    @Override
    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The requested component type is ignored, so every type gets the same form. The form
        // combines the generic profile schema with the SMS-specific one under this TYPE_ID.
        return Optional.of(
                new ExtensionPointResourceForm(
                        AlarmNotificationProfileConfig.RESOURCE_TYPE,
                        "Alarm Notification Profile",
                        TYPE_ID,
                        SchemaUtil.fromType(AlarmNotificationProfileConfig.class),
                        SchemaUtil.fromType(SmsNotificationProfileConfig.class)
                )
        );
    }

    @Override
    protected void validate(@Nullable SmsNotificationProfileConfig settings, ValidationErrors.Builder errors) {
        // Null settings get one message and an early return, so none of the getters below run on
        // null.
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
            return;
        }

        // The primary host must be a valid address, while the backup host further down may be
        // null.
        ValidationUtils.checkValidInetAddress(errors, "hostAddress", settings.getHostAddress());
        ValidationUtils.checkValidPort(errors, "sendPort", settings.getSendPort());
        ValidationUtils.checkValidPort(errors, "receivePort", settings.getReceivePort());
        ValidationUtils.checkValidInetAddressOrNull(errors, "backupHostAddress", settings.getBackupHostAddress());
        // Backup ports are checked even when no backup host is set, so their values must still be
        // valid ports.
        ValidationUtils.checkValidPort(errors, "backupSendPort", settings.getBackupSendPort());
        ValidationUtils.checkValidPort(errors, "backupReceivePort", settings.getBackupReceivePort());
    }

}
