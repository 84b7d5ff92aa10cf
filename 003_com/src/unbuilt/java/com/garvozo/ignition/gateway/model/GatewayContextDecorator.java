/*
 * Forwards every GatewayContext method shown here to a context supplied at construction and
 * returns its result unchanged, so a subclass can override only the methods it wants to change and
 * inherit the rest. Nothing is cached. Each call reads through to the wrapped context when it is
 * made, so changes there show up at once. Exceptions from the wrapped context pass through, since
 * no method catches them.
 */
package com.garvozo.ignition.gateway.model;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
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
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

public abstract class GatewayContextDecorator implements GatewayContext {
    /**
     * This is the only state. It is final, so the target of delegation is fixed for the
     * decorator's whole life.
     */
    private final GatewayContext gatewayContext;

    public GatewayContextDecorator(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        // Returns the wrapped context's own instance, so a manager obtained through the decorator
        // is shared with every other user of that context.
        return gatewayContext.getDatasourceManager();
    }

    @Override
    public UserSourceManager getUserSourceManager() {
        return gatewayContext.getUserSourceManager();
    }

    @Override
    public SecurityZoneManager getSecurityZoneManager() {
        return gatewayContext.getSecurityZoneManager();
    }

    @Override
    public ScheduleManager getScheduleManager() {
        return gatewayContext.getScheduleManager();
    }

    @Override
    public AuditManager getAuditManager() {
        return gatewayContext.getAuditManager();
    }

    @Override
    public AlarmManager getAlarmManager() {
        return gatewayContext.getAlarmManager();
    }

    @Override
    public UUID getInstanceToken() {
        // The token comes from the wrapped context, so the decorator and the context it wraps
        // identify as the same gateway instance.
        return gatewayContext.getInstanceToken();
    }

    @Override
    public DBInterface getLocalDBInterface() {
        return gatewayContext.getLocalDBInterface();
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        // This and getLocalPersistenceInterface below each forward to their own counterpart; the
        // two are not interchanged.
        return gatewayContext.getPersistenceInterface();
    }

    @Override
    public PersistenceInterface getLocalPersistenceInterface() {
        return gatewayContext.getLocalPersistenceInterface();
    }

    @Override
    public DataSource createDataSource(Properties connectionProps) throws Exception {
        // The connection properties go through untouched, and any exception from creating the data
        // source reaches the caller.
        return gatewayContext.createDataSource(connectionProps);
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return gatewayContext.getSchemaUpdater();
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return gatewayContext.getExecutionManager();
    }

    @Override
    public ExecutorService getExecutorService() {
        return gatewayContext.getExecutorService();
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return gatewayContext.getScheduledExecutorService();
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return gatewayContext.getRedundancyManager();
    }

    @Override
    public GatewaySessionManager getGatewaySessionManager() {
        return gatewayContext.getGatewaySessionManager();
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return gatewayContext.getModuleServicesManager();
    }

    @Override
    public SystemPropertiesRecord getSystemProperties() {
        return gatewayContext.getSystemProperties();
    }

    @Override
    public OpcConnectionManager getOpcManager() {
        return gatewayContext.getOpcManager();
    }

    @Override
    public GatewayTagHistoryManager getTagHistoryManager() {
        return gatewayContext.getTagHistoryManager();
    }

    @Override
    public HistoryManager getHistoryManager() {
        return gatewayContext.getHistoryManager();
    }

    @Override
    public SmtpManager getSmtpManager() {
        return gatewayContext.getSmtpManager();
    }

    @Override
    public ImageManager getImageManager() {
        return gatewayContext.getImageManager();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return gatewayContext.getNamedQueryManager();
    }

    @Override
    public ContextState getState() {
        // State and message are read from the wrapped context by separate calls; a subclass that
        // overrides one should consider overriding the other so the two stay consistent.
        return gatewayContext.getState();
    }

    @Override
    public String getStateMessage() {
        return gatewayContext.getStateMessage();
    }

    @Override
    public ProjectManager getProjectManager() {
        return gatewayContext.getProjectManager();
    }

    @Override
    public ModuleManager getModuleManager() {
        return gatewayContext.getModuleManager();
    }

    @Override
    public LicenseManager getLicenseManager() {
        return gatewayContext.getLicenseManager();
    }

    @Override
    public LaunchManager getLaunchManager() {
        return gatewayContext.getLaunchManager();
    }

    @Override
    public PerformanceMonitor getPerformanceMonitor() {
        return gatewayContext.getPerformanceMonitor();
    }

    @Override
    public GatewayProgressManager getProgressManager() {
        return gatewayContext.getProgressManager();
    }

    @Override
    public NativeLibraryManager getNativeLibraryManager() {
        return gatewayContext.getNativeLibraryManager();
    }

    @Override
    public MessageDispatchManager getMessageDispatchManager() {
        return gatewayContext.getMessageDispatchManager();
    }

    @Override
    public GatewayNetworkManager getGatewayAreaNetworkManager() {
        return gatewayContext.getGatewayAreaNetworkManager();
    }

    @Override
    public TaskManager getTaskManager() {
        return gatewayContext.getTaskManager();
    }

    @Override
    public GatewayLoggingManager getLoggingManager() {
        return gatewayContext.getLoggingManager();
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return gatewayContext.getMetricRegistry();
    }

    @Override
    public MetricHistoryManager getMetricHistoryManager() {
        return gatewayContext.getMetricHistoryManager();
    }

    @Override
    public ScriptManager getScriptManager() {
        return gatewayContext.getScriptManager();
    }

    @Override
    public XMLDeserializer createDeserializer() {
        // Whether this yields a new deserializer on each call is decided by the wrapped context;
        // the decorator adds no caching of its own.
        return gatewayContext.createDeserializer();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return gatewayContext.getExpressionFunctionFactory();
    }

    @Override
    public Object getModule(String moduleId) {
        // The module object is returned as Object, so callers must cast it to the type they
        // expect.
        return gatewayContext.getModule(moduleId);
    }

    @Override
    public LicenseState getLicenseState(String moduleName) {
        // The module name is passed through unchanged, so lookup rules, such as case handling, are
        // those of the wrapped context.
        return gatewayContext.getLicenseState(moduleName);
    }

    @Override
    public EventBus getEventBus() {
        return gatewayContext.getEventBus();
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int maxThreads) {
        // Both overloads of createExecutionManager forward their arguments one to one to the
        // matching overload of the wrapped context, so the thread counts and factory are applied
        // there.
        return gatewayContext.createExecutionManager(name, maxThreads);
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int initThreads, ThreadFactory factory) {
        return gatewayContext.createExecutionManager(name, initThreads, factory);
    }

    @Override
    public GatewayTagManager getTagManager() {
        return gatewayContext.getTagManager();
    }

    @Override
    public SystemManager getSystemManager() {
        return gatewayContext.getSystemManager();
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return gatewayContext.getWebResourceManager();
    }

    @Override
    public HttpClientManager getHttpClientManager() {
        return gatewayContext.getHttpClientManager();
    }

    @Override
    public SecurityLevelManager getSecurityLevelManager() {
        return gatewayContext.getSecurityLevelManager();
    }

    @Override
    public IdpAdapterManager getIdpAdapterManager() {
        return gatewayContext.getIdpAdapterManager();
    }

    @Override
    public Optional<WebAuthStrategyAdapter> getWebAuthStrategyAdapter(@Nonnull String type) {
        // The Optional comes straight from the wrapped context; an empty result means it has no
        // adapter for that type, and the decorator does not look elsewhere.
        return gatewayContext.getWebAuthStrategyAdapter(type);
    }
}
