/*
 * Wires the alarm-notification module into the gateway. The pipeline manager is built in the
 * constructor. The notification and roster managers are built in `setup`, which also registers the
 * web navigation pages, resource bundles, extended alarm properties, the gateway-network service
 * and intent, the module service, a log property and protobuf serializers. `startup` starts the
 * three managers and then announces the service as ready; `shutdown` withdraws the registrations
 * and stops the managers. The hook also supplies database migrations for legacy profile records,
 * HTTP routes, script modules and an RPC handler. All of these read the same manager fields, so
 * they depend on `setup` having run first.
 */
package com.garvozo.ignition.alarming;

import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationSettingsRecord;
import com.garvozo.ignition.alarming.distributed.common.AlarmEventManifest;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.distributed.common.RemoteNotificationContext;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileDetails;
import com.garvozo.ignition.alarming.distributed.common.RemoteProfileResults;
import com.garvozo.ignition.alarming.distributed.protoserializers.AlarmEventManifestSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.DropoutConditionSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.RemoteNotificationContextSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.RemoteProfileDetailsSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.RemoteProfileResultsSerializer;
import com.garvozo.ignition.alarming.distributed.protoserializers.StateUpdateSerializer;
import com.garvozo.ignition.alarming.distributed.server.AlarmNotificationServiceImpl;
import com.garvozo.ignition.alarming.distributed.server.RemoteProfileIntent;
import com.garvozo.ignition.alarming.edge.EdgeNotificationManager;
import com.garvozo.ignition.alarming.notification.AbstractNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManagerImpl;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileConfig;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileExtensionPoint;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationSettingsRecord;
import com.garvozo.ignition.alarming.notification.email.EmailProperties;
import com.garvozo.ignition.alarming.notification.email.LegacyEmailProfileResolver;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationSettingsRecord;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManagerImpl;
import com.garvozo.ignition.alarming.pipelines.PipelineRedundancyStateProvider;
import com.garvozo.ignition.alarming.roster.RosterConfig;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.alarming.roster.RosterMigrationStrategy;
import com.garvozo.ignition.alarming.web.RosterConfigRoutes;
import com.garvozo.ignition.alarming.web.api.v1.AlarmAckRoutes;
import com.garvozo.ignition.alarming.web.api.v1.AlarmingPipelineRoutes;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointCleanupStrategy;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.gan.protoserializers.user.UserSerializer;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.wicket.Application;

/**
 * Besides being the module hook, the class implements `AlarmNotificationContext` and registers
 * itself under that interface, so other modules reach the three managers through the getters near
 * the end of the class.
 */
public class AlarmNotificationGatewayHook extends AbstractGatewayModuleHook implements AlarmNotificationContext {

    /**
     * Prepended to the simple class name to form the logger name, giving
     * "alarm.AlarmNotificationGatewayHook" for the logger below.
     */
    public static final String LOG_PREFIX = "alarm.";
    public static final String PROJECT_MDC_KEY = "project";
    /**
     * Of the MDC keys declared here, this is the one that `setup` registers as a log property and
     * that `shutdown` removes again.
     */
    public static final String ALARM_PIPELINE_MDC_KEY = "alarm-pipeline";
    public static final String NOTIFICATION_PROFILE_MDC_KEY = "alarm-notification-profile";
    public static final String ROSTER_MDC_KEY = "roster";
    public static final String API_GROUP = "Alarm Notification";

    /**
     * Prefix and bundle name hold the same text, yet both are passed separately to `addBundle` and
     * `removeBundle`, so each must keep matching what its call expects.
     */
    private static final String EMAIL_NOTIFICATION_BUNDLE_PREFIX = "EmailNotification";
    private static final String EMAIL_NOTIFICATION_BUNDLE_NAME = "EmailNotification";

    private final LoggerEx log = LoggerEx.newBuilder().build(LOG_PREFIX + getClass().getSimpleName());

    /**
     * Only this manager is final and created in the constructor. The notification and roster
     * managers stay null until `setup` assigns them.
     */
    private final AlarmPipelineManagerImpl alarmPipelineManager;
    private RosterManagerImpl rosterManager;
    private AlarmNotificationScriptModule scriptModule;
    private GatewayContext context;
    /**
     * Holds either the Edge or the standard implementation, chosen once in `setup` by the platform
     * edition.
     */
    protected AbstractNotificationManager alarmNotificationManager;

    public AlarmNotificationGatewayHook() {
        alarmPipelineManager = new AlarmPipelineManagerImpl();
    }

    private static AbstractNotificationManager createNotificationManager(GatewayContext context) {
        // On the Edge edition the hook uses `EdgeNotificationManager`; every other edition gets
        // `AlarmNotificationManagerImpl`. Both are built from the same gateway context.
        return PlatformEdition.isEdge()
            ? new EdgeNotificationManager(context)
            : new AlarmNotificationManagerImpl(context);
    }

    @Override
    public void setup(GatewayContext context) {
        this.context = context;
        this.alarmNotificationManager = createNotificationManager(context);
        this.rosterManager = new RosterManagerImpl(context);

        // The module manager is asked which hook it holds under this module id, so the identity
        // check below can compare that hook with this instance.
        GatewayModule module = context.getModuleManager().getModule("com.garvozo.alarm-notification");

        if (module == null || module.getHook() != this) {
            // Any hook instance other than the one the module manager registered under this id
            // fails setup, so a second construction of this class can never go on to
            // register services.
            throw new IllegalStateException("This hook is not the registered alarm-notification module hook.");
        }

        // One SystemJS module is shared by all three navigation pages; each page mounts a
        // different named component from the same script.
        SystemJsModule jsModule = new SystemJsModule("com.garvozo.alarm-notification",
            "/res/alarm-notification/js/web-ui/alarmNotification.js");

        // The position values 10, 30 and 40 order the pages under the Alarming category. The
        // notification and roster pages also tie themselves to their config resource types.
        context.getWebResourceManager().getNavigationModel().getServices().addCategory("alarming", cat -> cat
            .label("Alarming")
            .addPage("Pipelines", page -> page
                .position(10)
                .mount("/services/alarming/pipelines", "AlarmPipelines", jsModule)
            )
            .addPage("Notification", page -> page
                .position(30)
                .mount("/services/alarming/notification", "NotificationProfilesPage", jsModule)
                    .addAssociatedResourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
            )
            .addPage("Rosters", page -> page
                .position(40)
                .mount("/services/alarming/rosters", "AlarmingRostersPage", jsModule)
                    .addAssociatedResourceType(RosterConfig.RESOURCE_TYPE)
            )
        );

        // The "alarm" bundle is removed by name alone in `shutdown`, while the email bundle is
        // removed with both its name and prefix.
        BundleUtil.get().addBundle("alarm", AlarmNotificationGatewayHook.class, "alarming");
        BundleUtil.get().addBundle(EMAIL_NOTIFICATION_BUNDLE_NAME,
            AlarmNotificationGatewayHook.class,
            EMAIL_NOTIFICATION_BUNDLE_PREFIX);

        // Both this call and the one below register under the same module id. `shutdown`
        // unregisters by that id once, which covers both sets of properties.
        context.getAlarmManager().registerExtendedConfigProperties("com.garvozo.alarm-notification",
            new AlarmProperty[] {
                CommonAlarmProperties.ActivePipeline,
                CommonAlarmProperties.ClearPipeline,
                CommonAlarmProperties.AckPipeline
            }
        );

        context.getAlarmManager().registerExtendedConfigProperties("com.garvozo.alarm-notification",
            new AlarmProperty[] { EmailProperties.CUSTOM_SUBJECT, EmailProperties.CUSTOM_MESSAGE });

        // The three managers share one try block. If the notification manager's `setup` throws,
        // pipeline and roster setup are skipped and the error is only logged. The service and
        // protobuf registration below still go ahead.
        try {
            alarmNotificationManager.setup();
            alarmPipelineManager.setup(this);
            rosterManager.setup();
        }
        catch (Exception e) {
            log.error("Error during setup().", e);
        }

        // The service gets this hook as its context, so it reaches the managers through the
        // `AlarmNotificationContext` getters.
        AlarmNotificationServiceImpl service = new AlarmNotificationServiceImpl(this, context);
        context.getGatewayNetworkManager().getServiceManager().registerService(AlarmNotificationService.class, service);
        // The intent is built around the notification manager. `shutdown` removes it by the name
        // "remote_notif_profile" rather than by object.
        context.getGatewayNetworkManager().registerIntent(new RemoteProfileIntent(getAlarmNotificationManager()));

        // Other modules can look up this hook as `AlarmNotificationContext` from here on.
        // Readiness is signalled separately, at the end of `startup`.
        context.getModuleServicesManager().registerService(AlarmNotificationContext.class, this);
        // The local pipeline manager is linked to the remote pipeline manager held by the service,
        // so this line has to come after the service is created.
        alarmPipelineManager.setRemotePipelineManager(service.getPipelineManager());

        // Makes the alarm-pipeline MDC key known to the logging manager as a log property.
        // `shutdown` removes it by the same key.
        context.getLoggingManager().getLogPropertyRegistry().register(new LogPropertyDescriptorImpl(ALARM_PIPELINE_MDC_KEY));

        // Serializers go into the gateway network's protobuf factory last, after the service and
        // intent that exchange these types are registered.
        registerProtobufClasses();
    }

    @Override
    public void startup(LicenseState activationState) {
        // Same pattern as in `setup`: one failing manager stops the ones after it in this block,
        // and the exception is logged, not rethrown.
        try {
            alarmNotificationManager.startup();
            alarmPipelineManager.startup();
            rosterManager.startup();
        }
        catch (Exception e) {
            log.error("Error during startup().", e);
        }

        // Readiness is announced even when a manager failed to start, because the call sits
        // outside the try block.
        context.getModuleServicesManager().notifyServiceReady(this);
    }

    @Override
    public void shutdown() {
        // Dependents are told of the shutdown before the service is unregistered and before any
        // manager is stopped. These calls are not wrapped in try blocks, so an exception here
        // skips every step after it.
        context.getModuleServicesManager().notifyServiceShutdown(this);
        context.getModuleServicesManager().unregisterService(AlarmNotificationContext.class);
        context.getGatewayNetworkManager().getServiceManager().unregisterService(AlarmNotificationService.class);
        context.getGatewayNetworkManager().unregisterIntent("remote_notif_profile");
        context.getAlarmManager().unregisterExtendedConfigProperties("com.garvozo.alarm-notification");
        // Managers are stopped in the same order they were set up and started: notification,
        // pipeline, roster.
        alarmNotificationManager.shutdown();
        alarmPipelineManager.shutdown();
        rosterManager.shutdown();
        BundleUtil.get().removeBundle("alarm");

        context.getLoggingManager().getLogPropertyRegistry().remove(ALARM_PIPELINE_MDC_KEY);

        BundleUtil.get().removeBundle(EMAIL_NOTIFICATION_BUNDLE_NAME, EMAIL_NOTIFICATION_BUNDLE_PREFIX);
    }

    /**
     * Reaches the hook from any thread that has a Wicket application bound to it. The application
     * must be an `IgnitionWebApp`, and the module looked up by id is cast to this class.
     */
    public static AlarmNotificationGatewayHook get() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        return (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {

        // The list is built in a fixed order: roster migration first, then the email profiles
        // (non-Edge only), then one-way and remote profiles, and the extension-point cleanup last.
        List<IdbMigrationStrategy> migrations = new ArrayList<>();

        migrations.add(new RosterMigrationStrategy());

        // Email notification profiles are migrated only outside the Edge edition, which matches
        // the choice of notification manager made in `createNotificationManager`.
        if (!PlatformEdition.isEdge()) {
            // Each legacy email settings column is mapped to a grouped field path, such as
            // `Hostname` to "settings.hostname" and `Pop3Port` to "twoWayPop3.pop3Port". The
            // `Password` and `SmtpProfileId` columns are ignored, and `PasswordE` supplies
            // "settings.password". "settings.emailProfile" is produced by an encoder that reads
            // both `EmailProfile` and `SmtpProfileId`.
            ExtensionPointRecordMigrationStrategy emailProfileMigrationStrategy =
                    ExtensionPointRecordMigrationStrategy.newBuilder("EmailNotificationProfileType")
                            .resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
                            .profileMeta(AlarmNotificationProfileRecord.META)
                            .settingsRecordForeignKey(EmailNotificationSettingsRecord.Profile)
                            .settingsMeta(EmailNotificationSettingsRecord.META)
                            .settingsEncoder(builder -> builder.ignoreField(EmailNotificationSettingsRecord.Password)
                                    .ignoreField(EmailNotificationSettingsRecord.SmtpProfileId)
                                    .withCustomFieldName(EmailNotificationSettingsRecord.UseSMTPProfile, "settings.useSmtpProfile")
                                    .withFieldEncoder(
                                            EmailNotificationSettingsRecord.EmailProfile,
                                            "settings.emailProfile",
                                            LegacyEmailProfileResolver.emailProfileEncoder(
                                                    EmailNotificationSettingsRecord.EmailProfile,
                                                    EmailNotificationSettingsRecord.SmtpProfileId,
                                                    "email-notification-settings-smtp-profile-migration"))
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Hostname, "settings.hostname")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Port, "settings.port")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.SSLEnabled, "settings.sslEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Username, "settings.username")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.PasswordE, "settings.password")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.TwoWayEnabled, "twoWay.twoWayEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.GatewayAddress, "twoWay.gatewayAddress")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.HttpsLinkEnabled, "twoWay.httpsLinkEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3TwoWayEnabled, "twoWayPop3.pop3TwoWayEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3SSLEnabled, "twoWayPop3.pop3SslEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3DeleteMessage, "twoWayPop3.pop3DeleteMessage")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3Hostname, "twoWayPop3.pop3Hostname")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3Port, "twoWayPop3.pop3Port")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3Username, "twoWayPop3.pop3Username")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3Password, "twoWayPop3.pop3Password")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3CustomMessage, "twoWayPop3.pop3CustomMessage")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.Pop3PollingInterval, "twoWayPop3.pop3PollingInterval")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.SmtpTimeout, "advanced.smtpTimeout")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.DebugModeEnabled, "advanced.debugModeEnabled")
                                    .withCustomFieldName(EmailNotificationSettingsRecord.StartTLSEnabled, "advanced.startTlsEnabled"))
                            .build();

            migrations.add(emailProfileMigrationStrategy);
        }

        // One-way profiles follow the same scheme as email: `SmtpProfileId` is ignored as a field
        // of its own and is read by the email-profile encoder. Roster, priority bounds and
        // from-address move under the "settings", "criteria" and "advanced" groups.
        ExtensionPointRecordMigrationStrategy oneWayProfileMigrationStrategy =
            ExtensionPointRecordMigrationStrategy.newBuilder("OneWayNotificationProfileType")
                .profileMeta(AlarmNotificationProfileRecord.META)
                .settingsRecordForeignKey(OneWayNotificationSettingsRecord.Profile)
                .settingsMeta(OneWayNotificationSettingsRecord.META)
                .settingsEncoder(builder -> builder.ignoreField(OneWayNotificationSettingsRecord.SmtpProfileId)
                    .withFieldEncoder(
                            OneWayNotificationSettingsRecord.EmailProfile,
                            "settings.emailProfile",
                            LegacyEmailProfileResolver.emailProfileEncoder(
                                    OneWayNotificationSettingsRecord.EmailProfile,
                                    OneWayNotificationSettingsRecord.SmtpProfileId,
                                    "one-way-notification-settings-smtp-profile-migration"))
                    .withCustomFieldName(OneWayNotificationSettingsRecord.Roster, "settings.roster")
                    .withCustomFieldName(OneWayNotificationSettingsRecord.MinPriority, "criteria.minPriority")
                    .withCustomFieldName(OneWayNotificationSettingsRecord.MaxPriority, "criteria.maxPriority")
                    .withCustomFieldName(OneWayNotificationSettingsRecord.FromAddress, "advanced.fromAddress")
                ).resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
                .build();

        // Remote profiles map only four columns, with server and target profile under "remoteInfo"
        // and the retry delay and queue size under "advanced".
        ExtensionPointRecordMigrationStrategy remoteProfileMigrationStrategy =
            ExtensionPointRecordMigrationStrategy.newBuilder("RemoteNotificationProfileType")
                .profileMeta(AlarmNotificationProfileRecord.META)
                .settingsRecordForeignKey(RemoteNotificationSettingsRecord.Profile)
                .settingsMeta(RemoteNotificationSettingsRecord.META)
                .settingsEncoder(builder -> builder.withCustomFieldName(RemoteNotificationSettingsRecord.ServerName, "remoteInfo.serverName")
                    .withCustomFieldName(RemoteNotificationSettingsRecord.TargetProfile, "remoteInfo.targetProfile")
                    .withCustomFieldName(RemoteNotificationSettingsRecord.RetryDelayMillis, "advanced.retryDelayMillis")
                    .withCustomFieldName(RemoteNotificationSettingsRecord.MaxEvaluationQueueSize, "advanced.maxEvaluationQueueSize")
                ).resourceType(AlarmNotificationProfileConfig.RESOURCE_TYPE)
                .build();

        migrations.add(oneWayProfileMigrationStrategy);
        migrations.add(remoteProfileMigrationStrategy);

        // Added after every type-specific strategy, so the cleanup of the profile extension-point
        // records comes last in the list.
        migrations.add(new ExtensionPointCleanupStrategy(AlarmNotificationProfileRecord.META));

        return migrations;
    }

    @Override
    public List<AlarmNotificationProfileExtensionPoint<?>> getExtensionPoints() {
        // The raw `List` cast lets the manager's type list be returned under the wildcard
        // extension-point type. Before `setup` the manager is null and an empty list comes back.
        return (List) Optional.ofNullable(alarmNotificationManager)
                .map(AbstractNotificationManager::getExtensionPointCollection)
                .map(ExtensionPointCollection::getTypes)
                .orElseGet(Collections::emptyList);
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // The ack and pipeline routes are independent of this hook's fields, but the roster routes
        // use `rosterManager`, which is only set once `setup` has run.
        new AlarmAckRoutes().mount(routes);
        new AlarmingPipelineRoutes(routes).mount(routes);

        RosterConfigRoutes.mount(routes, rosterManager);
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("alarm-notification");
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        // The alarm script module receives all three managers, so it only works once `setup` has
        // assigned them. It is stored in a field because `getRpcImplementation` reuses it.
        scriptModule = new AlarmNotificationScriptModule(
            alarmNotificationManager,
            alarmPipelineManager,
            rosterManager
        );
        // The alarm functions are published under "system.alarm" and the roster functions under
        // "system.roster". Each namespace gets its own properties-file doc provider.
        manager.addScriptModule("system.alarm", scriptModule, new PropertiesFileDocProvider());
        manager.addScriptModule("system.roster", new RosterScriptModule(rosterManager), new PropertiesFileDocProvider());
    }

    // region AlarmNotificationContext methods

    @Override
    public GatewayContext getGatewayContext() {
        // Null until `setup` stores the context. The same holds for the notification and roster
        // manager getters below.
        return context;
    }

    @Override
    public AlarmNotificationManager getAlarmNotificationManager() {
        return alarmNotificationManager;
    }

    @Override
    public AlarmPipelineManager getAlarmPipelineManager() {
        return alarmPipelineManager;
    }

    @Override
    public RosterManager getRosterManager() {
        return rosterManager;
    }

    // endregion

    // region Protobuf Methods
    protected MetroProtobufRegistry getMetroProtobufRegistry() {
        // The protobuf registry comes from the gateway network manager, so serializers registered
        // through it apply to gateway-network traffic.
        return context.getGatewayNetworkManager().getProtobufFactory();
    }

    protected void registerProtobufClasses() {
        MetroProtobufRegistry factory = getMetroProtobufRegistry();

        factory.register(new RemoteProfileDetailsSerializer(), RemoteProfileDetails.class);
        factory.register(new AlarmEventManifestSerializer(), AlarmEventManifest.class);
        // A single `UserSerializer` instance is registered for both `User` and `BasicUser`. The
        // cast adapts it to the registry's `register` signature.
        factory.register((ProtobufSerializable) new UserSerializer(), User.class, BasicUser.class);
        factory.register(new DropoutConditionSerializer(), DropoutCondition.class);
        factory.register(new RemoteNotificationContextSerializer(), RemoteNotificationContext.class);
        factory.register(new RemoteProfileResultsSerializer(), RemoteProfileResults.class);
        // Registers the nested `StateUpdate` type of the pipeline redundancy state provider, which
        // is carried between gateways like the other types above.
        factory.register(new StateUpdateSerializer(), PipelineRedundancyStateProvider.StateUpdate.class);
    }
    // endregion

    @Override
    public Optional<GatewayRpcImplementation> getRpcImplementation() {
        // The RPC handler is built from the RPC serializer and the script module created in
        // `initializeScriptManager`, so RPC calls are served by that same script module.
        return Optional.of(GatewayRpcImplementation.of(AlarmNotificationRPC.SERIALIZER, scriptModule));
    }

}
