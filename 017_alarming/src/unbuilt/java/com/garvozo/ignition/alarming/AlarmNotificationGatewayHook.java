/*
 * Wires the alarm notification subsystem into the gateway module lifecycle. setup picks a
 * notification manager by platform edition, sets up all three managers, and registers resource
 * bundles, extended alarm properties, a gateway-network service and intent, a module service and a
 * log property. startup starts the managers, adds the built-in profile types, signals readiness
 * and mounts an acknowledgement page; shutdown undoes these registrations. The hook is itself the
 * AlarmNotificationContext handed to the managers and the script module, so they all reach the
 * shared gateway context through it. Edition checks choose which config tabs, status panels,
 * overview contributors and routes are exposed.
 */
package com.garvozo.ignition.alarming;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.alarming.distributed.client.RemoteNotificationProfileType;
import com.garvozo.ignition.alarming.distributed.common.AlarmNotificationService;
import com.garvozo.ignition.alarming.distributed.server.AlarmNotificationServiceImpl;
import com.garvozo.ignition.alarming.distributed.server.RemoteProfileIntent;
import com.garvozo.ignition.alarming.edge.EdgeNotificationManager;
import com.garvozo.ignition.alarming.edge.EdgeNotificationPage;
import com.garvozo.ignition.alarming.edge.EdgeNotificationRoutes;
import com.garvozo.ignition.alarming.edge.EdgeRemoteNotificationPage;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManager;
import com.garvozo.ignition.alarming.notification.AlarmNotificationManagerImpl;
import com.garvozo.ignition.alarming.notification.email.EmailNotificationProfileType;
import com.garvozo.ignition.alarming.notification.email.EmailProperties;
import com.garvozo.ignition.alarming.notification.email.OneWayNotificationProfileType;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManager;
import com.garvozo.ignition.alarming.pipelines.AlarmPipelineManagerImpl;
import com.garvozo.ignition.alarming.roster.RosterManager;
import com.garvozo.ignition.alarming.roster.RosterManagerImpl;
import com.garvozo.ignition.alarming.web.AcknowledgeAlarmPage;
import com.garvozo.ignition.alarming.web.AlarmConfigOverviewContributor;
import com.garvozo.ignition.alarming.web.AlarmNotificationPage;
import com.garvozo.ignition.alarming.web.AlarmOverviewContributor;
import com.garvozo.ignition.alarming.web.PipelineStatusRoutes;
import com.garvozo.ignition.alarming.web.RosterTable;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel;
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.wicket.Application;
import org.apache.wicket.ThreadContext;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.protocol.http.WebApplication;

/**
 * Serves both as the module hook and as the AlarmNotificationContext passed to its own managers
 * and script module.
 */
public class AlarmNotificationGatewayHook extends AbstractGatewayModuleHook implements AlarmNotificationContext {

    /**
     * The same key and name are used to add the email bundle in setup and to remove it in
     * shutdown.
     */
    private static final String EMAIL_NOTIFICATION_BUNDLE_PREFIX = "EmailNotification";
    private static final String EMAIL_NOTIFICATION_BUNDLE_NAME = "EmailNotification";
    /**
     * Prepended to logger names, so this class logs as "alarm.AlarmNotificationGatewayHook".
     */
    public static final String LOG_PREFIX = "alarm.";
    /**
     * Of these MDC keys, only ALARM_PIPELINE_MDC_KEY is registered with the log property registry
     * here; ROSTER_MDC_KEY is set by the script modules around per-roster work.
     */
    public static final String PROJECT_MDC_KEY = "project";
    public static final String ALARM_PIPELINE_MDC_KEY = "alarm-pipeline";
    public static final String NOTIFICATION_PROFILE_MDC_KEY = "alarm-notification-profile";
    public static final String ROSTER_MDC_KEY = "roster";

    private final LoggerEx log = LoggerEx.newBuilder().build(LOG_PREFIX + getClass().getSimpleName());
    /**
     * Assigned in setup by createNotificationManager, so it is null until setup runs.
     */
    protected AlarmNotificationManagerImpl alarmNotificationManager;
    /**
     * Created with the hook, unlike the notification manager, which is chosen by edition during
     * setup.
     */
    private final AlarmPipelineManagerImpl alarmPipelineManager = new AlarmPipelineManagerImpl();
    private final RosterManagerImpl rosterManager = new RosterManagerImpl();
    /**
     * Assigned in initializeScriptManager; getRPCHandler returns null until then.
     */
    private AlarmNotificationScriptModule scriptModule;

    /**
     * Set first in setup; startup, shutdown and the edition-specific routes all dereference it.
     */
    private GatewayContext context;

    // Status panels
    List<INamedTab> statusPanels = new ArrayList<>(1);

    /**
     * Status panel that renders a React bundle; getStatusPanels offers it only outside Edge.
     */
    private static final INamedTab PIPELINE_STATUS_PAGE = new AbstractNamedTab("alarm-pipelines", "sys", "alarm.Status.AlarmPipelines.Title") {
        @Override
        public WebMarkupContainer getPanel(String panelId) {
            return new BasicReactPanel(panelId, "/res/alarm-notification/js/pipeline_status.js", "pipeline_status");
        }

        @Override
        public Iterable<String> getSearchTerms() {
            return Arrays.asList("alarm pipelines", "alarm status");
        }
    };

    // Config Panels
    private static final IConfigTab NOTIFICATION_TAB = DefaultConfigTab.builder()
        .category(ConfigCategory.ALARMING)
        .name("notification")
        .i18n("alarm.NotificationProfiles.MenuTitle")
        .page(AlarmNotificationPage.class)
        .terms("alarm notification profiles", "alarm pipelines")
        .build();

    /**
     * Shared by both the Edge and the non-Edge config tab lists.
     */
    private static final IConfigTab ROSTER_TAB = DefaultConfigTab.builder()
        .category(ConfigCategory.ALARMING)
        .name("roster")
        .i18n("alarm.Roster.MenuTitle")
        .page(RosterTable.class)
        .terms("rosters", "alarming")
        .build();

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        // Chosen before anything else because alarmNotificationManager.setup and the
        // RemoteProfileIntent below both use it.
        alarmNotificationManager = createNotificationManager();

        GatewayModule module = context.getModuleManager().getModule("com.garvozo.alarm-notification");
        // If the registered module is missing, or its hook is a different instance from this one,
        // setup fails.
        if (module == null || module.getHook() != this) {
            throw new IllegalStateException("This hook is not the registered alarm-notification module hook.");
        }

        // Registered under "alarm", the key shutdown removes.
        BundleUtil.get().addBundle("alarm", AlarmNotificationGatewayHook.class, "alarming");
        BundleUtil.get().addBundle(EMAIL_NOTIFICATION_BUNDLE_PREFIX, AlarmNotificationGatewayHook.class, EMAIL_NOTIFICATION_BUNDLE_NAME);

        // Both property registrations use the same module id, so the single unregister call in
        // shutdown removes both sets.
        context.getAlarmManager().registerExtendedConfigProperties("com.garvozo.alarm-notification",
            new AlarmProperty[]{CommonAlarmProperties.ActivePipeline,
            CommonAlarmProperties.ClearPipeline,
            CommonAlarmProperties.AckPipeline});

        // email notification properties
        context.getAlarmManager().registerExtendedConfigProperties("com.garvozo.alarm-notification",
            new AlarmProperty[]{EmailProperties.CUSTOM_SUBJECT, EmailProperties.CUSTOM_MESSAGE});

        // Managers are set up in this order; if one throws, the rest of the block is skipped and
        // only an error is logged, while the service registrations below still run.
        try {
            alarmNotificationManager.setup(this);
            alarmPipelineManager.setup(this);
            rosterManager.setup(context);
        } catch (Exception e) {
            log.error("Error during setup().", e);
        }

        // Makes the notification service available over the gateway network; shutdown unregisters
        // it by the same interface class.
        context.getGatewayAreaNetworkManager().getServiceManager()
            .registerService(AlarmNotificationService.class, new AlarmNotificationServiceImpl(this));
        // Shutdown removes an intent by a string id rather than by this instance.
        context.getGatewayAreaNetworkManager().registerIntent(new RemoteProfileIntent(getAlarmNotificationManager()));

        // Registers this hook for other modules; readiness is only announced later, at the end of
        // startup.
        context.getModuleServicesManager()
            .registerService(AlarmNotificationContext.class, this);

        // Only the pipeline key is registered; shutdown removes it by the same key.
        context.getLoggingManager()
            .getLogPropertyRegistry()
            .register(new LogPropertyDescriptorImpl(ALARM_PIPELINE_MDC_KEY));
    }

    /**
     * The Edge edition gets EdgeNotificationManager, a subtype of the default implementation, so
     * the field type is the same either way.
     */
    private AlarmNotificationManagerImpl createNotificationManager() {
        if (PlatformEdition.isEdge()) {
            return new EdgeNotificationManager();
        } else {
            return new AlarmNotificationManagerImpl();
        }
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        // Edge shows edge notification, edge remote notification and roster tabs; other editions
        // show notification and roster tabs.
        if (PlatformEdition.isEdge()) {
            return ImmutableList.of(EdgeNotificationPage.EDGE_NOTIFICATION_TAB,
                EdgeRemoteNotificationPage.EDGE_REMOTE_NOTIFICATION_TAB, ROSTER_TAB);
        } else {
            return Arrays.asList(NOTIFICATION_TAB, ROSTER_TAB);
        }
    }

    @Override
    public void startup(LicenseState activationState) {
        // Managers start in setup order, and profile types are added only after all three start;
        // an exception skips the remaining steps, which are logged but not rethrown.
        try {
            alarmNotificationManager.startup();
            alarmPipelineManager.startup();
            rosterManager.startup();

            // Register built-in profile types
            alarmNotificationManager.addAlarmNotificationProfileType(new EmailNotificationProfileType());
            alarmNotificationManager.addAlarmNotificationProfileType(new OneWayNotificationProfileType());
            alarmNotificationManager.addAlarmNotificationProfileType(new RemoteNotificationProfileType(context));
        } catch (Exception e) {
            log.error("Error during startup().", e);
        }

        // Readiness is signalled even when the startup block above failed.
        context.getModuleServicesManager().notifyServiceReady(this);

        WebApplication wicket = context.getWebResourceManager().getWebApplication();
        // Wicket path parameter syntax: a request to "ack/42" opens AcknowledgeAlarmPage with id
        // 42.
        wicket.mountPage("ack/${id}", AcknowledgeAlarmPage.class);
    }

    @Override
    public void shutdown() {
        // Dependents are notified and the service is unregistered before any manager is shut down.
        context.getModuleServicesManager().notifyServiceShutdown(this);
        context.getModuleServicesManager().unregisterService(AlarmNotificationContext.class);

        context.getGatewayAreaNetworkManager().getServiceManager().unregisterService(AlarmNotificationService.class);
        context.getGatewayAreaNetworkManager().unregisterIntent("remote_notif_profile");
        context.getAlarmManager().unregisterExtendedConfigProperties("com.garvozo.alarm-notification");

        // Managers shut down in the same order they were set up and started.
        alarmNotificationManager.shutdown();
        alarmPipelineManager.shutdown();
        rosterManager.shutdown();

        BundleUtil.get().removeBundle("alarm");

        // The unmount is skipped when the whole gateway is stopping.
        if (context.getState() != ContextState.STOPPING) {
            WebApplication wicket = context.getWebResourceManager().getWebApplication();
            // Binds the web application to this thread for the unmount, then restores the previous
            // binding in finally, even when unmount throws.
            Application currentApplication = ThreadContext.getApplication();
            ThreadContext.setApplication(wicket);
            try {
                // Any exception from the unmount is swallowed.
                wicket.unmount("ack/${id}");
            } catch (Exception e) {
                // do nothing
            } finally {
                ThreadContext.setApplication(currentApplication);
            }
        }

        context.getLoggingManager().getLogPropertyRegistry().remove(ALARM_PIPELINE_MDC_KEY);

        // Uses the prefix and bundle name passed at setup.
        BundleUtil.get().removeBundle(EMAIL_NOTIFICATION_BUNDLE_PREFIX, EMAIL_NOTIFICATION_BUNDLE_NAME);
    }

    /**
     * Works only on a thread where a Wicket Application is bound and is an IgnitionWebApp;
     * otherwise the lookup or the casts fail.
     */
    public static AlarmNotificationGatewayHook get() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        return (AlarmNotificationGatewayHook) context.getModule("com.garvozo.alarm-notification");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Pipeline status routes are mounted in every edition, the edge notification routes only
        // on Edge.
        new PipelineStatusRoutes(routes).mountRoutes();

        if (PlatformEdition.isEdge()) {
            new EdgeNotificationRoutes(context).mount(routes);
        }
    }

    public Optional<String> getMountPathAlias() {
        return Optional.of("alarm-notification");
    }

    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    private final OverviewContributor overviewContributor = new AlarmOverviewContributor();
    private final ConfigOverviewContributor configOverviewContributor = new AlarmConfigOverviewContributor();

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        // Edge gets no status overview, while the config overview contributor below is returned in
        // every edition.
        if (PlatformEdition.isEdge()) {
            return Optional.empty();
        } else {
            return Optional.of(overviewContributor);
        }
    }

    @Override
    public Optional<ConfigOverviewContributor> getConfigOverviewContributor() {
        return Optional.of(configOverviewContributor);
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        // Mirrors the tab choice: no status panels on Edge, otherwise only the pipeline status
        // page.
        if (PlatformEdition.isEdge()) {
            return Collections.emptyList();
        } else {
            return Collections.singletonList(PIPELINE_STATUS_PAGE);
        }
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        // The script module shares this hook and the same roster manager instance as the
        // system.roster module.
        scriptModule = new AlarmNotificationScriptModule(this, rosterManager);

        // Registers two script namespaces, and both of them work on the one roster manager.
        manager.addScriptModule("system.alarm", scriptModule, new PropertiesFileDocProvider());
        manager.addScriptModule("system.roster", new RosterScriptModule(rosterManager), new PropertiesFileDocProvider());
    }

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        // The same instance serves every session and project, and it is null if
        // initializeScriptManager has not run.
        return scriptModule;
    }

    @Override
    public GatewayContext getGatewayContext() {
        return context;
    }

    @Override
    public AlarmNotificationManager getAlarmNotificationManager() {
        // The manager chosen in setup, or null before setup.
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
}
