/*
 * Implements GatewayContext by forwarding each call to one IgnitionGateway instance supplied at
 * construction, so code holding this object reaches the gateway's managers, executors, registries
 * and state through the GatewayContext type alone. No method adds logic, caching or checks: each
 * returns exactly what the matching gateway method returns at the moment of the call, and any
 * exception the gateway throws passes straight through to the caller. The only state is the final
 * gateway reference, set once in the constructor and never replaced, so every caller of a given
 * wrapper reaches the same underlying gateway.
 */
package com.garvozo.ignition.gateway.modules;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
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
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManager;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.clientcomm.GatewaySessionManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.images.ImageManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.mail.EmailProfileManager;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardsManager;
import com.garvozo.ignition.gateway.model.DiagnosticsManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.TelemetryManager;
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

import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.sql.DataSource;

/**
 * Every public method is a single delegation line; adding a method to the interface means adding
 * one more pass-through here that calls the same-named gateway method.
 */
public class ModuleContextWrapper implements GatewayContext {

	/**
	 * The target of every delegated call; final and assigned only in the constructor, so a wrapper
	 * can never be pointed at another gateway after creation.
	 */
	private final IgnitionGateway context;

	/**
	 * Stores the gateway without a null check, so a null argument is not rejected here and instead
	 * surfaces as a NullPointerException on the first forwarded call.
	 */
	public ModuleContextWrapper(IgnitionGateway context) {
		this.context = context;
	}

	public GatewayLoggingManager getLoggingManager() {
		return context.getLoggingManager();
	}

	public MetricHistoryManager getMetricHistoryManager() {
		return context.getMetricHistoryManager();
	}

	public SecurityLevelManager getSecurityLevelManager() {
		return context.getSecurityLevelManager();
	}

	/**
	 * Returns the gateway's Guava EventBus object itself, with no wrapper bus in between, so
	 * subscribers registered or events posted through it act directly on that bus.
	 */
	public EventBus getEventBus() {
		return context.getEventBus();
	}

	public EntityManager getEntityManager() {
		return context.getEntityManager();
	}

	public AlarmManager getAlarmManager() {
		return context.getAlarmManager();
	}

	/**
	 * The properties object is passed on unchanged, and whatever checked exception the gateway
	 * raises while building the DataSource reaches the caller unwrapped.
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
	 * The token is fetched from the gateway on every call rather than copied at construction, so
	 * it always matches what the gateway reports at that moment.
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

	/**
	 * The wrapper creates no executors of its own; this and the scheduled variant below hand back
	 * whatever executor objects the gateway exposes.
	 */
	public ExecutorService getExecutorService() {
		return context.getExecutorService();
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return context.getScheduledExecutorService();
	}

	/**
	 * Thread name and thread count are forwarded unchanged; this overload leaves thread creation
	 * to the gateway, while the three-argument form below also passes a caller-supplied
	 * ThreadFactory.
	 */
	public ExecutionManager createExecutionManager(String threadName, int numThreads) {
		return context.createExecutionManager(threadName, numThreads);
	}

	public ExecutionManager createExecutionManager(String threadName, int numThreads, ThreadFactory factory) {
		return context.createExecutionManager(threadName, numThreads, factory);
	}

	/**
	 * Two persistence interfaces are exposed, this one and getLocalPersistenceInterface; each
	 * forwards to its own same-named gateway method, so which one a caller gets depends only on
	 * which method it calls.
	 */
	public PersistenceInterface getPersistenceInterface() {
		return context.getPersistenceInterface();
	}

	/**
	 * Returns an OpcConnectionManager, a different type from the OPCManager returned by
	 * getOPCManager near the end of the class; the names differ only in case, so pick by the type
	 * needed.
	 */
	public OpcConnectionManager getOpcManager() {
		return context.getOpcManager();
	}

	public GatewayNetworkManager getGatewayNetworkManager() {
		return context.getGatewayNetworkManager();
	}

	public GatewayProgressManager getProgressManager() {
		return context.getProgressManager();
	}

	/**
	 * State and getStateMessage are read by two separate gateway calls; nothing here ties them
	 * together, so a caller wanting both gets two independent reads.
	 */
	public ContextState getState() {
		return context.getState();
	}

	public ModuleManager getModuleManager() {
		return context.getModuleManager();
	}

	public ConfigurationManager getConfigurationManager() {
		return context.getConfigurationManager();
	}

	public ProjectManager getProjectManager() {
		return context.getProjectManager();
	}

	public SystemManager getSystemManager() {
		return context.getSystemManager();
	}

	public StoreAndForwardManager getStoreAndForwardManager() {
		return context.getStoreAndForwardManager();
	}

	public EmailProfileManager getEmailProfileManager() {
		return context.getEmailProfileManager();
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

	public TagHistoryManager getTagHistoryManager() {
		return context.getTagHistoryManager();
	}

	/**
	 * A fresh call is made to the gateway each time; the wrapper keeps no deserializer, so each
	 * caller gets whatever the gateway's createDeserializer produces.
	 */
	public XMLDeserializer createDeserializer() {
		return context.createDeserializer();
	}

	public DBInterface getLocalDBInterface() {
		return context.getLocalDBInterface();
	}

    /**
     * Distinct from getSystemProperties further down, which returns a SystemPropertiesRecord from
     * a different gateway method rather than this manager.
     */
    public SystemPropertiesManager getSystemPropertiesManager() {
        return context.getSystemPropertiesManager();
    }

	public GatewaySessionManager getGatewaySessionManager() {
		return context.getGatewaySessionManager();
	}

	/**
	 * The module id is forwarded as given, with no null or blank check here, so how an unknown id
	 * is answered is decided entirely by the gateway.
	 */
	public GatewayModuleHook getModule(String moduleId) {
		return context.getModule(moduleId);
	}

	public String getStateMessage() {
		return context.getStateMessage();
	}

	public ModuleServicesManager getModuleServicesManager() {
		return context.getModuleServicesManager();
	}

    public ApiTokenManager getApiTokenManager() {
        return context.getApiTokenManager();
    }

	/**
	 * Same pass-through rule as getModule: the id is not validated, so the result for any id,
	 * known or not, comes straight from the gateway.
	 */
	public LicenseState getLicenseState(String moduleId) {
		return context.getLicenseState(moduleId);
	}

    /**
     * The list object comes back exactly as the gateway returned it; the wrapper makes no copy of
     * its own.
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

	public FunctionFactory getExpressionFunctionFactory() {
		return context.getExpressionFunctionFactory();
	}

	public MessageDispatchManager getMessageDispatchManager() {
		return context.getMessageDispatchManager();
	}

	/**
	 * Hands out the gateway's Dropwizard Metrics registry object, so metrics registered through it
	 * land in that same registry rather than a per-wrapper one.
	 */
	@Override
	public MetricRegistry getMetricRegistry() {
		return context.getMetricRegistry();
	}

	/**
	 * Like the metric registry, health checks registered through this object are added to the
	 * gateway's HealthCheckRegistry itself.
	 */
	@Override
	public HealthCheckRegistry getHealthCheckRegistry() {
		return context.getHealthCheckRegistry();
	}

    @Override
    public SyncManager getSyncManager() {
        return context.getSyncManager();
    }

    public WebResourceManager getWebResourceManager() {

        return context.getWebResourceManager();
    }

    public TelemetryManager getTelemetryManager() {
        return context.getTelemetryManager();
    }

    public DiagnosticsManager getDiagnosticsManager() {
        return context.getDiagnosticsManager();
    }

    public MetricsDashboardsManager getMetricsDashboardsManager() {
        return context.getMetricsDashboardsManager();
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return context.getSystemEncryptionService();
    }

    @Override
    public SecretProviderManager getSecretProviderManager() {
        return context.getSecretProviderManager();
    }

    @Override
    public RestartTasksManager getRestartTasksManager() {
        return context.getRestartTasksManager();
    }

    public ServiceConnectorManager getServiceConnectorManager() {
        return context.getServiceConnectorManager();
    }

    @Override
    public SystemPropertiesRecord getSystemProperties() {
        return context.getSystemProperties();
    }

    @Override
    public TaskManager getTaskManager() {
        return context.getTaskManager();
    }

    @Override
    public SmtpManager getSmtpManager() {
        return context.getSmtpManager();
    }

    @Override
    public HistoryManager getHistoryManager() {
        return context.getHistoryManager();
    }

    /**
     * Returns OPCManager, not the OpcConnectionManager given by getOpcManager; each comes from its
     * own gateway method.
     */
    @Override
    public OPCManager getOPCManager() {
        return context.getOPCManager();
    }
}
