/*
 * Plugs SMS alarm notification into the gateway. Setup checks that this instance is the module's
 * registered hook, subscribes to the notification context service, and registers the SMS contact
 * type, a message bundle and a custom-message alarm property. The service callbacks keep the
 * notification context field in step with that service's availability. Shutdown undoes the
 * subscription, contact type and bundle through the context saved in setup, so setup must run
 * first. Legacy "AirlinkSms" profile records are described for migration, and the SMS profile type
 * is offered as an extension point except on the Edge edition.
 */
package com.garvozo.ignition.alarming.notification.sms;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.sms.profile.SmsNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.sms.profile.SmsNotificationProfileSettings;
import com.garvozo.ignition.alarming.notification.sms.profile.SmsProperties;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.services.ModuleServiceConsumer;

import java.util.Collections;
import java.util.List;

public class GatewayHook extends AbstractGatewayModuleHook implements ModuleServiceConsumer {

    /**
     * Module id looked up in setup to confirm that this instance is the registered hook.
     */
    public static final String MODULE_ID = "com.garvozo.sms-notification";

    private final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Sms.GatewayHook");

    /**
     * Saved in setup and read by shutdown and serviceReady; null until setup runs.
     */
    private GatewayContext gatewayContext;
    /**
     * Set when the notification service reports ready and cleared by any serviceShutdown callback.
     */
    private AlarmNotificationContext notificationContext;

    @Override
    public void setup(GatewayContext context) {
        this.gatewayContext = context;
        
        // Fail setup if this hook is not the one registered for the module id.
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        // Setup fails when the module manager has no module for this id or holds a different
        // hook instance, so setup only continues for the registered hook.
        if (module == null || module.getHook() != this) {
            throw new IllegalStateException("This hook is not the registered sms-notification module hook.");
        }
        
        // Subscribing makes the services manager call serviceReady and serviceShutdown for this
        // service; shutdown unsubscribes the same class and instance.
        context.getModuleServicesManager().subscribe(AlarmNotificationContext.class, this);
        // The bundle key "SmsNotification" must match the one removed in shutdown.
        BundleUtil.get().addBundle("SmsNotification", getClass(), "SmsNotification");

        // Lets user contact info hold SMS entries; shutdown unregisters the same type.
        context.getUserSourceManager().registerContactType(ContactType.SMS);
        
        // Registers SmsProperties.CUSTOM_MESSAGE as an extended alarm property under the
        // alarm-notification module id, so alarm configurations can carry a value for it.
        context.getAlarmManager().registerExtendedConfigProperties("com.garvozo.alarm-notification",
            new AlarmProperty[] {SmsProperties.CUSTOM_MESSAGE});
    }

    /**
     * No work at startup; the license state is not consulted.
     */
    @Override
    public void startup(LicenseState activationState) {
    }

    @Override
    public void shutdown() {
        // Teardown follows setup in reverse and dereferences gatewayContext, so it relies on setup
        // having run.
        gatewayContext.getModuleServicesManager().unsubscribe(AlarmNotificationContext.class, this);
        gatewayContext.getUserSourceManager().unregisterContactType(ContactType.SMS);

        BundleUtil.get().removeBundle("SmsNotification");
    }

    @Override
    public void serviceReady(Class<?> serviceClass) {
        // Only the notification context is fetched; ready callbacks for any other class change
        // nothing.
        if( serviceClass == AlarmNotificationContext.class ){
            this.notificationContext = gatewayContext.getModuleServicesManager().getService(AlarmNotificationContext.class);
        }
    }

    @Override
    public void serviceShutdown(Class<?> serviceClass) {
        // Clears the reference whatever class is passed, since this hook subscribes only to
        // AlarmNotificationContext.
        this.notificationContext = null;
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Describes how existing records of type "AirlinkSms" map onto the notification profile
        // resource. Name, description, enabled, type and migrated come from the profile record.
        // The settings row, joined through its Profile foreign key, is written with each listed
        // column under the given camelCase field name.
        return List.of(ExtensionPointRecordMigrationStrategy.newBuilder("AirlinkSms")
            .profileMeta(AlarmNotificationProfileRecord.META)
            .settingsRecordForeignKey(SmsNotificationProfileSettings.Profile)
            .settingsMeta(SmsNotificationProfileSettings.META)
            .settingsEncoder(builder -> builder.withCustomFieldName(SmsNotificationProfileSettings.AuditProfile, "auditProfile")
                .withCustomFieldName(SmsNotificationProfileSettings.HostAddress, "hostAddress")
                .withCustomFieldName(SmsNotificationProfileSettings.SendPort, "sendPort")
                .withCustomFieldName(SmsNotificationProfileSettings.ReceivePort, "receivePort")
                .withCustomFieldName(SmsNotificationProfileSettings.BackupHostAddress, "backupHostAddress")
                .withCustomFieldName(SmsNotificationProfileSettings.BackupSendPort, "backupSendPort")
                .withCustomFieldName(SmsNotificationProfileSettings.BackupReceivePort, "backupReceivePort")
                .withCustomFieldName(SmsNotificationProfileSettings.TwoWayEnabled, "twoWayEnabled")
                .withCustomFieldName(SmsNotificationProfileSettings.NumericOnlyAckCode, "numericOnlyAckCode"))
            .resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
            .nameField(AlarmNotificationProfileRecord.Name)
            .descriptionField(AlarmNotificationProfileRecord.Description)
            .enabledField(AlarmNotificationProfileRecord.Enabled)
            .typeField(AlarmNotificationProfileRecord.Type)
            .migratedField(AlarmNotificationProfileRecord.Migrated)
            .build()
        );
    }

    @Override
    public List<? extends ExtensionPoint<?>> getExtensionPoints() {
        // On the Edge edition the list is empty, so no SMS profile type is offered; otherwise each
        // call builds a new extension point.
        return PlatformEdition.isEdge() ? Collections.emptyList() : List.of(new SmsNotificationProfileExtensionPoint());
    }

}
