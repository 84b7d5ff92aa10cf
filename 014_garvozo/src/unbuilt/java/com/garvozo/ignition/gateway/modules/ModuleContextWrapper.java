/*
 * Presents an IgnitionGateway as a GatewayContext by forwarding each call to it unchanged. The
 * wrapper holds no state besides that one reference, caches nothing and adds no checks. Each
 * getter therefore returns whatever the gateway returns at the moment of the call, and any
 * exception the gateway throws reaches the caller as is. Code given this object sees only the
 * GatewayContext methods rather than the gateway's full type, yet the objects it receives are
 * exactly those the gateway hands out.
 */
package com.garvozo.ignition.gateway.modules;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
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
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.TelemetryManager;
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

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

public class ModuleContextWrapper implements GatewayContext {
    /**
     * The sole delegate; it is final and set once in the constructor, so a wrapper stays tied to
     * one gateway for its whole lifetime.
     */
    private final IgnitionGateway context;

    /**
     * Package-private, so only classes in this package can create a wrapper. A null gateway is not
     * rejected here and would fail with a NullPointerException on the first forwarded call.
     */
    ModuleContextWrapper(IgnitionGateway context) {
        this.context = context;
    }

    public GatewayLoggingManager getLoggingManager() {
        return context.getLoggingManager();
    }

    public MetricHistoryManager getMetricHistoryManager() {
        return context.getMetricHistoryManager();
    }

    public HttpClientManager getHttpClientManager() { return context.getHttpClientManager(); }

    public SecurityLevelManager getSecurityLevelManager() {
        return context.getSecurityLevelManager();
    }

    public IdpAdapterManager getIdpAdapterManager() {
        return context.getIdpAdapterManager();
    }

    /**
     * Passes the id straight through and hands back the gateway's Optional as is, so an empty
     * result comes from the gateway and never from this wrapper.
     */
    public Optional<WebAuthStrategyAdapter> getWebAuthStrategyAdapter(@Nonnull String id) {
        return context.getWebAuthStrategyAdapter(id);
    }

    /**
     * Returns the gateway's own event bus, so events posted through it reach the same subscribers
     * as events posted through the gateway directly.
     */
    public EventBus getEventBus() {
        return context.getEventBus();
    }

    public AlarmManager getAlarmManager() {
        return context.getAlarmManager();
    }

    public TaskManager getTaskManager() {
        return context.getTaskManager();
    }

    /**
     * Declared to throw Exception, so any failure while the gateway builds the DataSource from the
     * properties reaches the caller untouched.
     */
    public DataSource createDataSource(Properties props) throws Exception {
        return context.createDataSource(props);
    }

    public AuditManager getAuditManager() {
        return context.getAuditManager();
    }

    public UserSourceManager getUserSourceManager() {
        return context.getUserSourceManager();
    }

    public SecurityZoneManager getSecurityZoneManager() {
        return context.getSecurityZoneManager();
    }

    public ScheduleManager getScheduleManager() {
        return context.getScheduleManager();
    }

    /**
     * Fetches the token from the gateway on each call, so callers see the same value the gateway
     * reports everywhere else.
     */
    public UUID getInstanceToken() {
        return context.getInstanceToken();
    }

    public ImageManager getImageManager() {
        return context.getImageManager();
    }

    public DatasourceManager getDatasourceManager() {
        return context.getDatasourceManager();
    }

    public NamedQueryManager getNamedQueryManager() {
        return context.getNamedQueryManager();
    }

    public SchemaUpdater getSchemaUpdater() {
        return context.getSchemaUpdater();
    }

    public ExecutionManager getExecutionManager() {
        return context.getExecutionManager();
    }

    public ExecutorService getExecutorService() {
        return context.getExecutorService();
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return context.getScheduledExecutorService();
    }

    /**
     * Both createExecutionManager overloads forward the name and thread count, plus the thread
     * factory in the second form. Creation happens entirely in the gateway, and this wrapper keeps
     * no reference to the result.
     */
    public ExecutionManager createExecutionManager(String name, int threads) {
        return context.createExecutionManager(name, threads);
    }

    public ExecutionManager createExecutionManager(String name, int threads, ThreadFactory threadFactory) {
        return context.createExecutionManager(name, threads, threadFactory);
    }

    /**
     * getPersistenceInterface and getLocalPersistenceInterface forward to two distinct gateway
     * methods, so whether they return the same object depends on the gateway, not on this class.
     */
    public PersistenceInterface getPersistenceInterface() {
        return context.getPersistenceInterface();
    }

    public OpcConnectionManager getOpcManager() {
        return context.getOpcManager();
    }

    public GatewayNetworkManager getGatewayAreaNetworkManager() {
        return context.getGatewayAreaNetworkManager();
    }

    public GatewayProgressManager getProgressManager() {
        return context.getProgressManager();
    }

    /**
     * The state and its message come from two separate calls, so a caller reading both may see
     * values taken at different moments.
     */
    public ContextState getState() {
        return context.getState();
    }

    /**
     * Hands out the gateway's module manager itself, so anything done through it acts on the same
     * set of modules the gateway holds.
     */
    public ModuleManager getModuleManager() {
        return context.getModuleManager();
    }

    public ProjectManager getProjectManager() {
        return context.getProjectManager();
    }

    public SystemManager getSystemManager() {
        return context.getSystemManager();
    }

    public HistoryManager getHistoryManager() {
        return context.getHistoryManager();
    }

    public SmtpManager getSmtpManager() {
        return context.getSmtpManager();
    }

    public PersistenceInterface getLocalPersistenceInterface() {
        return context.getLocalPersistenceInterface();
    }

    public ScriptManager getScriptManager() {
        return context.getScriptManager();
    }

    public GatewayTagManager getTagManager() {
        return context.getTagManager();
    }

    public GatewayTagHistoryManager getTagHistoryManager() {
        return context.getTagHistoryManager();
    }

    /**
     * Forwards the factory call, so each call yields whatever deserializer the gateway creates for
     * it.
     */
    public XMLDeserializer createDeserializer() {
        return context.createDeserializer();
    }

    public DBInterface getLocalDBInterface() {
        return context.getLocalDBInterface();
    }

    public LaunchManager getLaunchManager() {
        return context.getLaunchManager();
    }

    /**
     * The standard and edge system property records come from separate gateway methods. Neither is
     * stored here, so a record replaced in the gateway is seen on the next call.
     */
    public SystemPropertiesRecord getSystemProperties() {
        return context.getSystemProperties();
    }

    @Override
    public EdgeSystemPropertiesRecord getEdgeSystemProperties() {
        return context.getEdgeSystemProperties();
    }

    public GatewaySessionManager getGatewaySessionManager() {
        return context.getGatewaySessionManager();
    }

    /**
     * Typed as Object, so callers must cast the module they get back; the id is forwarded without
     * any checks.
     */
    public Object getModule(String moduleId) {
        return context.getModule(moduleId);
    }

    public String getStateMessage() {
        return context.getStateMessage();
    }

    public ModuleServicesManager getModuleServicesManager() {
        return context.getModuleServicesManager();
    }

    /**
     * Looks up the license state for the given module id through the gateway each time, and
     * nothing per module is remembered here.
     */
    public LicenseState getLicenseState(String moduleId) {
        return context.getLicenseState(moduleId);
    }

    /**
     * The list is the gateway's own return value; this method neither copies nor wraps it.
     */
    public List<EdgeEdition> getEdgeEditions() {
        return context.getEdgeEditions();
    }

    public LicenseManager getLicenseManager() {
        return context.getLicenseManager();
    }

    public RedundancyManager getRedundancyManager() {
        return context.getRedundancyManager();
    }

    public PerformanceMonitor getPerformanceMonitor() {
        return context.getPerformanceMonitor();
    }

    public NativeLibraryManager getNativeLibraryManager() {
        return context.getNativeLibraryManager();
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return context.getExpressionFunctionFactory();
    }

    @Override
    public MessageDispatchManager getMessageDispatchManager() {
        return context.getMessageDispatchManager();
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return context.getMetricRegistry();
    }

    @Override
    public SyncManager getSyncManager() {
        return context.getSyncManager();
    }

    @Override
    public WebResourceManager getWebResourceManager() {
        return context.getWebResourceManager();
    }

    @Override
    public TelemetryManager getTelemetryManager() {
        return context.getTelemetryManager();
    }

}
