/*
 * Gateway-wide service locator. It extends the common context and the execution manager factory
 * with accessors for the gateway's subsystems: data sources, users and security, tags and history,
 * alarms, projects, modules, logging, metrics and more. Most members are plain getters. The others
 * are a factory for data sources, a lookup of web auth strategies by name, and a default telemetry
 * manager.
 */
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.common.ExecutionManagerFactory;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManager;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManager;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.http.HttpClientManager;
import com.garvozo.ignition.gateway.images.ImageManager;
import com.garvozo.ignition.gateway.launch.LaunchManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.smtp.SmtpManager;
import com.garvozo.ignition.gateway.sqltags.history.GatewayTagHistoryManager;
import com.garvozo.ignition.gateway.sync.SyncManager;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tasks.TaskManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

/**
 * Subinterface of <code>CommonContext</code> to provide features only available in the gateway context.
 */
public interface GatewayContext extends CommonContext, ExecutionManagerFactory {
    /**
     * The key is this interface's fully qualified class name, taken from the class object rather
     * than written out.
     */
    String SERVLET_CONTEXT_KEY = GatewayContext.class.getName();
    DatasourceManager getDatasourceManager();

    UserSourceManager getUserSourceManager();

    SecurityZoneManager getSecurityZoneManager();

    ScheduleManager getScheduleManager();

    AuditManager getAuditManager();

    AlarmManager getAlarmManager();

    UUID getInstanceToken();

    /**
     * Raw interface to the local database, separate from the two record persistence interfaces
     * below.
     */
    DBInterface getLocalDBInterface();

    /**
     * BaseExtensionPointType opens its profile settings sessions through this accessor, on the
     * profile's data set.
     */
    PersistenceInterface getPersistenceInterface();

    PersistenceInterface getLocalPersistenceInterface();

    /**
     * Builds a new DataSource from the given properties. It declares plain Exception, so callers
     * must handle every kind of failure.
     */
    DataSource createDataSource(Properties props) throws Exception;

    SchemaUpdater getSchemaUpdater();

    ExecutionManager getExecutionManager();

    /**
     * A plain executor for one-off work and a scheduled executor for timed work, both separate
     * from the execution manager above.
     */
    ExecutorService getExecutorService();

    ScheduledExecutorService getScheduledExecutorService();

    RedundancyManager getRedundancyManager();

    GatewaySessionManager getGatewaySessionManager();

    ModuleServicesManager getModuleServicesManager();

    /**
     * General system settings record; the Edge settings come from the separate
     * EdgeSystemPropertiesRecord below.
     */
    SystemPropertiesRecord getSystemProperties();

    /**
     * Returns the Edge settings record, whose fields declare defaults such as project "Edge" and
     * Vision visualization.
     */
    EdgeSystemPropertiesRecord getEdgeSystemProperties();

    OpcConnectionManager getOpcManager();

    GatewayTagManager getTagManager();

    GatewayTagHistoryManager getTagHistoryManager();

    HistoryManager getHistoryManager();

    SmtpManager getSmtpManager();

    ImageManager getImageManager();

    NamedQueryManager getNamedQueryManager();

    /**
     * Current lifecycle state; getStateMessage supplies the text that goes with it.
     */
    ContextState getState();

    String getStateMessage();

    ProjectManager getProjectManager();

    SystemManager getSystemManager();

    ModuleManager getModuleManager();

    LicenseManager getLicenseManager();

    LaunchManager getLaunchManager();

    PerformanceMonitor getPerformanceMonitor();

    GatewayProgressManager getProgressManager();

    WebResourceManager getWebResourceManager();

    NativeLibraryManager getNativeLibraryManager();

    MessageDispatchManager getMessageDispatchManager();

    GatewayNetworkManager getGatewayAreaNetworkManager();

    TaskManager getTaskManager();

    /**
     * Logging entry point, which also gives access to the log property registry.
     */
    GatewayLoggingManager getLoggingManager();

    /**
     * Live Dropwizard registry of current metric values, while the history manager below records
     * samples over time.
     */
    MetricRegistry getMetricRegistry();

    MetricHistoryManager getMetricHistoryManager();

    HttpClientManager getHttpClientManager();

    SecurityLevelManager getSecurityLevelManager();

    IdpAdapterManager getIdpAdapterManager();

    /**
     * Looks up a web auth strategy adapter by name, which must not be null; an empty Optional
     * means no adapter matches.
     */
    Optional<WebAuthStrategyAdapter> getWebAuthStrategyAdapter(@Nonnull String name);

    SyncManager getSyncManager();

    /**
     * The default returns a new no-op manager on each call: its telemetry data is always an empty
     * JSON object and it drops contributors. Implementations must override this method for
     * telemetry to carry any data.
     */
    default TelemetryManager getTelemetryManager() {
        return new TelemetryManager() {
            public JsonObject getTelemetryData() {
                return new JsonObject();
            }

            // Ignores the contributor, so adding one and later removing it has no effect.
            public void addTelemetryContributor(TelemetryManager.TelemetryContributor contributor) {
            }

            public void removeTelemetryContributor(TelemetryManager.TelemetryContributor contributor) {
            }
        };
    }
}
