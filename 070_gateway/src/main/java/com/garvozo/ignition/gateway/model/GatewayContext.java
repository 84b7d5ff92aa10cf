/*
 * Gives gateway code one access point to the gateway's subsystems, such as data sources,
 * persistence, execution, security, tags, history, projects, modules, licensing and metrics, each
 * reached through its own getter. It extends CommonContext and ExecutionManagerFactory and
 * redeclares some inherited getters with gateway-specific return types. Most methods are abstract,
 * so every implementation must supply them. The exceptions are getHealthCheckRegistry,
 * getTelemetryManager and getDiagnosticsManager, whose defaults return null or stateless stubs,
 * which lets an implementation leave those subsystems out.
 */
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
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
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManager;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.images.ImageManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.mail.EmailProfileManager;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardsManager;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.opc.OPCManager;
import com.garvozo.ignition.gateway.opc.OpcConnectionManager;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.secrets.SecretProviderManager;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.smtp.SmtpManager;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.sync.SyncManager;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tasks.RestartTasksManager;
import com.garvozo.ignition.gateway.tasks.TaskManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.WebResourceManager;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.sql.DataSource;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface GatewayContext extends CommonContext, ExecutionManagerFactory {
    /**
     * The key is derived from the interface's fully qualified name rather than written as a
     * literal, so it follows any rename or move of the interface. A value stored under the old
     * name would then no longer match.
     */
    String SERVLET_CONTEXT_KEY = GatewayContext.class.getName();

    DatasourceManager getDatasourceManager();

    UserSourceManager getUserSourceManager();

    SecurityZoneManager getSecurityZoneManager();

    ScheduleManager getScheduleManager();

    AuditManager getAuditManager();

    AlarmManager getAlarmManager();

    UUID getInstanceToken();

    DBInterface getLocalDBInterface();

    PersistenceInterface getPersistenceInterface();

    PersistenceInterface getLocalPersistenceInterface();

    /**
     * Declares the broad checked Exception, so every caller must catch or propagate Exception
     * itself, not only SQL errors. The connection settings arrive as a plain Properties object.
     */
    DataSource createDataSource(Properties connectionProps) throws Exception;

    SchemaUpdater getSchemaUpdater();

    ExecutionManager getExecutionManager();

    /**
     * Like {@link #createExecutionManager(String, int)}, with the threads made by {@code factory}.
     */
    ExecutionManager createExecutionManager(String name, int threads, ThreadFactory factory);

    /**
     * Standard java.util.concurrent executors are exposed alongside the ExecutionManager accessors
     * for code that works with the JDK interfaces directly. The interface does not say whether the
     * two share threads.
     */
    ExecutorService getExecutorService();

    ScheduledExecutorService getScheduledExecutorService();

    RedundancyManager getRedundancyManager();

    GatewaySessionManager getGatewaySessionManager();

    ModuleServicesManager getModuleServicesManager();

    ApiTokenManager getApiTokenManager();

    /**
     * Returns the manager for system properties, while the accessor after it returns the stored
     * settings record itself.
     */
    SystemPropertiesManager getSystemPropertiesManager();

    /**
     * Returns the persistent record, so callers read the current stored settings.
     */
    SystemPropertiesRecord getSystemProperties();

    /**
     * This accessor and getOPCManager are separate methods with different return types,
     * OpcConnectionManager and OPCManager. Their names differ only in letter case, so check the
     * return type when choosing between them.
     */
    OpcConnectionManager getOpcManager();

    OPCManager getOPCManager();

    /**
     * Redeclared from a supertype with GatewayTagManager as the return type, so callers holding a
     * GatewayContext get that type without a cast.
     */
    @Override
    GatewayTagManager getTagManager();

    TagHistoryManager getTagHistoryManager();

    HistoryManager getHistoryManager();

    SmtpManager getSmtpManager();

    StoreAndForwardManager getStoreAndForwardManager();

    EmailProfileManager getEmailProfileManager();

    ImageManager getImageManager();

    NamedQueryManager getNamedQueryManager();

    /**
     * The state and getStateMessage are read by two separate calls, and nothing in the interface
     * ties them together, so reading both is not one atomic snapshot.
     */
    ContextState getState();

    String getStateMessage();

    ProjectManager getProjectManager();

    SystemManager getSystemManager();

    ConfigurationManager getConfigurationManager();

    ModuleManager getModuleManager();

    /**
     * Redeclared as Nullable, so callers must handle a null result for some module ids. It is
     * marked for removal, so new code should avoid depending on it.
     */
    @Override
    @Nullable
    @Deprecated(forRemoval = true, since = "8.3.3")
    GatewayModuleHook getModule(String moduleId);

    LicenseManager getLicenseManager();

    /**
     * @return A PerformanceMonitor for keeping track of CPU, Thread, and Memory usage for this process
     */
    PerformanceMonitor getPerformanceMonitor();

    GatewayProgressManager getProgressManager();

    WebResourceManager getWebResourceManager();

    NativeLibraryManager getNativeLibraryManager();

    MessageDispatchManager getMessageDispatchManager();

    GatewayNetworkManager getGatewayNetworkManager();

    TaskManager getTaskManager();

    /**
     * Like getTagManager, this is redeclared with the gateway-specific GatewayLoggingManager
     * return type.
     */
    @Override
    GatewayLoggingManager getLoggingManager();

    /**
     * Unlike getHealthCheckRegistry, this method has no default, so every implementation must
     * provide a registry.
     */
    MetricRegistry getMetricRegistry();

    /**
     * Interface into an instance of the {@link HealthCheckRegistry} this
     * Ignition installation uses to gather various health checks.
     * <p>
     * The default implementation returns {@code null}.
     */
    default HealthCheckRegistry getHealthCheckRegistry() {
        // Because the default is null, callers must null-check the result before registering
        // health checks. Implementations that have a registry override this method.
        return null;
    }

    MetricHistoryManager getMetricHistoryManager();

    /**
     * Manager for the System Security Levels.
     */
    SecurityLevelManager getSecurityLevelManager();

    /**
     * Manager for the Ignition Sync subsystem.
     */
    SyncManager getSyncManager();

    /**
     * Manager for the configuration and lifecycle management of Service Connections.
     */
    ServiceConnectorManager getServiceConnectorManager();

    /**
     * Contextual access to the telemetry manager.
     *
     * @return The {@link TelemetryManager} for this context instance. The default implementation returns an
     *      empty stub implementation of {@link TelemetryManager}.
     */
    default TelemetryManager getTelemetryManager() {
        // A new anonymous stub is built on every call and keeps no fields, so nothing registered
        // through one returned manager is visible through another.
        return new TelemetryManager() {
            @Override
            public JsonObject getTelemetryData() {
                // Each call returns a fresh empty object, so a caller can modify it without
                // affecting later results.
                return new JsonObject();
            }

            // The empty body means the contributor is not stored, so getTelemetryData never
            // includes its data.
            @Override
            public void addTelemetryContributor(TelemetryContributor contributor) {

            }

            // Nothing was stored, so removal has nothing to undo. Any argument, including one that
            // was never added, is accepted without error.
            @Override
            public void removeTelemetryContributor(TelemetryContributor contributor) {

            }
        };
    }

    /**
     * The default implementation returns a stub that never produces a diagnostic bundle.
     */
    default DiagnosticsManager getDiagnosticsManager() {
        // As with telemetry, each call builds a new stateless stub, so contributors passed to one
        // returned instance are not kept anywhere.
        return new DiagnosticsManager() {
            @Override
            public @NonNull
            BundleState getBundleState() {
                // Reports Invalid rather than Generating or Valid, so a caller that checks the
                // state first learns that no bundle is ready.
                return BundleState.Invalid;
            }

            @Override
            public @NonNull
            DiagnosticsBundle getDiagnosticsBundle() {
                // The handle is a lambda implementing the single-method DiagnosticsBundle. Its
                // future has already failed, so join throws a CompletionException and get throws
                // an ExecutionException, each with the UnsupportedOperationException as the cause.
                return () -> CompletableFuture.failedFuture(
                    new UnsupportedOperationException("Stub implementation does not support diagnostic bundle.")
                );
            }

            // The empty body discards the contributor, which fits a stub that never generates a
            // bundle to write into.
            @Override
            public void addContributor(@NonNull Contributor contributor) {

            }

            @Override
            public void removeContributor(@NonNull Contributor contributor) {

            }
        };
    }

    /**
     * Manager for the Metrics Dashboard subsystem.
     */
    MetricsDashboardsManager getMetricsDashboardsManager();

    SystemEncryptionService getSystemEncryptionService();

    SecretProviderManager getSecretProviderManager();

    RestartTasksManager getRestartTasksManager();

    EntityManager getEntityManager();
}
