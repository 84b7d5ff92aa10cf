/*
 * Runs the gateway process. main builds one instance, points logback at its configuration file and
 * starts the web manager; the rest of the boot runs only when init is called. init queues
 * initInternal, which loads context properties and bundles and then queues initRedundancy.
 * initRedundancy applies any recent restore file and passes a ContextStartup to the redundancy
 * manager. startupInternal builds, sets up and starts every manager in a fixed order before
 * setting RUNNING. The instance also serves as the GatewayContext that hands out managers,
 * executors, cached system-properties records and classloaders, and offers licensing, backup,
 * password-reset and script helpers; shutdown tears it all down in its own order.
 */
package com.garvozo.ignition.gateway;

import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.garvozo.catapult.GcuRequestServer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManagerImpl;
import com.garvozo.ignition.gateway.alert.notification.AlertNotificationManager;
import com.garvozo.ignition.gateway.alert.notification.AlertNotificationManagerImpl;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageManager;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageManagerImpl;
import com.garvozo.ignition.gateway.audit.AbstractAuditManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditManagerImpl;
import com.garvozo.ignition.gateway.audit.EdgeAuditManager;
import com.garvozo.ignition.gateway.auth.adapter.AuthAdapter;
import com.garvozo.ignition.gateway.auth.adapter.registry.AdapterRegistry;
import com.garvozo.ignition.gateway.auth.federation.FederationRoutes;
import com.garvozo.ignition.gateway.auth.idp.IdpAdapterManagerImpl;
import com.garvozo.ignition.gateway.auth.idp.PersistentRecordIdpAdapterConfigService;
import com.garvozo.ignition.gateway.auth.idp.PersistentRecordIdpAdapterUserHistoryService;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapter;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperAdapter;
import com.garvozo.ignition.gateway.auth.mapper.attr.expr.ExpressionAttributeMapperAdapter;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.auth.saml.SAMLRoutes;
import com.garvozo.ignition.gateway.auth.security.level.PersistentRecordSecurityLevelConfigService;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManager;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManagerImpl;
import com.garvozo.ignition.gateway.auth.security.level.policy.DerivedSecurityLevelPolicyAdapter;
import com.garvozo.ignition.gateway.auth.security.level.policy.expr.ExpressionSecurityLevelPolicyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.OIDCWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.oidc.ignition.IgnitionWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManagerImpl;
import com.garvozo.ignition.gateway.bootstrap.BootstrapFileUtils;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.clientcomm.designer.DesignerConcurrencyManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManagerImpl;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.MessageDispatchManagerImpl;
import com.garvozo.ignition.gateway.config.ConfigurationManagerImpl;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerImpl;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerInternal;
import com.garvozo.ignition.gateway.datasource.EdgeDatasourceManagerImpl;
import com.garvozo.ignition.gateway.db.namedquery.GatewayNamedQueryManager;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.fallback.FallbackSocketController;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.history.EdgeHistoryManagerImpl;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.history.HistoryManagerImpl;
import com.garvozo.ignition.gateway.http.HttpClientManager;
import com.garvozo.ignition.gateway.http.HttpClientManagerImpl;
import com.garvozo.ignition.gateway.i18n.LocalizationManagerImpl;
import com.garvozo.ignition.gateway.i18n.translation.TranslationManagerImpl;
import com.garvozo.ignition.gateway.images.ImageManagerImpl;
import com.garvozo.ignition.gateway.launch.DesignerLaunchHandler;
import com.garvozo.ignition.gateway.launch.LaunchManagerImpl;
import com.garvozo.ignition.gateway.launch.NativeLaunchManager;
import com.garvozo.ignition.gateway.launch.NativeLaunchManagerImpl;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.LocalDBManagerImpl;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManagerImpl;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManagerImpl;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.NativeLibraryManagerImpl;
import com.garvozo.ignition.gateway.modules.OptionalLibParser;
import com.garvozo.ignition.gateway.multicast.MulticastScheduler;
import com.garvozo.ignition.gateway.opc.OpcConnectionManagerImpl;
import com.garvozo.ignition.gateway.project.EdgeProjectManager;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.project.ProjectSchemaUpdater;
import com.garvozo.ignition.gateway.project.records.ProjectRecordConverter;
import com.garvozo.ignition.gateway.quickstart.QuickStart;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.script.GatewayOpcUtilities;
import com.garvozo.ignition.gateway.script.GatewayProjectUtilities;
import com.garvozo.ignition.gateway.script.GatewayScriptManagerHolder;
import com.garvozo.ignition.gateway.script.GatewaySecurityUtilities;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.script.GatewayUserUtilities;
import com.garvozo.ignition.gateway.script.LegacyGatewayTagUtilities;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOpcFunctions;
import com.garvozo.ignition.gateway.search.SearchProviderManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManagerImpl;
import com.garvozo.ignition.gateway.services.PlatformModuleService;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManagerImpl;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.smtp.SmtpManager;
import com.garvozo.ignition.gateway.smtp.SmtpManagerImpl;
import com.garvozo.ignition.gateway.sqltags.history.GatewayTagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManagerImpl;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sync.SyncManager;
import com.garvozo.ignition.gateway.sync.SyncManagerImpl;
import com.garvozo.ignition.gateway.system.SystemManager;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagManagerImpl;
import com.garvozo.ignition.gateway.tasks.TaskManager;
import com.garvozo.ignition.gateway.tasks.TaskManagerImpl;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.IgnitionSocketImplFactory;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.pages.config.routes.ActivationServiceCalls;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.core.util.resource.UrlResourceStream;
import org.apache.wicket.core.util.resource.locator.IResourceStreamLocator;
import org.apache.wicket.core.util.resource.locator.ResourceStreamLocator;
import org.apache.wicket.core.util.resource.locator.caching.CachingResourceStreamLocator;
import org.apache.wicket.resource.loader.IStringResourceLoader;
import org.apache.wicket.settings.IResourceSettings;
import org.apache.wicket.util.resource.IResourceStream;
import org.json.JSONException;
import org.slf4j.LoggerFactory;

import fenmevik.dataset.SQuery;

public class IgnitionGateway implements GatewayContext {
    public static final String PLATFORM_LOGO = "platform_logo.png";
    // Prefixes and file name formats of backup files to restore on startup.
    public static final String RESTORE_STANDARD = "__restore_";
    /**
     * The %s is filled with a creation timestamp. getCreationTimestamp reads back the text between
     * the last underscore and the first dot, so __restore_12345.gwbk yields 12345.
     */
    public static final String RESTORE_FILENAME = "__restore_%s.gwbk";

    /**
     * Marks a restore that should leave the gateway disabled. When initRedundancy sees this prefix
     * it sets startupDisabled, and startupInternal then disables the databases and every project.
     * This text also contains RESTORE_STANDARD, so the standard-prefix test in getRecentBackupFile
     * already accepts these names.
     */
    public static final String RESTORE_DISABLED = "__restore_disabled_";
    public static final String RESTORE_DISABLED_FILENAME = "__restore_disabled_%s.gwbk";

    /**
     * Marks a backup made for redundant state transfer. initRedundancy checks this prefix before
     * the disabled one; on a match it turns off auto backups and flags the startup as coming from
     * a cluster join. The text does not contain RESTORE_STANDARD, because only one underscore
     * precedes restore, so getRecentBackupFile tests it separately.
     */
    public static final String STATE_XFER = "__state_restore_";
    public static final String STATE_XFER_FILENAME = "__state_restore_%s.gwbk";

    /**
     * Optional key/value file in the data directory. getInitFileProperties reads it during
     * startup, and hideInitFile then copies it to init.properties.bak and deletes the original, so
     * its values apply to one boot only.
     */
    public static final String INITIAL_PROPS_FILE = "init.properties";
    @Deprecated
    public static final int FRAMEWORK_VERSION = 7;
    //gateway system event logger
    public static final String SYSTEM_EVENT_ID = "GatewayContextImpl.systemEvent";
    /**
     * Metric name registered in metricRegistry when setState first reaches RUNNING. The gauge
     * reports startupSeconds as a double.
     */
    public static final String STARTUP_SECONDS_GAUGE = "GatewayContextImpl.startupSecondsGauge";
    /**
     * Process-wide pools created once in the static initializer and returned by getExecutorService
     * and getScheduledExecutorService. shutdown stops executor and the private engines but leaves
     * these pools running.
     */
    private static final ExecutorService sharedExecutorService;
    private static final ScheduledExecutorService sharedScheduledExecutorService;
    /**
     * Accepts names ending in .jar in any letter case, so Driver.JAR matches. Used by
     * initJarFolder and initGatewayLanguageJars.
     */
    private static final FilenameFilter JARFILE_FILTER_NORMAL;
    private static final String SYSTEM_MAP_HANDLER_PROTOCOL = "scadarail.get-system-map";

    /**
     * Set by main after construction and cleared by shutdown. get therefore returns null before
     * main has built the gateway and again after a shutdown.
     */
    private static IgnitionGateway instance;
    /**
     * Records the working directory as gateway.base and fixes the logback configuration path
     * before constructing the gateway, because the constructor already starts the logging manager
     * and logs. The instance is published through get before start runs, so code reached from
     * start can find it.
     */
    public static void main(String[] args) throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("gateway.base", userDir);

        initSystemLoggingConfig();

        IgnitionGateway gateway = new IgnitionGateway();
        instance = gateway;
        gateway.start();
    }
    public static IgnitionGateway get() {
        return instance;
    }

    private static void initSystemLoggingConfig() {
        // Fills the property only when it is absent or empty, so a logback.configurationFile given
        // on the command line wins. Otherwise logback.xml in the data directory is used.
        if ("".equals(System.getProperty("logback.configurationFile", ""))) {
            // allow logging override of the default logback.xml
            System.setProperty("logback.configurationFile", WebResourceManagerImpl.getDataDir() + File.separator + "logback.xml");
        }
    }

    static {
        ApplicationScope.init(1);

        sharedExecutorService = Executors.newCachedThreadPool(
            new NamedThreadFactory("platform-executor")
        );

        // One core thread per available processor, for example 8 on an eight-processor host, all
        // named from the platform-scheduled-executor factory.
        sharedScheduledExecutorService = Executors.newScheduledThreadPool(
            Runtime.getRuntime().availableProcessors(),
            new NamedThreadFactory("platform-scheduled-executor")
        );

        JARFILE_FILTER_NORMAL = (dir, name) -> name.toLowerCase().endsWith(".jar");
    }

    /**
     * Built through getLogger, so events logged with the event methods go to the SYSTEM_EVENT_ID
     * event system.
     */
    private final LoggerEx log = getLogger();

    /**
     * Guards init so that initInternal is queued at most once per instance.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Gateway-wide event bus. AsyncEventBus dispatches to subscribers on its own cached pool of
     * gateway-eventbus threads, so code that posts does not run subscribers on its own thread.
     */
    private final EventBus eventBus = new AsyncEventBus("gateway", Executors.newCachedThreadPool(new NamedThreadFactory("gateway-eventbus")));

    private NativeLibraryManagerImpl moduleExportsClassLoader;
    private NonLockingUrlClassLoader jdbcClassloader;

    /** The main classloader used for the entire runtime */
    private final ClassLoader classloader;

    /**
     * Current lifecycle state. It is changed only through setState, which also copies it into the
     * contextState attribute of the servlet context.
     */
    private ContextState state = ContextState.STOPPED;
    /**
     * startTimestamp is set at the start of initInternal, and startupSeconds is derived from it
     * when the state becomes RUNNING. A boot that reaches RUNNING 42 seconds after that point
     * stores 42.
     */
    private Instant startTimestamp;
    private long startupSeconds;
    /**
     * Text shown alongside the state: Not Started at first, null once RUNNING, and the stop
     * message passed to shutdown after that.
     */
    private String stateMessage = "Not Started";
    //fault info
    private Throwable faultReason = null;

    private BundleUtil baseBundle;

    private BasicExecutionEngine executor;

    /**
     * Named engines created by createExecutionManager. The map is synchronized for single calls,
     * and compound check-then-put work also locks on the map itself.
     */
    private final Map<String, BasicExecutionEngine> privateExecutors;

    private RedundancyManagerImpl redundancyManager;
    private ModuleManagerImpl moduleManager;
    private ConfigurationManagerImpl configurationManager;
    private QuickStart quickStart;
    private LocalDBManagerImpl dbManager;
    private DatasourceManagerInternal datasourceManager;
    private UserSourceManagerImpl userSourceManager;
    private AbstractAuditManager auditManager;
    private AlarmManagerImpl alarmManager;
    private AlertStorageManagerImpl alertStorageManager;
    private AlertNotificationManagerImpl alertNotificationManager;
    private OpcConnectionManagerImpl opcManager;
    private TagHistoryManagerImpl tagHistManager;
    private GatewayTagManagerImpl tagManager;
    private SearchProviderManager searchManager;
    private IgnitionProjectManager projectManager;
    private GatewayNamedQueryManager gatewayNamedQueryManager;
    private final SystemManagerImpl systemManager;
    private ImageManagerImpl imageManager;
    private HistoryManagerImpl historyManager;
    private GatewaySessionManagerImpl gatewaySessionManager;
    private DesignerConcurrencyManager designerConcurrencyManager;
    private LaunchManagerImpl launchManager;
    private ModuleServicesManagerImpl moduleServicesManager;
    private ScheduledBackupManager scheduledBackupManager;
    private MulticastScheduler multicastScheduler;
    private GatewayProgressManagerImpl progressManager;
    private GatewayScriptManagerHolder gatewayScriptManagerHolder;
    private NativeLaunchManager nativeLaunchManager;
    private ScheduleManagerImpl scheduleManager;
    private FallbackSocketController fallbackSocketController;
    private MessageDispatchManagerImpl messageDispatchManager;
    private TaskManagerImpl taskManager;
    private SyncManagerImpl syncManager;
    private TelemetryManagerImpl telemetryManager;

    private final LocalizationManagerImpl localizationManager = new LocalizationManagerImpl();
    private TranslationManagerImpl translationManagerImpl;
    private GatewayAreaNetworkManagerImpl ganManager;
    private SmtpManager smtpManager;
    private MetricHistoryManagerImpl metricHistoryManager;
    private final GatewayLoggingManagerImpl loggingManager;

    private SecurityZoneManagerImpl securityZoneManager;

    private HttpClientManagerImpl httpClientManager;

    private OIDCProviderManager oidcProviderManager;

    private AdapterRegistry<WebAuthStrategyAdapter> webAuthStrategyAdapterRegistry;

    private PersistentRecordSecurityLevelConfigService securityLevelConfigService;
    private SecurityLevelManagerImpl securityLevelManager;

    private PersistentRecordIdpAdapterConfigService idpAdapterConfigService;
    private PersistentRecordIdpAdapterUserHistoryService idpAdapterUserHistoryService;
    private IdpAdapterManagerImpl idpAdapterManager;

    /**
     * Cached copies of the record with id 0. getSystemProperties and getEdgeSystemProperties load
     * them on demand, and the record listeners registered in initInternal reset them to null.
     */
    private SystemPropertiesRecord sysProps;
    private EdgeSystemPropertiesRecord edgeSystemProps;
    // lock protects both sysProps and edgeSystemProps
    private final Object sysPropsLock = new Object();

    private WebResourceManagerImpl webManager;

    private File etcDir;
    /**
     * A new random UUID on every boot. It is written to .context.tmp in the data directory and
     * returned by getInstanceToken.
     */
    private UUID sessionToken;

    /**
     * Both are set through updateInstallProperties. wrapperConfName keeps its current value when
     * that call passes a null file name.
     */
    private String arch = "";
    private String wrapperConfName = "ignition.conf";

    //Map to hold all the properties for this context.
    private Properties contextProperties;
    /**
     * systemJars and unpackedSystemJars are filled by initSystemJars, and initClientLanguageJars
     * adds to systemJars. optionalLibraryJars is loaded on first use by getOptionalLibraryJars.
     */
    private Map<String, JarFile> systemJars;
    private Map<String, JarFile> unpackedSystemJars;
    private Map<String, List<JarFile>> optionalLibraryJars;

    //hash of the zipped 3rd party python script modules
    private String thirdPartyScriptModulesHash = null;

    /**
     * Built lazily by getExpressionFunctionFactory and rebuilt by configureFunctionFactory on
     * every module add, remove, start or stop event.
     */
    private FunctionFactory expressionFactory;

    /**
     * performanceMonitor stays null until late in startupInternal. perfStatusTags is started
     * before the monitor exists, so its refresh has to check for null.
     */
    PerformanceMonitor performanceMonitor;
    PerformanceStatusTagManager perfStatusTags = new PerformanceStatusTagManager();

    MetricRegistry metricRegistry = new MetricRegistry();

    /**
     * isShutdown turns a repeated shutdown call into a no-op. shutdownHooks is created by the
     * first addShutdownHook and taken over by runShutdownHooks. services holds the platform
     * services started by initPlatformModuleServices.
     */
    private boolean isShutdown = false;
    private List<Thread> shutdownHooks;
    List<PlatformModuleService> services;


    public IgnitionGateway() {
        try {
            // A JVM accepts only one socket implementation factory. A second attempt throws a
            // SocketException, which is an IOException, so it is logged here and construction goes
            // on.
            Socket.setSocketImplFactory(new IgnitionSocketImplFactory());
        } catch (IOException e) {
            getLogger().error("Unable to set SocketImplFactory: " + e.getMessage(), e);
        }
        //Create the GatewayLogManager
        loggingManager = new GatewayLoggingManagerImpl();
        // Started before anything else logs through the gateway logging manager. shutdown stops it
        // as its very last step.
        loggingManager.startup();
        ((LoggerContext)LoggerFactory.getILoggerFactory()).getLoggerContextRemoteView().getPropertyMap().remove("HOSTNAME");

        // Captured once and passed into the module-export and JDBC classloaders that initInternal
        // and reloadJDBCClassLoader build later.
        classloader = Thread.currentThread().getContextClassLoader();

        // The shared executor's pool size can be set by system property, default 12.
        int sharedExecPoolSize = Integer.parseInt(
            System.getProperty(
                "ignition.shared.exec.poolsize", "12"
            ));
        // The pool-size property must parse as an int; text such as twelve throws
        // NumberFormatException out of the constructor. Without the property, 12 is used.
        executor = new BasicExecutionEngine(sharedExecPoolSize, "gateway-shared-exec-engine");
        privateExecutors = Collections.synchronizedMap(new HashMap<>());

        try {
            webManager = new WebResourceManagerImpl(sharedExecutorService, sharedScheduledExecutorService);
        }
        catch (Exception e) {
            log.error("Error initializing web manager: ", e);
        }

        try {
            // The request server starts from inside the constructor, using the data directory. If
            // it cannot start, the process exits with code -1 instead of continuing half-built.
            GcuRequestServer im = new GcuRequestServer(new GcuInterface(webManager), WebResourceManagerImpl.getDataDir());
            im.start();
        }
        catch (Exception e) {
            log.error("Error starting the GCU Request Server: ", e);
            System.exit(-1);
        }

        systemManager = new SystemManagerImpl();

        try {
            // startupInternal later calls SecureRandomProvider.get(), so initialization has to
            // succeed here. A missing algorithm records faultReason and sets the state to FAULTED.
            SecureRandomProvider.initialize();
        } catch (NoSuchAlgorithmException e) {
            log.error("Error initializing secure random.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
        }
    }

    /**
     * Starts only the web manager. The managers, properties and restore handling are brought up
     * later through init.
     */
    private void start() throws Exception {
        webManager.start();
    }

    /**
     * Call "startup" asynchronously to boot the context up.
     */
    public void init() {
        // compareAndSet changes the flag only for the first caller, so repeated or concurrent init
        // calls queue initInternal just once.
        if (initialized.compareAndSet(false, true)) {
            // queue the startup task to be run asynchronously
            executor.executeOnce(IgnitionGateway.this::initInternal);
        }
    }

    /**
     * Internal initialization - only call once to initialize the context.
     */
    private void initInternal() {
        // Runs on the execution engine. It records the start time, sets STARTING, builds the
        // module-export and JDBC classloaders, writes the session token, and then loads context
        // properties and bundles. If either load fails, faultReason and FAULTED are set and the
        // method returns before the record listeners, the redundancy task and the web i18n setup
        // are installed.
        startTimestamp = Instant.now();
        setState(ContextState.STARTING);

        moduleExportsClassLoader = new NativeLibraryManagerImpl(
            classloader,
            new File(systemManager.getTempDir(), "module_exports")
        );

        log.info("Starting Ignition " + BundleUtil.get().getPlatformVersion());

        //Create the jdbc classloader.
        reloadJDBCClassLoader();

        // Write the unique context token (which is different every time the context is created) to a temp file.
        sessionToken = SecureRandomProvider.get().nextUUID();
        // The token bytes go to .context.tmp in the data directory. A failed write is only a
        // warning, and the boot continues with the token still held in memory.
        File sessionTokenFile = GatewayUtils.getSubFile(getSystemManager().getDataDir(), ".context.tmp");
        try {
            FileUtils.writeByteArrayToFile(sessionTokenFile, TypeUtilities.toByteArray(sessionToken));
        }
        catch (IOException ex) {
            log.warn("Unable to write temporary context token.", ex);
        }
        try {
            initContextProperties();
        } catch (IOException e) {
            log.error("Error during startup while initializing context properties.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        try {
            initBundleUtil();
        } catch (MissingResourceException e) {
            log.error("Error during startup while initializing resource bundle.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        // Only the exact text false turns auto backups off. A missing property, which reads as
        // null, or any other value such as FALSE leaves them on. upgradeProps has already set this
        // key to true for older property files.
        final boolean useAutoBackups = !"false".equals(getContextProperty("context.startup.useautobackups"));

        // Any add, update or delete of a SystemPropertiesRecord drops the cached copy while
        // holding sysPropsLock, so the next getSystemProperties call reads row 0 again from the
        // persistence interface.
        SystemPropertiesRecord.META.addRecordListener(new IRecordListener<>() {
            @Override
            public void recordAdded(SystemPropertiesRecord record) {
                clear();
            }

            @Override
            public void recordDeleted(KeyValue key) {
                clear();
            }

            @Override
            public void recordUpdated(SystemPropertiesRecord record) {
                clear();
            }

            private void clear() {
                synchronized (sysPropsLock) {
                    sysProps = null; // clear the cached copy until re-requested
                }
            }
        });

        // The same cache reset for the edge properties record, under the same lock, so the two
        // caches never change while a reader holds that lock.
        EdgeSystemPropertiesRecord.META.addRecordListener(new IRecordListener<>() {
            @Override
            public void recordUpdated(EdgeSystemPropertiesRecord record) {
                clear();
            }

            @Override
            public void recordAdded(EdgeSystemPropertiesRecord record) {
                clear();
            }

            @Override
            public void recordDeleted(KeyValue key) {
                clear();
            }

            private void clear() {
                synchronized (sysPropsLock) {
                    edgeSystemProps = null;
                }
            }
        });

        // Redundancy setup and any restore run as a separate task on the engine, so initInternal
        // returns without waiting for them. The ContextStartup carries the auto-backup choice into
        // initRedundancy.
        executor.executeOnce(() -> {
            ContextStartup startupState = new ContextStartup();
            startupState.setContext(IgnitionGateway.this);

            startupState.setUseAutoBackups(useAutoBackups);
            initRedundancy(startupState);
        });

        // Runs right after the redundancy task is queued and may finish before that task starts.
        // It needs baseBundle, which initBundleUtil set above.
        initWicketI18N();
    }

    /**
     * Creates the redundancy manager, picks the newest recent restore file in the data directory,
     * checks the version in its backupinfo.xml, and records an accepted file on the ContextStartup
     * before calling redundancyManager.startup. The restore file is deleted in the finally block
     * whether or not it was accepted. The project backup file is deleted only after startup
     * returns normally. Any exception sets faultReason and FAULTED.
     */
    private void initRedundancy(ContextStartup startupState) {
        try {
            redundancyManager = new RedundancyManagerImpl();
            redundancyManager.setup(IgnitionGateway.this);

            File backupFile = getRecentBackupFile(getSystemManager().getDataDir().listFiles());
            boolean isStateTransfer = false;
            boolean startupDisabled = false;
            // Checks the name in this order. The state-transfer prefix wins; otherwise the
            // disabled prefix sets startupDisabled. A plain __restore_ file leaves both flags
            // false and restores with everything enabled.
            if (backupFile != null) {
                String backupFileName = backupFile.getName();
                if (backupFileName.contains(STATE_XFER)) {
                    isStateTransfer = true;
                    startupDisabled = false;
                } else if (backupFileName.contains(RESTORE_DISABLED)) {
                    startupDisabled = true;
                }
            }

            try {
                File projectBackupFile = null;
                if (backupFile != null) {
                    log.info(String.format("Restoring system due to %s...", isStateTransfer ? "redundant state transfer" : "user initiated restore"));

                    if (isStateTransfer) {
                        startupState.setUseAutoBackups(false);
                        startupState.setStateFromClusterJoin(true);
                    }

                    projectBackupFile = getRecentProjectBackupFiles(getSystemManager().getDataDir().listFiles());

                    byte[] backupInfoBytes = GatewayUtils.unzipFile(backupFile, "backupinfo.xml");
                    // A zip without backupinfo.xml is not restored, but the finally block below
                    // still deletes it.
                    if (backupInfoBytes == null) {
                        log.warn("Backup file missing backupinfo.xml. Ignoring.");
                    } else {
                        BackupRestoreDelegate.BackupInfo backupInfo = BackupRestoreDelegate.BackupInfo.fromXML(new ByteArrayInputStream(backupInfoBytes));

                        // For a platform version P, a backup made at P or earlier is accepted, as
                        // is any dev build on either side. A backup newer than P is only logged,
                        // and no file is set on startupState, so startup runs without a restore.
                        if (backupInfo.getVersion().isDev() || BundleUtil.get().getPlatformVersion().isDev() ||
                            backupInfo.getVersion().compareTo(BundleUtil.get().getPlatformVersion()) <= 0) {
                            // backups from the same or an older version (or dev builds) are restored
                            startupState.setStartupDisabled(startupDisabled);
                            startupState.setBackupFile(backupFile);
                        } else {
                            log.error(String.format("Error during restore. Cannot restore backup from future version %s.", backupInfo.getVersion()));
                        }
                    }
                }

                // Called even when no backup was found or the backup was rejected. In that case
                // startupState carries only the auto-backup and cluster-join flags.
                redundancyManager.startup(startupState);

                if (projectBackupFile != null && projectBackupFile.exists()) {
                    if (!FileUtils.deleteQuietly(projectBackupFile)) {
                        log.warnf("Unable to remove project backup file \"%s\", please delete manually.", projectBackupFile.getPath());
                    }
                }
            } finally {
                if (backupFile != null && backupFile.exists()) {
                    if (!FileUtils.deleteQuietly(backupFile)) {
                        log.warnf("Unable to remove backup file \"%s\", please delete manually.", backupFile.getPath());
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error during context startup.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
        }
    }

    /**
     * Reads the digits between the last underscore and the first dot of the name;
     * __restore_disabled_12345.gwbk gives 12345. Text in that spot that is not a long, such as
     * __restore_abc.gwbk, returns 0. Zero is far older than the twenty-minute cutoff, so the
     * callers below filter such files out.
     */
    private static long getCreationTimestamp(File file) {
        String name = file.getName();
        String ts = name.substring(name.lastIndexOf('_') + 1, name.indexOf('.'));
        try {
            return Long.parseLong(ts);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns the most recent redundancy backup file from the supplied list of directory contents.
     * Only returns backups made within the last 20 minutes and ignores project backups.
     *
     * @param directoryContents an array of files, perhaps from invoking {@code listFiles()} on a directory.
     * @return the most recent backup file, if any.
     */
    @Nullable
    public static File getRecentBackupFile(File[] directoryContents) {
        // File.listFiles returns null when the directory cannot be read; that case returns null
        // here as well.
        if (directoryContents == null) {
            return null;
        }

        // Keeps only files whose embedded timestamp, in epoch milliseconds, is at or after now
        // minus twenty minutes, and then takes the one with the largest timestamp. Given stamps of
        // T-5min and T-30min, the T-5min file is returned; given only T-30min, the result is null.
        long twentyMinsAgo = Instant.now().minus(20, ChronoUnit.MINUTES).toEpochMilli();
        return Arrays.stream(directoryContents)
            .filter(file -> (file.getName().contains(RESTORE_STANDARD) || file.getName().contains(RESTORE_DISABLED) || file.getName().contains(STATE_XFER))
            && getCreationTimestamp(file) >= twentyMinsAgo)
            .max(Comparator.comparingLong(IgnitionGateway::getCreationTimestamp))
            .orElse(null);
    }

    /**
     * Returns the most recent project backup file from the supplied list of directory contents.
     * Only returns backups made within the last 20 minutes and ignores redundancy backups.
     *
     * @param directoryContents an array of files, perhaps from invoking {@code listFiles()} on a directory.
     * @return the most recent backup file, if any.
     */
    @Nullable
    static File getRecentProjectBackupFiles(File[] directoryContents) {
        if (directoryContents == null) {
            return null;
        }

        long twentyMinsAgo = Instant.now().minus(20, ChronoUnit.MINUTES).toEpochMilli();
        // Uses the same cutoff and newest-wins choice, but only for names starting with
        // __projects, so restore files never match here.
        return Arrays.stream(directoryContents)
            .filter(file -> file.getName().startsWith("__projects") && getCreationTimestamp(file) >= twentyMinsAgo)
            .max(Comparator.comparingLong(IgnitionGateway::getCreationTimestamp))
            .orElse(null);
    }

    /**
     * Makes the web framework resolve strings through BundleUtil and resource files through any
     * installed translation pack. The string loader is inserted at index 0, so it is consulted
     * before the framework's own loaders. Both overloads ignore the component, class, style and
     * variation and look up by locale and key only.
     */
    private void initWicketI18N() {
        // Set up the Wicket framework to use the BundleUtil resources, allowing for installation of translation packs.
        IStringResourceLoader bundleUtilLoader = new IStringResourceLoader() {

            @Override
            public String loadStringResource(Component component, String key, Locale locale, String style, String variation) {
                return find(locale, key);
            }

            @Override
            public String loadStringResource(Class clazz, String key, Locale locale, String style, String variation) {
                return find(locale, key);
            }

            public String find(Locale locale, String key) {
                return baseBundle.getString(locale, key);
            }
        };

        // Looks first in the language-pack classloader. If there is no such loader, or it has
        // nothing at that path, the normal class-relative lookup of the parent locator runs.
        IResourceStreamLocator locator = new ResourceStreamLocator() {
            @Override
            public IResourceStream locate(Class<?> clazz, String path) {
                // Try to find and return translations for the locale in the translation pack first.
                ClassLoader cl = BundleUtil.get().getLangPackLoader();
                if (cl != null) {
                    URL url = cl.getResource(path);
                    if (url != null) {
                        return new UrlResourceStream(url);
                    }
                }

                return super.locate(clazz, path);
            }
        };

        // The custom locator is wrapped in a caching locator before it is installed, so repeated
        // lookups of the same resource need not search again.
        CachingResourceStreamLocator bundleUtilLocator = new CachingResourceStreamLocator(locator);

        IResourceSettings resourceSettings = webManager.getWebApplication().getResourceSettings();
        resourceSettings.getStringResourceLoaders().add(0, bundleUtilLoader);
        resourceSettings.setResourceStreamLocator(bundleUtilLocator);
    }

    @Nonnull
    @SafeVarargs
    private static <T extends AuthAdapter> AdapterRegistry<T> createAdapterRegistry(@Nonnull T... authAdapters) {
        AdapterRegistry<T> adapterRegistry = new AdapterRegistry<>();
        Arrays.stream(authAdapters).forEach(authAdapter -> adapterRegistry.register(authAdapter.getType(), authAdapter));
        return adapterRegistry;
    }

    /**
     * Runs the main boot in phases. It constructs every manager, picking edge or standard
     * implementations for audit, datasource, project and history; calls setup on them; then calls
     * startup, followed by jar scanning, init-file application, servlet setup and module startup.
     * The security-level and IdP services are built before initSysProps because that method calls
     * their setup. Exceptions propagate to the caller, and RUNNING is set only on the last line.
     */
    public void startupInternal(ContextStartup startupState) throws Exception {

        // Secure random provider must be initialized prior to the gateway startup routine.
        SecureRandomProvider secureRandomProvider = SecureRandomProvider.get();

        final SecureRandom random = secureRandomProvider.getSecureRandom();
        final Clock clock = Clock.systemUTC();
        final LongSupplier ticker = System::nanoTime;

        //Initialize Telemetry.
        telemetryManager = new TelemetryManagerImpl(this);
        //1.  db setup
        dbManager = new LocalDBManagerImpl();

        // The local database is set up first because almost every later setup step reads or writes
        // persistent records through dbManager.
        dbManager.setup(startupState);
        //2.  module manager init
        moduleManager = new ModuleManagerImpl();

        moduleManager.init(startupState);
        // Every module lifecycle event rebuilds the expression function factory, so functions
        // added by module hooks appear and disappear with their modules.
        moduleManager.addModuleObserver(new ModuleObserver() {
            @Override
            public void moduleStopped(GatewayModule module) {
                configureFunctionFactory();
            }

            @Override
            public void moduleStarted(GatewayModule module) {
                configureFunctionFactory();
            }

            @Override
            public void moduleRemoved(GatewayModule module) {
                configureFunctionFactory();
            }

            @Override
            public void moduleAdded(GatewayModule module) {
                configureFunctionFactory();
            }
        });

        configurationManager = new ConfigurationManagerImpl(this);
        quickStart = new QuickStart(this);

        syncManager = new SyncManagerImpl();
        searchManager = new SearchProviderManager();
        securityZoneManager = new SecurityZoneManagerImpl();
        gatewaySessionManager = new GatewaySessionManagerImpl();
        designerConcurrencyManager = new DesignerConcurrencyManager(this);
        scheduleManager = new ScheduleManagerImpl();
        // The same UTC clock and nanoTime ticker are given to the OIDC provider manager below.
        userSourceManager = new UserSourceManagerImpl(clock, ticker);

        opcManager = new OpcConnectionManagerImpl();
        tagManager = new GatewayTagManagerImpl();
        tagHistManager = new TagHistoryManagerImpl();
        alarmManager = new AlarmManagerImpl();
        alertStorageManager = new AlertStorageManagerImpl();
        alertNotificationManager = new AlertNotificationManagerImpl();

        // Instantiate the managers that are different for the Edge platform
        if (PlatformEdition.isEdge()) {
            auditManager = new EdgeAuditManager();
            datasourceManager = new EdgeDatasourceManagerImpl();
            projectManager = EdgeProjectManager.create(this);
            historyManager = new EdgeHistoryManagerImpl();
        } else {
            auditManager = new AuditManagerImpl();
            datasourceManager = new DatasourceManagerImpl();
            // Instantiate ProjectManager for core Ignition platform edition.
            projectManager = IgnitionProjectManager.create(this);

            historyManager = new HistoryManagerImpl();
        }

        gatewayNamedQueryManager = new GatewayNamedQueryManager(this);
        imageManager = new ImageManagerImpl();
        launchManager = new LaunchManagerImpl();
        moduleServicesManager = new ModuleServicesManagerImpl();
        scheduledBackupManager = new ScheduledBackupManager();
        multicastScheduler = new MulticastScheduler();
        progressManager = new GatewayProgressManagerImpl(this);
        gatewayScriptManagerHolder = new GatewayScriptManagerHolder(this);
        translationManagerImpl = new TranslationManagerImpl(this);
        nativeLaunchManager = new NativeLaunchManagerImpl(this);
        fallbackSocketController = new FallbackSocketController(this);
        messageDispatchManager = new MessageDispatchManagerImpl(this);
        smtpManager = new SmtpManagerImpl();
        ganManager = new GatewayAreaNetworkManagerImpl();
        taskManager = new TaskManagerImpl();

        metricHistoryManager = new MetricHistoryManagerImpl();

        httpClientManager = new HttpClientManagerImpl();

        final DataServlet dataServlet = webManager.getDataServlet();

        oidcProviderManager = new OIDCProviderManager(this, random, clock, ticker);

        // The SAML and federation routes are mounted on the data servlet under the saml and
        // federate groups. Their static URI builders are passed to the adapters and the IdP
        // manager below.
        final RouteGroup samlRouteGroup = dataServlet.createRouteGroup("saml");
        final SAMLRoutes samlRoutes = new SAMLRoutes();
        samlRoutes.mount(samlRouteGroup);

        final RouteGroup federationRouteGroup = dataServlet.createRouteGroup("federate");
        final FederationRoutes federationRoutes = new FederationRoutes();
        federationRoutes.mount(federationRouteGroup);

        /* create and initialize the adapter registries and their adapters */
        final AdapterRegistry<DerivedSecurityLevelPolicyAdapter> slpAdapterRegistry = createAdapterRegistry(
            new ExpressionSecurityLevelPolicyAdapter(this)
        );
        // Registers three web auth strategy adapters. One of them takes oidcProviderManager, which
        // is why that manager is constructed just above.
        webAuthStrategyAdapterRegistry = createAdapterRegistry(new SAMLWebAuthStrategyAdapter(SAMLRoutes::createBrokerUri),
            new OIDCWebAuthStrategyAdapter(),
            new IgnitionWebAuthStrategyAdapter(oidcProviderManager));
        final AdapterRegistry<AttributeMapperAdapter> attrMapperAdapterRegistry = createAdapterRegistry(
            new DirectAttributeMapperAdapter(),
            new ExpressionAttributeMapperAdapter(this)
        );

        // Each of these services gets its own Guava EventBus whose exception handler only logs. An
        // exception thrown by a subscriber is therefore reported to that handler and does not
        // reach the code that posted the event.
        securityLevelConfigService = new PersistentRecordSecurityLevelConfigService(this, new EventBus(
            (throwable, ctx) -> log.error("Uncaught throwable in the Security Level Config Service Event Bus", throwable)
        ));
        securityLevelManager = new SecurityLevelManagerImpl(
            new EventBus(
                (throwable, ctx) -> log.error("Uncaught throwable in the Security Level Manager Event Bus", throwable)
            ),
            securityLevelConfigService,
            securityZoneManager
        );

        idpAdapterConfigService = new PersistentRecordIdpAdapterConfigService(this, new EventBus(
            (throwable, ctx) -> log.error("Uncaught throwable in the IdP Adapter Config Service Event Bus", throwable)
        ));
        idpAdapterUserHistoryService = new PersistentRecordIdpAdapterUserHistoryService(this);
        idpAdapterManager = new IdpAdapterManagerImpl(
            this,
            new EventBus(
                (throwable, ctx) -> log.error("Uncaught throwable in the IdP Adapter Manager Event Bus", throwable)
            ),
            sharedExecutorService,
            idpAdapterConfigService,
            idpAdapterUserHistoryService,
            webAuthStrategyAdapterRegistry,
            attrMapperAdapterRegistry,
            slpAdapterRegistry,
            FederationRoutes::createWebAuthCallbackUri,
            FederationRoutes::createBrokerRedirectRequestUri
        );

        //3.  system properties and init file
        Properties initProperties = initSysProps(userSourceManager);
        initEdgeSystemProps();
        hideInitFile();

        //4.  initialize all the manager objects
        oidcProviderManager.setup();
        syncManager.setup(this);
        searchManager.setup(this);
        metricHistoryManager.setup(this);
        localizationManager.setup(this);
        moduleServicesManager.setup();
        userSourceManager.setup(this);
        securityZoneManager.setup(this);
        scheduleManager.setup(this);
        auditManager.setup(this);
        opcManager.setup(this);
        datasourceManager.setup(this);
        tagManager.setup(this, initProperties);
        tagHistManager.setup(this);
        historyManager.setup(this);
        translationManagerImpl.setup();
        alertStorageManager.setup(this);
        alertNotificationManager.setup(this);
        alarmManager.setup(this);
        imageManager.setup(this);
        systemManager.setup(this);
        smtpManager.setup(this);
        ganManager.setup(this, initProperties);
        taskManager.setup(this);

        // Any failure in project conversion, including an Error, is rethrown as a
        // RuntimeException, which ends startupInternal before any manager is started.
        try {
            ProjectRecordConverter projectRecordConverter = new ProjectRecordConverter(this);
            projectRecordConverter.convert();
        } catch (Throwable t) {
            throw new RuntimeException("Error during project conversion: " + t.getMessage(), t);
        }

        // Script-manager initialization brackets the module and project setup: one step before
        // moduleManager.setup and one after projectManager.setup. Reordering must keep that
        // bracket.
        gatewayScriptManagerHolder.initializeBeforeModuleSetup();

        moduleManager.setup();
        quickStart.setup();
        projectManager.setup();

        gatewayScriptManagerHolder.initializeAfterModuleSetup();

        //Disable everything if the restore asked for a disabled startup.
        if (startupState.isStartupDisabled()) {
            log.info("Disabling gateway due to restore settings.");

            dbManager.disableEverything();

            //Disable all of the projects
            List<ChangeOperation> changeOps = projectManager.getProjectManifests()
                .entrySet()
                .stream()
                .map(entry -> {
                    String projectName = entry.getKey();
                    ProjectManifest manifest = entry.getValue();

                    ProjectManifest disabledManifest = manifest.copy(b -> b.setEnabled(false));

                    return ChangeOperation.newManifestChangeOp(
                        projectName,
                        disabledManifest,
                        manifest.hashCode()
                    );
                })
                .collect(Collectors.toList());

            try {
                projectManager.push(changeOps);
            } catch (ProjectPushException e) {
                throw new RuntimeException("Error disabling projects", e);
            }
        }

        // Startup phase, in a fixed order that differs from the setup order above.
        httpClientManager.startup();
        securityLevelConfigService.startup();
        securityLevelManager.startup();
        idpAdapterConfigService.startup();
        idpAdapterUserHistoryService.startup();
        idpAdapterManager.startup();
        oidcProviderManager.startup();
        searchManager.startup();
        metricHistoryManager.startup();
        moduleServicesManager.startup();
        datasourceManager.startup();
        tagManager.startup();
        scheduleManager.startup();
        userSourceManager.startup();
        auditManager.startup();
        opcManager.startup();
        alertStorageManager.startup();
        alertNotificationManager.startup();
        tagHistManager.startup();
        historyManager.startup();
        alarmManager.startup();
        imageManager.startup();
        projectManager.startup();
        gatewayNamedQueryManager.startup();
        if (syncManager != null) syncManager.startup();
        systemManager.startup();
        gatewaySessionManager.startup(this);
        designerConcurrencyManager.startup();
        scheduledBackupManager.startup(this);
        multicastScheduler.startup(this);
        redundancyManager.startup();
        fallbackSocketController.startup();
        messageDispatchManager.startup();

        // System performance tags are started on the tag manager's system tags before
        // performanceMonitor exists; refresh checks for that null.
        perfStatusTags.start(getTagManager().getSystemTags());
        performanceMonitor = new PerformanceMonitor(this);

        // initSystemJars must run before initLanguageJars, because initClientLanguageJars adds to
        // the systemJars map created there.
        initSystemJars();

        // The third-party script zip and its hash are built in the background.
        // getThirdPartyScriptZip and getThirdPartyScriptModulesHash wait for that build, or run it
        // themselves when none has finished.
        executor.executeOnce(IgnitionGateway.this::zipThirdPartyScriptModulesAndCalcHash);

        initLanguageJars();

        initPlatformModuleServices();

        // Applied only after the managers have started. An empty or missing init file skips this
        // step.
        if (!initProperties.isEmpty()) {
            applyInitProperties(initProperties);
        }

        ganManager.startup();
        taskManager.startup();

        webManager.setupGatewayServlets();
        getLaunchManager().addLaunchHandler("designer", new DesignerLaunchHandler(this));

        // Modules start only after the gateway servlets and the designer launch handler are in
        // place.
        moduleManager.startup();

        gatewayScriptManagerHolder.listenToModules();

        gatewaySessionManager.readSessions();

        // Performance tags refresh with a 5-second period. Log cleanup is registered with a period
        // of 2 in TimeUnit.HOURS and a further initial-delay argument of 1.
        executor.register("Gateway", "Performance Monitor", () -> perfStatusTags.refresh(), 5, TimeUnit.SECONDS);
        executor.registerWithInitialDelay("Gateway", "Logfile Cleanup", new LogfileMaintenance(), 2, TimeUnit.HOURS, 1);

        // watch the 3rd party script directory
        Path pylibDir = getThirdPartyScriptModulesDir().toPath();
        Thread scriptWatcher = new Thread(new ThirdPartyScriptModulesChangeListener(this, pylibDir), "gateway-scripts-pylib-watcher");
        scriptWatcher.setDaemon(true);
        scriptWatcher.start();

        ClockDriftDetector.start();

        // set running state at end
        setState(ContextState.RUNNING);
    }

    /**
     * Stores the architecture string as given. A null confFile keeps the wrapper configuration
     * name it had before.
     */
    public void updateInstallProperties(String arch, String confFile) {
        this.arch = arch;
        if (confFile != null) {
            wrapperConfName = confFile;
        }
    }

    /**
     * Extracts the platform version from a flat array of id/version pairs returned by a version
     * query.
     */
    static class VersionResponseParser {
        private final Logger log = Logger.getLogger(getClass());

        /**
         * Parse the raw response into the platform version. It expects that {@code response} will be an array of
         * key/value pairs where the keys are the "identity" of the version and the value is the server's version for
         * whatever module is at that entry. This method assumes that any entries with a null/empty key is platform's
         * version.
         *
         * @param response that server's response that should contain the platform version
         *
         * @return the platform version
         *
         * @throws Exception if there's an error parsing things or there's no platform version in the server's response
         */
        public Version parseResponse(String[] response) throws Exception {
            // response must contain an even number of elements, since it's an array of pairs
            if (response.length % 2 != 0) {
                throw new Exception(String.format("Invalid response (odd number of items): %s", Arrays.toString(response)));
            }

            // Walks the array in pairs: ["", a, "x", b] is read as ("", a) and then ("x", b). The
            // first pair with a null or empty id whose value parses is returned. An unparsable
            // value is logged and the scan goes on. If nothing parses, the exception below is
            // thrown. An odd-length array, such as one with three items, is rejected before the
            // loop.
            for (int i = 0; i < response.length; i += 2) {
                String moduleId = response[i];
                String versionString = response[i + 1];

                if (TypeUtilities.isNullOrEmpty(moduleId)) {
                    try {
                        return Version.parse(versionString);
                    } catch (IllegalArgumentException e) {
                        if (moduleId == null || moduleId.isEmpty()) {
                            log.warn("Invalid version string received for platform.", e);
                        } else {
                            log.warn(String.format("Invalid version string received for module id \"%s\".", moduleId), e);
                        }
                    }
                }
            }

            throw new Exception("No platform version information received.");
        }
    }

    /**
     * Add a {@link Thread} to run when shutting down the context. Try to only do this early
     * in the {@link ContextState#STARTING} phase. This thread will be started when the context
     * shuts down, and may not finish before the JVM is hard-stopped so it's important that this thread exhibit
     * decent behavior if it needs to do something on JVM shutdown. The context has a 5 second
     * grace period before it will give up on a shutdown hook.
     *
     * This is an alternative to adding a literal {@link Runtime#addShutdownHook} as the context
     * is sometimes exited via {@link System#exit}.
     */
    public void addShutdownHook(Thread thread) {
        // Locks on this so that adding a hook cannot interleave with runShutdownHooks taking the
        // list away.
        synchronized (this) {
            if (shutdownHooks == null) {
                shutdownHooks = new ArrayList<>();
            }
            shutdownHooks.add(thread);
        }
    }

    /**
     * Run any user-started shutdown hooks. These are all given 5 seconds to complete,
     * after which the shutdown thread simply gives up on them and continues with the
     * shutdown process.
     */
    private void runShutdownHooks() {
        // Use a different list as a fail-safe in case an entry clears its parent, or
        // a new shutdown hook is added as we're trying to run these.
        List<Thread> toRun;

        synchronized (this) {
            toRun = shutdownHooks;
            shutdownHooks = null;
        }

        // Hooks run one at a time: each is marked daemon, started and joined for at most 5000 ms,
        // so three hooks that never finish delay shutdown by about 15 seconds. A hook thread that
        // was already started throws IllegalThreadStateException, which is logged, and the loop
        // moves on.
        if (toRun != null) {
            for (Thread t : toRun) {
                try {
                    t.setDaemon(true);
                    t.start();
                    t.join(5000);
                }
                catch (Exception e) {
                    log.error("Unhandled error in shutdown hook '" + t.getName() + "'", e);
                }
            }
        }
    }

    /**
     * Replaces jdbcClassloader with a new loader over the DBCP jars from lib/core/gateway and the
     * user lib jdbc directory, staging files under the temp jdbc folder. When dev.env is true and
     * a loader already exists, the existing one is kept. An IOException while adding sources is
     * logged as fatal, but the partly built loader is still installed.
     */
    public void reloadJDBCClassLoader() {
        // in a dev environment, keep the classloader once it has been created
        if (jdbcClassloader != null && "true".equals(System.getProperty("dev.env"))) {
            return;
        }

        log.info("Reloading JDBC classloader.");

        NonLockingUrlClassLoader nonLockingClassloader = new NonLockingUrlClassLoader(classloader, BootstrapFileUtils.getSubDir(systemManager.getTempDir(),"jdbc"), "jdbc");
        try {
            nonLockingClassloader.addSourceDirectory(BootstrapFileUtils.getSubDir(systemManager.getLibDir(), "core", "gateway"),
                // only the DBCP connection pooling jars are taken from core/gateway
                (pathname -> pathname.getName().toLowerCase().contains("commons-dbcp")));
            nonLockingClassloader.addSourceDirectory(BootstrapFileUtils.getSubDir(systemManager.getUserLibDir(),"jdbc"));
        } catch (IOException e) {
            log.fatal("Error loading JDBC classloader.");
        }
        jdbcClassloader = nonLockingClassloader;
    }

    @Override
    public UUID getInstanceToken() {
        return sessionToken;
    }

    //get a script manager
    public ScriptManager createScriptManager(String contextName) {
        // Builds a new ScriptManager named contextName, given the user pylib path, and registers
        // gateway scripting objects under system names. system.tag and system.opc each receive two
        // objects, as does system.db when not on edge. system.util and system.system share one
        // GatewaySystemUtilities instance. When PlatformEdition.isEdge() is true, both database
        // objects are skipped.
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        ScriptManager scriptManager = new ScriptManager(contextName, getThirdPartyScriptModulesPath());
        // system.tag.*
        scriptManager.addScriptModule("system.tag", new GatewayTagUtilities(this), docProvider);
        scriptManager.addScriptModule("system.tag", new LegacyGatewayTagUtilities(this), docProvider);

        // system.db.*
        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new GatewayDBUtilities(this), docProvider);
        }

        // system.net.*
        scriptManager.addScriptModule("system.net", new GatewayNetUtilities(this), docProvider);

        // system.util.*, system.project.* & system.system.*
        GatewaySystemUtilities gsys = new GatewaySystemUtilities(this, scriptManager, "");
        scriptManager.addScriptModule("system.util", gsys, docProvider);
        scriptManager.addScriptModule("system.project", new GatewayProjectUtilities("", this), docProvider);
        scriptManager.addScriptModule("system.system", gsys, docProvider);

        // system.alert.*
        scriptManager.addScriptModule("system.alert", new GatewayAlertUtilities(this), docProvider);

        // system.alarm.*
        scriptManager.addScriptModule("system.alarm", new GatewayAlarmUtilities(this), docProvider);

        // system.user.*
        scriptManager.addScriptModule("system.user", new GatewayUserUtilities(this), docProvider);

        // system.opc.*
        scriptManager.addScriptModule("system.opc", new GatewayOpcUtilities(), docProvider);

        // system.security.*
        scriptManager.addScriptModule("system.security", new GatewaySecurityUtilities(this), docProvider);

        // IALabs
        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        }
        scriptManager.addScriptModule("system.opc", new IALabsOpcFunctions(), docProvider);

        return scriptManager;
    }

    private String getThirdPartyScriptModulesPath() {
        // Points at pylib under the user lib directory, the same directory that is zipped, hashed
        // and watched.
        return systemManager.getUserLibDir().getPath() + File.separator + "pylib";
    }

    private void initPlatformModuleServices() {

        // Only one platform service is created. A service whose setupService throws is logged and
        // left in the list, so shutdownPlatformModuleServices still calls shutdownService on it.
        services = Collections.singletonList(new TTSEngineManagerImpl());

        for (PlatformModuleService s : services) {
            try {
                s.setupService(this);
            } catch (Exception e) {
                log.error("Unexpected error starting platform service '" + s.getClass().toString() +  "', service will not be available.", e);
            }
        }

        log.info("Platform module services initialized.");
    }

    /**
     * Sets initial system properties and name
     */
    private void applyInitProperties(Properties initProperties) {
        // Uses column names as property keys. A key matching the SystemName column sets the name.
        // The UseSSL key goes through Boolean.parseBoolean, so true in any letter case enables SSL
        // and any other text disables it. The cached record is saved even when neither key is
        // present.
        SystemPropertiesRecord sysProps = getSystemProperties();
        String systemNameKey = SystemPropertiesRecord.SystemName.getColumnName();
        String sslKey = SystemPropertiesRecord.UseSSL.getColumnName();
        if (initProperties.containsKey(systemNameKey)) {
            sysProps.setString(SystemPropertiesRecord.SystemName, initProperties.getProperty(systemNameKey));
        }
        if (initProperties.containsKey(sslKey)) {
            boolean useSsl = Boolean.parseBoolean(initProperties.getProperty(sslKey));
            sysProps.setBoolean(SystemPropertiesRecord.UseSSL, useSsl);
        }
        dbManager.getPersistenceInterface().save(sysProps);
    }

    private void shutdownPlatformModuleServices() {
        if (services != null) {
            for (PlatformModuleService s : services) {
                try {
                    s.shutdownService();
                } catch (Exception e) {
                    log.error("Unexpected error stopping platform service '" + s.getClass().toString() + "'.", e);
                }
            }
        }
        log.info("Platform module services uninitialized.");
    }

    /**
     * Indexes core jars by name into systemJars, giving each core subfolder its own scope number.
     * A jar in a later folder with the same name replaces the earlier entry. The launch client jar
     * is found by a path relative to the working directory and stored only in unpackedSystemJars;
     * if it is missing, a warning is logged.
     */
    private void initSystemJars() {
        systemJars = new HashMap<>();
        unpackedSystemJars = new HashMap<>();

        File libDir = systemManager.getLibDir();

        //The core groups:
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "launch"), systemJars, FRAMEWORK_VERSION);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "common"), systemJars, FRAMEWORK_VERSION);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "client"), systemJars, FRAMEWORK_VERSION - 1);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "designer"), systemJars, 2);

        //add launchclient to unpackedsystemjars
        int launchclientScope = 7;
        try {
            File launchclientJar = new File("lib/core/launch/launchclient.jar");
            if (launchclientJar.exists()) {
                JarFile jf = new JarFile(launchclientJar, launchclientScope);
                unpackedSystemJars.put(jf.getName(), jf);
            } else {
                log.warn("lib/core/launch/launchclient.jar is unavailable. Native Client Launcher executables will not be available.");
            }
        } catch (IOException ex) {
            log.error("Error initializing launchclient.jar ", ex);
        }
    }

    /**
     * The flag is volatile so it can be read without the lock. thirdPartyZipLock serializes zip
     * builds and is notified when one finishes.
     */
    volatile boolean thirdPartyZipValid = false;
    final Object thirdPartyZipLock = new Object();

    /**
     * Zips pylib, leaving out $py.class files, into pylib_compressed.zip in the temp directory and
     * stores the MD5 hex of that file. The valid flag is cleared first. The finally block sets it
     * to true even after a failure, when the hash stays null, so waitFor3rdPartyZip does not start
     * another build until this method is called again.
     */
    void zipThirdPartyScriptModulesAndCalcHash() {
        thirdPartyZipValid = false;
        synchronized (thirdPartyZipLock) {
            // True here only when another thread finished a build between the reset above and the
            // lock being taken; that result is then reused.
            if(thirdPartyZipValid) {
                return;
            }
            try {
                File pylibDir = getThirdPartyScriptModulesDir();

                ZipMap zipMap = new ZipMap();
                addDirToZip(pylibDir, pylibDir, zipMap);

                File tempFile = new File(systemManager.getTempDir(), "pylib_compressed.zip");
                zipMap.writeToFile(tempFile);

                // Guava hashes the zip file's bytes with MD5, and toString renders 32 lowercase
                // hex characters.
                thirdPartyScriptModulesHash = com.google.common.io.Files.hash(tempFile, com.google.common.hash.Hashing.md5()).toString();
            } catch (Exception e) {
                // this code doesn't use Futures so if an exception happens here, it will swallow it...
                // at least make some noise in the log
                log.error("Error calculating 3rd party script zip hash.", e);
                thirdPartyScriptModulesHash = null;
                return;
            } finally {
                thirdPartyZipValid = true;
                thirdPartyZipLock.notifyAll();
            }
        }
    }

    /**
     * Makes sure a build has completed, running one on the caller's thread if needed, and returns
     * the file path that the builds write to.
     */
    public File getThirdPartyScriptZip() {
        waitFor3rdPartyZip();
        return new File(systemManager.getTempDir(), "pylib_compressed.zip");
    }

    /**
     * Holds thirdPartyZipLock while it may run a build, and the build method locks it again. Java
     * monitors are reentrant, so this nesting does not block.
     */
    private void waitFor3rdPartyZip() {
        synchronized (thirdPartyZipLock) {
            if (!thirdPartyZipValid) {
                zipThirdPartyScriptModulesAndCalcHash();
            }
        }
    }

    /**
     * Calls mkdir when the path is missing or is not a directory, then returns the same File
     * either way.
     */
    private File getThirdPartyScriptModulesDir() {
        File pylibDir = GatewayUtils.getSubDir(systemManager.getUserLibDir(), "pylib");
        if (!pylibDir.exists() || !pylibDir.isDirectory()) {
            pylibDir.mkdir();
        }
        return pylibDir;
    }

    /**
     * Recurses depth first. Each regular file is stored under its path relative to root, taken
     * from the URI form so the separators are slashes. Directories themselves are never stored.
     */
    private void addDirToZip(File root, File dir, ZipMap zipMap) {
        // exclude compiled files with the $py.class extension
        File[] files = dir.listFiles((dir1, name) -> !name.endsWith("$py.class"));

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    addDirToZip(root, file, zipMap);
                } else {
                    // path relative to the root dir, e.g. "pylibTest/__init__.py"
                    String relativePath = root.toURI().relativize(file.toURI()).getPath();
                    zipMap.put(relativePath, file);
                }
            }
        }
    }

    /**
     * Registers language packs from the lang subfolders of the user lib directory. Client-side
     * packs also become system jars, gateway-side packs become bundle lookup locations, and the
     * common folder is processed both ways with the same scope. Afterwards the locales the
     * localization manager reports for scope 1 are added to BundleUtil.
     */
    private void initLanguageJars() {
        File userlibDir = systemManager.getUserLibDir();

        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), FRAMEWORK_VERSION);

        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "client"), FRAMEWORK_VERSION - 1);
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "designer"), 2);

        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), FRAMEWORK_VERSION);
        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "gateway"), 1);

        // Update the supported languages in BundleUtil
        BundleUtil.get().addSupportedLocales(getLocalizationManager().getLocalesForScope(1));
    }

    /**
     * registers language JARs with the LocalizationManager, as well as adding them to the systemJars collection
     */
    protected void initClientLanguageJars(File dir, int scope) {
        // Collecting into a temporary map first means only this folder's jars are registered as
        // language packs before being merged into systemJars. systemJars must already exist, so
        // initSystemJars has to run first.
        Map<String, JarFile> tempMap = new HashMap<>();
        initJarFolder(dir, tempMap, scope);

        for (Map.Entry<String, JarFile> e : tempMap.entrySet()) {
            getLocalizationManager().registerLanguagePack(e.getValue().getSource(), scope);
            systemJars.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Each .jar in dir becomes a bundle lookup URL and a registered language pack. A null or
     * unreadable dir adds nothing.
     */
    protected void initGatewayLanguageJars(File dir, int scope) {
        List<URL> jarURLs = new ArrayList<>();
        if (dir != null) {
            File[] files = dir.listFiles(JARFILE_FILTER_NORMAL);
            if (files != null) {
                for (File file : files) {
                    try {
                        jarURLs.add(file.toURI().toURL());
                        //also register as language pack
                        getLocalizationManager().registerLanguagePack(file, scope);
                    } catch (MalformedURLException ignored) { } // will never happen
                }
                //add to the bundle
                BundleUtil.get().addExternalLookupLocations(jarURLs);
            }
        }
    }

    /**
     * Wraps every .jar in dir as a JarFile with the given scope and stores it under its JarFile
     * name. A jar that fails to open is logged and skipped. A null dir only logs a warning.
     */
    private final void initJarFolder(File dir, Map<String, JarFile> map, int scope) {
        if (dir != null) {
            File[] files = dir.listFiles(JARFILE_FILTER_NORMAL);
            if (files != null) {
                for (File file : files) {
                    try {
                        JarFile jf = new JarFile(file, scope, false, null, null);
                        map.put(jf.getName(), jf);
                    } catch (IOException ex) {
                        log.error("Error initializing system jar file: " + file.getPath(), ex);
                    }
                }
            }
        } else {
            log.warn("initJarFolder received a null folder.");
        }
    }

    /**
     * Stops managers one at a time, each in its own try block, so one failure is logged and the
     * rest still stop. Shutdown hooks run first, so they still see running managers. Redundancy
     * and modules stop before tags, OPC and the other services; the local database stops near the
     * end, and the security and HTTP services stop last. Some fields are set to null after
     * stopping and others are kept.
     */
    public void shutdownInternal(boolean wasActive) {
        long start = System.currentTimeMillis();
        log.info("Ignition Gateway shutting down...");

        runShutdownHooks();

        if (redundancyManager != null) {
            try {
                redundancyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down RedundancyManager.", ex);
            }
        }

        // moduleManager is set to null here, so getLicenseManager returns null from now on and
        // createDeserializer and configureFunctionFactory skip module hooks.
        if (moduleManager != null) {
            try {
                moduleManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ModuleManager.", ex);
            }
            moduleManager = null;
        }

        if (ganManager != null) {
            try {
                ganManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewayNetworkManager.", ex);
            }
        }

        if (tagManager != null) {
            try {
                tagManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down new Tag Manager.", ex);
            }
        }

        if (tagHistManager != null) {
            try {
                tagHistManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down tag history manager.", ex);
            }
        }

        if (opcManager != null) {
            try {
                opcManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OPCManager.", ex);
            }
            opcManager = null;
        }

        if (taskManager != null) {
            try {
                taskManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewayTaskManager.", ex);
            }
            taskManager = null;
        }

        launchManager = null;

        if (scheduledBackupManager != null) {
            try {
                scheduledBackupManager.shutdown();
            }
            catch (Exception e) {
                log.error("Error shutting down ScheduledBackupManager.", e);
            }
        }

        if (gatewaySessionManager != null) {
            try {
                gatewaySessionManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewaySessionManager.", ex);
            }
            gatewaySessionManager = null;
        }

        if (designerConcurrencyManager != null) {
            try {
                designerConcurrencyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DesignerConcurrencyManager.", ex);
            }
        }

        if (projectManager != null) {
            try {
                projectManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ProjectManager.", ex);
            }
            projectManager = null;
        }

        if (gatewayNamedQueryManager != null) {
            try {
                gatewayNamedQueryManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down NamedQueryManager.", ex);
            }
            gatewayNamedQueryManager = null;
        }

        if (systemManager != null) {
            try {
                systemManager.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down SystemManager.", e);
            }
        }

        if (imageManager != null) {
            try {
                imageManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ImageManager.", ex);
            }
            imageManager = null;
        }

        if (alertNotificationManager != null) {
            try {
                alertNotificationManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down AlertNotificationManager.", ex);
            }
            alertNotificationManager = null;
        }

        if (alertStorageManager != null) {
            try {
                alertStorageManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down AlertStorageManager.", ex);
            }
            alertStorageManager = null;
        }

        if (alarmManager != null) {
            try {
                alarmManager.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down AlarmManager.", e);
            }
            alarmManager = null;
        }

        if (auditManager != null) {
            try {
                auditManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down AuditManager.", ex);
            }
            auditManager = null;
        }

        if (syncManager != null) {
            try {
                syncManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SyncManager.", ex);
            }
            syncManager = null;
        }

        if (scheduleManager != null) {
            try {
                scheduleManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ScheduleManager.", ex);
            }
            scheduleManager = null;
        }

        if (userSourceManager != null) {
            try {
                userSourceManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down AuthenticationManager.", ex);
            }
            userSourceManager = null;
        }

        if (securityZoneManager != null) {
            try {
                securityZoneManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down AuthenticationManager.", ex);
            }
            securityZoneManager = null;
        }

        if (historyManager != null) {
            try {
                historyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down HistoryManager.", ex);
            }
            historyManager = null;
        }

        if (datasourceManager != null) {
            try {
                datasourceManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DatasourceManager.", ex);
            }
            datasourceManager = null;
        }

        if (dbManager != null) {
            try {
                dbManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DBManager.", ex);
            }
            dbManager = null;
        }

        // Platform module services are stopped before the module services manager itself, and only
        // when that manager was created.
        if (moduleServicesManager != null) {
            shutdownPlatformModuleServices();
            try {
                moduleServicesManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ModuleServicesManager.", ex);
            }
        }

        if (multicastScheduler != null) {
            try {
                multicastScheduler.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down MulticastScheduler.", ex);
            }
        }

        if (fallbackSocketController != null) {
            try {
                fallbackSocketController.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down FallbackSocketController.", ex);
            }
        }

        if (messageDispatchManager != null) {
            try {
                messageDispatchManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down MessageDispatchManager.", ex);
            }
        }

        if (metricHistoryManager != null) {
            try {
                metricHistoryManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down MetricHistoryManager.", ex);
            }
        }

        if (searchManager != null) {
            try {
                searchManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SearchProviderManager.", ex);
            }
        }

        if (oidcProviderManager != null) {
            try {
                oidcProviderManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OIDC Provider Manager.", ex);
            }
        }

        if (idpAdapterManager != null) {
            try {
                idpAdapterManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down IdpAdapterManager.", ex);
            }
        }

        if (idpAdapterUserHistoryService != null) {
            try {
                idpAdapterUserHistoryService.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down IdPAdapterSearchService.", ex);
            }
        }

        if (idpAdapterConfigService != null) {
            try {
                idpAdapterConfigService.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down IdPAdapterConfigService.", ex);
            }
        }

        if (securityLevelManager != null) {
            try {
                securityLevelManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SecurityLevelManager.", ex);
            }
        }

        if (securityLevelConfigService != null) {
            try {
                securityLevelConfigService.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SecurityLevelConfigService.", ex);
            }
        }

        if (httpClientManager != null) {
            try {
                httpClientManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down HttpClientManager.", ex);
            }
        }

        log.info("Ignition Gateway shut down in " + (System.currentTimeMillis() - start) + "ms");
        // Shutdown logging as last operation
        ((LoggerContext)LoggerFactory.getILoggerFactory()).reset();
    }

    public ClassLoader getClassLoader() {
        return classloader;
    }

    /** The classloader for module exports, which is also the native library manager. */
    public NonLockingUrlClassLoader getModuleExportsClassLoader() {
        return moduleExportsClassLoader;
    }

    /**
     * Loads gateway.xml from the data directory into PersistentProperties and migrates old keys
     * through upgradeProps. An IOException reaches initInternal, which marks the gateway FAULTED.
     */
    protected void initContextProperties() throws IOException {
        //Loads the base gateway.xml file.
        File propsMain = new File(systemManager.getDataDir().getPath() + "/gateway.xml");
        contextProperties = new PersistentProperties(propsMain, "Context Settings");
        upgradeProps();
    }

    /**
     * Migrates by version number. A missing or non-numeric context.props.version counts as 0, so
     * both steps run; version 2 runs only the delay step; version 3 runs neither. The version is
     * then written as 3 in every case.
     */
    private void upgradeProps() {
        String verStr = contextProperties.getProperty("context.props.version");
        int version = 0;
        if (verStr != null) {
          try {
            version = Integer.parseInt(verStr);
          } catch (NumberFormatException ex) {}
        }

        //replace the old autobackup key and turn auto backups on
        if (version < 2) {
          contextProperties.remove("context.startup.useautobackup");
          contextProperties.setProperty("context.startup.useautobackups", "true");
        }

        //set the local db autobackup delay to 2
        if (version < 3) {
          contextProperties.setProperty("localdb.autobackup.delay", "2");
        }

        contextProperties.setProperty("context.props.version", "3");
    }

    /**
     * Uses the shared BundleUtil, adds the gateway common bundle, and registers the tokens SRB,
     * SRM and PROJ with values looked up from it. initInternal treats a MissingResourceException
     * from this method as fatal.
     */
    protected void initBundleUtil() {
        //Initialize the bundles
        baseBundle = BundleUtil.get();
        //Initialize the common bundles
        baseBundle.addCommonBundle("gateway");
        baseBundle.addReplacement("SRB", baseBundle.getString("Extensions.SystemBackup"));
        baseBundle.addReplacement("SRM", baseBundle.getString("Extensions.Module"));
        baseBundle.addReplacement("PROJ", baseBundle.getString("Extensions.ProjectBackup"));
    }

    public String getContextProperty(String key) {
        return contextProperties.getProperty(key);
    }

    public String getContextProperty(String key, String defaultValue) {
        return contextProperties.getProperty(key, defaultValue);
    }

    /**
     * A blank or missing value returns defaultValue silently. Text such as 5s logs a warning and
     * also returns defaultValue.
     */
    public int getContextPropertyAsInt(String key, int defaultValue) {
        String str = contextProperties.getProperty(key);
        if (StringUtils.isBlank(str)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            log.warn("Context property \"" + key + "\" couldn't be coerced to an int.", e);
            return defaultValue;
        }
    }

    public void setContextProperty(String key, String value) {
        contextProperties.setProperty(key, value);
    }

    public void removeContextProperty(String key) {
        contextProperties.remove(key);
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it logs the change as a system event and
     * stores it in the contextState servlet attribute. On RUNNING it also clears stateMessage,
     * computes startupSeconds from startTimestamp and registers the startup gauge. MetricRegistry
     * rejects a second registration under the same name.
     */
    protected void setState(ContextState newState) {
        if (this.state != newState) {
            log.infoEvent(this + " ContextState = " + newState);
            this.state = newState;
            webManager.getServletContext().setAttribute("contextState", newState.toString());

            if (newState == ContextState.RUNNING) {
                stateMessage = null;
                startupSeconds = startTimestamp.until(Instant.now(), ChronoUnit.SECONDS);
                log.infof("Gateway started in %d seconds.", startupSeconds);
                Gauge<Double> startupSecondsGauge = () -> (double) startupSeconds;
                metricRegistry.register(STARTUP_SECONDS_GAUGE, startupSecondsGauge);
            }
        }
    }

    @Override
    public ContextState getState() {
        return state;
    }

    /**
     * Queues shutdown with a restart requested on the execution engine, with a delay argument of
     * 1000. shutdown then ends the JVM with exit code 2.
     */
    public void restart() {
        log.info("Restarting JVM");
        executor.executeOnce(() -> shutdown("Restarting JVM now", true), 1000);
    }

    /**
     * Builds an activation request from the CD key text and this system's id and details, and
     * returns it Base64-encoded. Any exception, such as a malformed key, comes back as FAIL:
     * followed by its message instead of being thrown.
     */
    public String createOfflineActivation(String cdKeyStr) {
        String requestContent;
        try {
            CDKey cdKey = new CDKey(cdKeyStr);
            ActivationRequest request = new ActivationRequest(cdKey, SystemInfo.get().getSystemId(),
                SystemInfo.get().getSystemDetails());

            requestContent = request.toBase64();
        }
        catch (Exception e) {
            requestContent = "FAIL:" + e.getMessage();
        }
        return requestContent;
    }

    /**
     * Null or zero-length license bytes are rejected before the license manager is touched.
     * Activation errors are logged and rethrown unchanged.
     */
    public void activate(byte[] license) throws Exception {
        if (license == null || license.length < 1) {
            throw new IllegalArgumentException("License file cannot be empty.");
        }

        try {
            getLicenseManager().getHardwareActivation().activate(license);

        } catch (Exception ex) {
            log.error("Error activating license", ex);
            throw ex;
        }
    }

    /**
     * Returns the response data on success, FAIL: plus the response text when the request is
     * refused, and FAIL: plus the exception text on I/O or JSON errors. Those errors are never
     * thrown to the caller.
     */
    public String sendActivation(String encodedReq) {
        String result;
        try {
            ActivationServiceCalls.ActivationResponse response = new ActivationServiceCalls().activate(encodedReq);
            if (response.isSuccess()) {
                result = response.getData();
            } else {
                result = "FAIL: " + response;
            }
        } catch (IOException | JSONException ex) {
            log.error("Unable to send activate license.", ex);
            result = "FAIL: " + ex.toString();
        }

        return result;
    }

    /**
     * Same result rules as sendActivation, but sends the request to the reload call of the
     * service.
     */
    public String reloadActivation(String encodedReq) {
        String result;
        try {
            ActivationServiceCalls.ActivationResponse response = new ActivationServiceCalls().reload(encodedReq);
            if (response.isSuccess()) {
                result = response.getData();
            } else {
                result = "FAIL: " + response;
            }
        } catch (IOException | JSONException ex) {
            log.error("Unable to send activate license.", ex);
            result = "FAIL: " + ex.toString();
        }

        return result;
    }

    public String sendUnactivation() {
        UnactivationNotice notice = unactivate();
        return sendUnactivation(notice);
    }

    /**
     * Returns null for a null notice, SUCCESS when the service answers with the VALID_UNACTIVATION
     * code, and FAIL: (code: desc) for any other code. If the call itself throws, the Base64
     * notice is returned so it can be submitted by hand, as the log message says.
     */
    public String sendUnactivation(UnactivationNotice notice) {
        ActivationServiceCalls service = new ActivationServiceCalls();
        String unactivationNoticeStr = null;
        if (notice != null) {
            // un-activate this gateway
            try {
                ResponseCode response = service.unactivate(notice).getResponseCode();
                if (response.getCode() != ResponseCode.VALID_UNACTIVATION.getCode()) {
                    log.errorf("Could not unactivate. (%s: %s)", response.getCode(), response.getDesc());
                    // indicate failure to client by prefix
                    unactivationNoticeStr = String.format("FAIL: (%s: %s)", response.getCode(), response.getDesc());
                } else {
                    log.info("Unactivated successfully.");
                    unactivationNoticeStr = "SUCCESS";
                }
            } catch (Exception ex) {
                log.error("Unable to send unactivation to licensing servers. Download the activation file and submit " +
                    "manually.", ex);
                unactivationNoticeStr = notice.toBase64();
            }
        }
        return unactivationNoticeStr;
    }

    /**
     * Unactivates locally and returns the Base64 notice for manual submission, or null when
     * unactivate produced no notice.
     */
    public String sendOfflineUnactivation() {
        String unactivateStr = null;
        UnactivationNotice notice = unactivate();
        if (notice != null) {
            unactivateStr = notice.toBase64();
        }
        return unactivateStr;
    }

    /**
     * Returns null when the hardware activation throws, when no license came back, or when
     * building the notice fails. In the last case the unactivate call has already run.
     */
    public UnactivationNotice unactivate() {
        Optional<License> license;
        try {
            license = getLicenseManager().getHardwareActivation().unactivate();
        } catch (Exception ex) {
            String message = "Error un-activating primary license.";
            log.error(message, ex);
            return null;
        }
        if (license.isPresent()) {
            try {
                return new UnactivationNotice(license.get().getCDKey(), SystemInfo.get().getSystemId(),
                    SystemInfo.get().getSystemDetails());
            } catch (Exception e) {
                String message = "Error creating ActivationRequest.";
                log.error(message, e);
            }
        }
        return null;
    }

    /**
     * Writes a data-only backup to a gatewayBackupTEMP*.gwbk temp file and returns its absolute
     * path. On failure the result is FAIL:, the path, a colon and the message; if the temp file
     * could not be created, the path part reads null, as in FAIL:null:message. The stream is
     * flushed and closed in finally, and close errors are ignored.
     */
    public String generateGatewayBackup() {
        String backupFilePath = null;
        FileOutputStream fos = null;
        try {
            File backupFile = createTempFile("gatewayBackupTEMP", ".gwbk");
            backupFilePath = backupFile.getAbsolutePath();
            fos = new FileOutputStream(backupFile);
            BackupServlet.generateBackup(IgnitionGateway.this, fos, BackupRestoreDelegate.BackupType.DATA_ONLY);
        } catch (Exception e) {
            backupFilePath = "FAIL:" + backupFilePath + ":" + e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {}
            }
        }
        return backupFilePath;
    }

    public String restoreBackup(String gwbkPath, boolean restoreDisabled) {
        // Restores into the gateway data directory with an empty new name, which leaves the
        // gateway name unchanged.
        return restoreBackup(systemManager.getDataDir().getPath(), gwbkPath, restoreDisabled, "");
    }

    public String restoreBackup(String dataDir, String gwbkPath, boolean restoreDisabled, String newGatewayName) {
        // Checks the backup version before restoring. A mismatch returns the localized
        // version-mismatch text, and an IOException returns a message string instead of being
        // thrown. On success, the restore delegate's own return value is passed back.
        try {
            BackupRestoreDelegate restoreDelegate = new BackupRestoreDelegate(IgnitionGateway.this, dataDir, new File(gwbkPath));
            if (!newGatewayName.isEmpty()) {
                restoreDelegate.setNewGatewayName(newGatewayName);
            }
            boolean isValid = restoreDelegate.isValidVersion();
            if (isValid) {
                restoreDelegate.setRestoreDisabled(restoreDisabled);
                return restoreDelegate.restore();
            } else {
                return BundleUtil.get().getString("Config.System.Backup.RestoreFileVersionMismatch");
            }
        } catch (IOException e) {
            return "Gateway backup not restored " + e.getMessage();
        }
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    /**
     * Shutdown this context.
     *
     * @param stopMessage reason why context is being shutdown
     * @param doRestart   indicates that a full JVM restart is happening
     */
    public void shutdown(String stopMessage, boolean doRestart) {
        // A repeated call returns here at once, so restart and other callers can reach shutdown
        // without running the teardown twice.
        if (isShutdown) {
            log.debug("Shutdown() was attempted multiple times. Ignoring the second attempt.");
            return;
        }

        isShutdown = true;

        setState(ContextState.STOPPING);
        stateMessage = stopMessage;

        // redundancyManager.isActive is read before teardown starts and passed to
        // shutdownInternal. Any exception is logged, and the finally block still sets STOPPED.
        try {
            shutdownInternal(redundancyManager.isActive());
        } catch (Exception ex) {
            log.error("Error shutting down.", ex);
        }
        finally {
            setState(ContextState.STOPPED);
        }

        // The engines are copied to a list first, because PrivateEngine.shutdown removes itself
        // from privateExecutors and would otherwise change the map during iteration.
        if (privateExecutors != null) {
            List<ExecutionManager> execs = new ArrayList<>(privateExecutors.values());
            for (ExecutionManager m : execs) {
                m.shutdown();
            }
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        ClockDriftDetector.stop();

        // release the static reference to this context
        instance = null;

        //Need to shutdown the logging manager as the last operation
        loggingManager.shutdown();


        // Exit code 2 is used only for a restart; without doRestart this method simply returns.
        if (doRestart) {
            System.exit(2);
        }
    }

    @Override
    public GatewayLoggingManager getLoggingManager() {
        return loggingManager;
    }

    @Override
    public MetricHistoryManager getMetricHistoryManager() {
        return metricHistoryManager;
    }

    @Override
    public HttpClientManager getHttpClientManager() {
        return httpClientManager;
    }

    @Override
    public SecurityLevelManager getSecurityLevelManager() {
        return securityLevelManager;
    }

    @Override
    public IdpAdapterManagerImpl getIdpAdapterManager() {
        return idpAdapterManager;
    }

    public PersistentRecordIdpAdapterConfigService getIdpAdapterConfigService() {
        return idpAdapterConfigService;
    }

    @Override
    public Optional<WebAuthStrategyAdapter> getWebAuthStrategyAdapter(@Nonnull String type) {
        // Works only after startupInternal has built webAuthStrategyAdapterRegistry. The type is
        // the getType value the adapter was registered under.
        return webAuthStrategyAdapterRegistry.get(type);
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public TelemetryManagerImpl getTelemetryManager() {
        return telemetryManager;
    }

    /**
     * Reset the Gateway's admin password to the specified value.
     * If the account doesn't exist, it will be created.
     *
     * @param username The admin account username to set the password for.
     * @param password The password to set - will be hashed before being saved unless already hashed.
     * @param preHashed If the password is already hashed.
     * @throws Exception
     */
    public void resetPassword(String username, String password, boolean preHashed) throws Exception {
        // Creates or reuses an auth profile through createFirstUser, makes a system identity
        // provider for it, and then finds or creates the user, an Administrator role for that
        // profile, and the user-role mapping. It finishes by resetting admin permissions and
        // designer auth settings on the cached system properties and saving them.
        SystemPropertiesRecord properties = getSystemProperties();
        // Check to see if the specified user exists;
        // if not, create a profile (if necessary), create an IdP,
        // then create the specified user.
        // Finally, grant the admin role to the specified user.

        // 1. Create auth profile that will be used by the user if it does not exist.
        long authProfileId = InternalUserSource.createFirstUser(
            this,
            BundleUtil.i18n("AuthProfile.auto.generated.pwreset.name"),
            BundleUtil.i18n("AuthProfile.auto.generated.pwreset.desc"),
            username,
            password,
            preHashed
        );

        // 2. Assign created auth profile for use by system admin
        properties.setLong(SystemPropertiesRecord.SystemAuthProfileId, authProfileId);
        String systemIdentityProvider = getIdpAdapterConfigService().createInternalSystemIdentityProvider(
            "idp.auto.generated.pwreset.name",
            "idp.auto.generated.pwreset.desc",
            authProfileId
        );
        properties.setString(SystemPropertiesRecord.SystemIdentityProvider, systemIdentityProvider);

        // 3. Create user for this auth profile if it does not exist
        InternalUserRecord user = getPersistenceInterface().queryOne(
            new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.ProfileId, authProfileId)
                .eq(InternalUserRecord.Username, username)
        );
        if (user == null) {
            user = getPersistenceInterface().createNew(InternalUserRecord.META);
        }
        user.setLong(InternalUserRecord.ProfileId, authProfileId);
        user.setString(InternalUserRecord.Username, username);
        // A pre-hashed password is stored as given, with the current time as its password date and
        // an empty history. Otherwise setPasswordSha256 is called with -1 as its second argument.
        if (preHashed) {
            user.setString(InternalUserRecord.Password, password);
            user.setLong(InternalUserRecord.PasswordDate, System.currentTimeMillis());
            user.setString(InternalUserRecord.PasswordHistory, "");
        } else {
            user.setPasswordSha256(password, -1);
        }
        getPersistenceInterface().save(user);

        // 4. Ensure that Administrator role exists for this auth profile
        InternalRoleRecord role = getPersistenceInterface().queryOne(
            new SQuery<>(InternalRoleRecord.META)
                .eq(InternalRoleRecord.ProfileId, authProfileId)
                .eq(InternalRoleRecord.Rolename, "Administrator")
        );
        if (role == null) {
            role = getPersistenceInterface().createNew(InternalRoleRecord.META);
        }
        role.setString(InternalRoleRecord.Rolename, "Administrator");
        role.setLong(InternalRoleRecord.ProfileId, authProfileId);
        getPersistenceInterface().save(role);

        // 5. Add mapping between admin user and admin role if it doesn't exist
        InternalUserRoleMapping mapping = getPersistenceInterface().queryOne(
            new SQuery<>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, user.getUserId())
                .eq(InternalUserRoleMapping.RoleId, role.getRoleId())
        );
        if (mapping == null) {
            mapping = getPersistenceInterface().createNew(InternalUserRoleMapping.META);
        }
        mapping.setLong(InternalUserRoleMapping.RoleId, role.getRoleId());
        mapping.setLong(InternalUserRoleMapping.UserId, user.getUserId());
        getPersistenceInterface().save(mapping);

        // 6. Finish setup by setting permissions and designer auth settings
        properties.setConfigPermissions(SystemPropertiesRecord.DEFAULT_ADMIN_ROLE_PERMISSIONS);
        properties.setDesignerPermissions(SystemPropertiesRecord.DEFAULT_ADMIN_ROLE_PERMISSIONS);
        properties.setString(SystemPropertiesRecord.DesignerRoleName, SystemPropertiesRecord.DesignerRoleName.getDefault());
        properties.setEnum(SystemPropertiesRecord.DesignerAuthStrategy, SystemPropertiesRecord.DesignerAuthStrategy.getDefault());
        properties.setBoolean(SystemPropertiesRecord.ForceIdpAuth, SystemPropertiesRecord.ForceIdpAuth.getDefault());

        // 7. Save system properties
        getPersistenceInterface().save(properties);
    }

    public LocalizationManagerImpl getLocalizationManager() {
        return localizationManager;
    }

    public TranslationManagerImpl getTranslationManager() {
        return translationManagerImpl;
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public ModuleManagerImpl getModuleManager() {
        return moduleManager;
    }

    public ConfigurationManagerImpl getConfigurationManager() {
        return configurationManager;
    }

    public QuickStart getQuickStart() {
        return quickStart;
    }

    /**
     * Returns the hook of a running module.
     *
     * @param id the ID of the module whose hook we want.
     * @return the module's hook.
     */
    public Object getModule(String id) {
        // Throws NullPointerException for an unknown id and IllegalArgumentException for a module
        // in any state other than RUNNING; otherwise returns the hook.
        GatewayModule module = moduleManager.getModule(id);
        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }
        ModuleState moduleState = module.getState();
        if (moduleState != ModuleState.RUNNING) {
            throw new IllegalArgumentException(String.format("Module %s is not running, it is: %s", id, moduleState));
        }
        return module.getHook();
    }

    public LicenseState getLicenseState(String id) {
        // Same lookup as getModule, but LOADED modules are accepted as well, and the license state
        // is read from the module info.
        GatewayModule module = moduleManager.getModule(id);
        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }
        ModuleState moduleState = module.getState();
        if (moduleState != ModuleState.RUNNING && moduleState != ModuleState.LOADED) {
            throw new IllegalArgumentException(String.format("Module %s is not loaded, it is: %s", id, moduleState));
        }
        return module.getInfo().getLicenseState();
    }

    public LocalDBManagerImpl getDbManager() {
        return dbManager;
    }

    @Override
    public DBInterface getLocalDBInterface() {
        return dbManager.getLocaldbInterface();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return gatewayNamedQueryManager;
    }

    @Override
    public PersistenceInterface getLocalPersistenceInterface() {
        return dbManager.getLocalPersistenceInterface();
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return dbManager.getPersistenceInterface();
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        // The local DB manager itself serves as the schema updater.
        return dbManager;
    }

    @Override
    public GatewayProgressManager getProgressManager() {
        return progressManager;
    }

    @Override
    public WebResourceManagerImpl getWebResourceManager() {
        return webManager;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public String toString() {
        return "Ignition[state=" + state + "]";
    }

    /**
     * Creates a temporary file in the gateway's temp directory.
     *
     * @param prefix
     * @param suffix
     * @return the temporary file
     * @throws IOException
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        // Files are created in the gateway temp directory rather than the JVM default one.
        return File.createTempFile(prefix, suffix, systemManager.getTempDir());
    }

    public Version getVersion() {
        return baseBundle.getPlatformVersion();
    }

    public String getWrapperConfFileName() {
        return wrapperConfName;
    }

    public Throwable getFaultReason() {
        return faultReason;
    }

    @Override
    public BasicExecutionEngine getExecutionManager() {
        return executor;
    }

    @Override
    public ExecutorService getExecutorService() {
        return sharedExecutorService;
    }

    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return sharedScheduledExecutorService;
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int threads) {
        // Delegates with a NamedThreadFactory named after the engine.
        return createExecutionManager(name, threads, new NamedThreadFactory(name));
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int threads, ThreadFactory factory) {
        // Returns the existing engine when the name is already taken, ignoring the new thread
        // count and factory. Asking for poll with 4 threads after poll was created with 2 returns
        // the 2-thread engine.
        synchronized (privateExecutors) {
            if (privateExecutors.containsKey(name))
                return privateExecutors.get(name);

            BasicExecutionEngine engine = new PrivateEngine(threads, name, factory);
            privateExecutors.put(name, engine);
            return engine;
        }
    }

    public List<BasicExecutionEngine> getPrivateExecutionManagers() {
        synchronized (privateExecutors) {
            return new ArrayList<>(privateExecutors.values());
        }
    }

    public MulticastScheduler getMulticastScheduler() {
        return multicastScheduler;
    }

    /**
     * Removes its own name from privateExecutors when shut down, so a later createExecutionManager
     * call with that name builds a new engine.
     */
    private class PrivateEngine extends BasicExecutionEngine {
        PrivateEngine(int threadCount, String name, ThreadFactory factory) {
            super(threadCount, name, factory);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            privateExecutors.remove(getName());
        }
    }

    public DataSource createDataSource(Properties props) throws Exception {
        // Loads DBCP2's BasicDataSourceFactory through jdbcClassloader, so the pool and the
        // drivers come from the JDBC jars, and calls its static createDataSource reflectively. An
        // Exception thrown inside the factory is unwrapped from InvocationTargetException and
        // rethrown as is; an Error stays wrapped. When PlatformEdition.isEdge() is true,
        // UnsupportedOperationException is thrown instead.
        if (!PlatformEdition.isEdge()) {
            try {
                Class<?> factoryClazz = jdbcClassloader.loadClass("org.apache.commons.dbcp2.BasicDataSourceFactory");
                Method createDataSource = factoryClazz.getMethod("createDataSource", Properties.class);
                return (DataSource) createDataSource.invoke(null, props);
            } catch (InvocationTargetException ex) {
                if (ex.getTargetException() instanceof Exception) {
                    throw (Exception) ex.getTargetException();
                } else {
                    throw ex;
                }
            }
        } else {
            throw new UnsupportedOperationException("Platform edition does not support database access.");
        }

    }

    public boolean validateJdbcDriverClassLoaded(String classname) {
        // Returns true when jdbcClassloader can load the class. Only ClassNotFoundException counts
        // as not loaded.
        try {
            jdbcClassloader.loadClass(classname);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    @Override
    public SyncManager getSyncManager() {
        return syncManager;
    }

    @Override
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    public AlertStorageManager getAlertStorageManager() {
        return alertStorageManager;
    }

    public AlertNotificationManager getAlertNotificationManager() {
        return alertNotificationManager;
    }

    @Override
    public UserSourceManager getUserSourceManager() {
        return userSourceManager;
    }

    @Override
    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    @Override
    public OpcConnectionManagerImpl getOpcManager() {
        return opcManager;
    }

    @Override
    public LaunchManagerImpl getLaunchManager() {
        return launchManager;
    }

    @Override
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public GatewayTagHistoryManager getTagHistoryManager() {
        return tagHistManager;
    }

    @Override
    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    @Override
    public SmtpManager getSmtpManager() {
        return smtpManager;
    }

    public String getThirdPartyScriptModulesHash() {
        // Waits for a completed zip build, running one on this thread if needed. Returns null when
        // the last build failed.
        waitFor3rdPartyZip();
        return thirdPartyScriptModulesHash;
    }

    @Override
    public SystemPropertiesRecord getSystemProperties() {
        SystemPropertiesRecord sysProps;
        // Loads row 0 on the first call after each reset by the record listeners. Holding the lock
        // makes the load and the read one step, so concurrent callers get the same instance.
        synchronized (sysPropsLock) {
            if (this.sysProps == null) {
                this.sysProps = dbManager.getPersistenceInterface().find(SystemPropertiesRecord.META, 0L);
            }
            sysProps = this.sysProps;
        }
        return sysProps;
    }

    @Override
    public EdgeSystemPropertiesRecord getEdgeSystemProperties() {
        EdgeSystemPropertiesRecord edgeSystemProps;
        synchronized (sysPropsLock) {
            if (this.edgeSystemProps == null) {
                this.edgeSystemProps = dbManager.getPersistenceInterface().find(EdgeSystemPropertiesRecord.META, 0L);
            }
            edgeSystemProps = this.edgeSystemProps;
        }
        return edgeSystemProps;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public IgnitionProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    @Override
    public ImageManagerImpl getImageManager() {
        return imageManager;
    }

    @Override
    public GatewaySessionManagerImpl getGatewaySessionManager() {
        return gatewaySessionManager;
    }

    @Override
    public GatewayNetworkManager getGatewayAreaNetworkManager() {
        return ganManager;
    }

    public GatewayNetworkSecurityManager getGatewayNetworkSecurityManager() {
        return ganManager.getSecurityManager();
    }

    @Override
    public SecurityZoneManager getSecurityZoneManager() {
        return securityZoneManager;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        return gatewayScriptManagerHolder.getScriptManager();
    }

    public GatewayScriptManagerHolder getGatewayScriptManagerHolder() {
        return gatewayScriptManagerHolder;
    }

    public long getInternalDBUpdateCount() {
        return dbManager.getInternalDBUpdateCount();
    }

    @Override
    public XMLDeserializer createDeserializer() {
        // The resolver tries each loaded module's classloader in list order and returns the first
        // class found, falling back to the default lookup. Module hooks then configure the
        // deserializer, and resolver.addDefaults runs last. With no module manager, both module
        // steps are skipped.
        ClassNameResolver resolver = new ClassNameResolver() {
            @Override
            protected Class classForNameImpl(String name) throws ClassNotFoundException {
                if (moduleManager != null) {
                    List<ModuleManagerImpl.LoadedModule> modules = moduleManager.getLoadedModulesFull();
                    for (ModuleManagerImpl.LoadedModule module : modules) {
                        try {
                            return module.getClassloader().loadClass(name);
                        } catch (ClassNotFoundException ex) {
                            // not in this module, try the next one
                        }
                    }
                }

                return super.classForNameImpl(name);
            }
        };

        XMLDeserializer deserializer = new XMLDeserializer(resolver);

        if (moduleManager != null) {
            List<GatewayModule> modules = moduleManager.getModules();
            for (GatewayModule module : modules) {
                if (module.getHook() != null) {
                    module.getHook().configureDeserializer(deserializer);
                }
            }
        }

        resolver.addDefaults();
        return deserializer;
    }

    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        // Built on first request when no module event has built it yet.
        if (expressionFactory == null) {
            configureFunctionFactory();
        }

        return expressionFactory;
    }

    protected void configureFunctionFactory() {
        // Wraps the shared default factory in a new BasicFunctionFactory and lets each module with
        // a non-null hook add its functions. The result is wrapped in a GatewayFunctionFactory and
        // stored, replacing the previous factory in a single assignment.
        BasicFunctionFactory factory = new BasicFunctionFactory(DefaultFunctionFactory.getSharedInstance());

        if (moduleManager != null) {
            List<GatewayModule> modules = moduleManager.getModules();
            for (GatewayModule module : modules) {
                if (module.getHook() != null) {
                    module.getHook().configureFunctionFactory(factory);
                }
            }
        }

        expressionFactory = new GatewayFunctionFactory(this, factory);
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return moduleServicesManager;
    }

    @Override
    public LicenseManagerImpl getLicenseManager() {
        // Null before the module manager exists and after shutdownInternal clears it.
        return moduleManager != null ? moduleManager.getLicenseManager() : null;
    }

    /**
     * Returns the edge development editions that the platform license has enabled.
     *
     * @return enabled edge development editions for this gateway
     */
    public List<EdgeEdition> getEdgeEditions() {
        // Returns no editions when not on edge or when there is no license manager, and all
        // editions before activation. Otherwise each platform license restriction whose value is
        // true, in any letter case, is mapped by name through EdgeEdition.from; names that are not
        // editions throw IllegalArgumentException and are skipped. Restrictions a=true, b=false
        // and c=TRUE yield the editions for a and c, if those names are editions.
        if (!PlatformEdition.isEdge()) {
            return Collections.emptyList();
        }

        LicenseManagerImpl licMgr = getLicenseManager();
        if (licMgr == null) {
            return Collections.emptyList();
        }

        if (!licMgr.isActivated()) {
            // Not activated yet, so allow all
            return EdgeEdition.getAllEditions();
        }

        List<LicenseRestriction> restrictions = licMgr.getPlatformLicense()
            .map(LicenseDetails::getLicenseDetails)
            .orElse(Collections.emptyList());

        List<EdgeEdition> edgeEditions = new LinkedList<>();
        for (LicenseRestriction restriction : restrictions) {
            if ("true".equalsIgnoreCase(restriction.getRestrictionValue())) {
                try {
                    EdgeEdition edition = EdgeEdition.from(restriction.getRestrictionName());
                    log.tracef("Adding edge edition: %s", edition);
                    edgeEditions.add(edition);
                }

                catch (IllegalArgumentException ignored) { } // not an edge edition license.
            }
        }
        return edgeEditions;
    }

    public Map<String, List<JarFile>> getOptionalLibraryJars() {
        // Parsed on the first call and kept for the life of the instance.
        if (optionalLibraryJars == null) {
            optionalLibraryJars = OptionalLibParser.loadOptionalLibs();
        }
        return optionalLibraryJars;

    }

    public List<JarFile> optionalLibraryJarsFor(String library) {
        // An unknown library name yields an empty list rather than null.
        return getOptionalLibraryJars().getOrDefault(library, Collections.emptyList());
    }

    public Map<String, JarFile> getSystemJars() {
        return systemJars;
    }

    /**
     * Get the Files representing the unpacked system jars
     *
     * @param name
     * @return
     */
    public JarFile getUnpackedSystemJar(String name) {
        JarFile theJar = null;
        // Returns null before initSystemJars runs or when the name is absent. initSystemJars
        // stores only the launch client jar in this map.
        if (unpackedSystemJars != null) {
            theJar = unpackedSystemJars.get(name);
        }
        return theJar;
    }

    public String getLibDirPath() {
        return systemManager.getLibDir().getPath();
    }

    /**
     * Serializable wrapper around a locale.
     */
    public static class SystemMapRequest implements Serializable {
        Locale locale;

        public SystemMapRequest(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }

    @Override
    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    /**
     * Keeps at most MAX_FILES rolled HTML log files in the logs directory, deleting the oldest by
     * modification time. It does nothing unless the gateway is RUNNING, and logs an error if the
     * directory is missing.
     */
    private class LogfileMaintenance implements Runnable, FileFilter, Comparator<File> {

        private static final int MAX_FILES = 20;

        @Override
        public void run() {
            if (getState() != ContextState.RUNNING)
                return;

            File logsDir = systemManager.getLogsDir();
            if (!logsDir.exists()) {
                Logger.getLogger(getClass()).error("No logs directory found.");
                return;
            }

            // With 23 matching files, they are sorted oldest first and indexes 0 to 2 are deleted,
            // leaving the newest 20; with 20 or fewer, nothing happens. A deletion that fails is
            // logged and not counted.
            File[] files = logsDir.listFiles(this);
            if (files != null && files.length > MAX_FILES) {
                Arrays.sort(files, this);
                int deleted = 0;
                for (int i = 0; i < (files.length - MAX_FILES); i++) {
                    if (files[i].delete())
                        deleted++;
                    else
                        Logger.getLogger(getClass()).warn("Unable to delete old log file: " + files[i].getPath());
                }

                Logger.getLogger(getClass()).debug("Deleted " + deleted + " old log files.");
            }
        }

        @Override
        public boolean accept(File f) {
            // Only regular files whose name contains .log.html. followed by more text are
            // accepted. A name ending exactly in .log.html has no trailing dot and is never
            // deleted.
            return f.isFile() && f.getName().contains(".log.html.");
        }

        @Override
        public int compare(File o1, File o2) {
            return Long.compare(o1.lastModified(), o2.lastModified());
        }

    }

    public File getOptionalLibDir() {
        return new File(systemManager.getLibDir(), "opt");
    }

    public File getEtcDir() {
        return etcDir;
    }

    /**
     * Publishes six performance values as system tags under Performance/. setupTags declares them
     * with their data types, and refresh writes them on the 5-second schedule set in
     * startupInternal.
     */
    protected class PerformanceStatusTagManager extends AbstractGWSubStatusTagManager {

        private static final String CPU = "Performance/CPU Usage";
        private static final String MEM_USE = "Performance/Memory Usage";
        private static final String MEM_MAX = "Performance/Max Memory";
        private static final String MEM_UTIL = "Performance/Memory Utilization";
        private static final String DISK_AVAILABLE = "Performance/Available Disk Space (MB)";
        private static final String DISK_UTIL = "Performance/Disk Utilization";

        @Override
        protected void setupTags() {
            cfg(CPU, DataType.Float8);
            cfg(MEM_USE, DataType.Int8);
            cfg(MEM_MAX, DataType.Int8);
            cfg(MEM_UTIL, DataType.Float8);
            cfg(DISK_AVAILABLE, DataType.Int8);
            cfg(DISK_UTIL, DataType.Float8);
        }

        @Override
        public void refresh() {

            PerformanceMonitor perfMonitor = getPerformanceMonitor();
            if (perfMonitor != null) {
                long curMem = perfMonitor.getCurrentMemoryUsage();
                long maxMem = perfMonitor.getMaxMemory();
                // memUtil is a fraction, not a percent: 512 MB used of a 2048 MB maximum gives
                // 0.25.
                double memUtil = (double) curMem / (double) maxMem;

                val(CPU, perfMonitor.getCpuUsage());
                val(MEM_USE, curMem);
                val(MEM_MAX, maxMem);
                val(MEM_UTIL, memUtil);

                // Disk figures come from the volume holding the data directory. Usable bytes are
                // shown in whole MB, so 5,368,709,120 bytes gives 5120. Utilization is 1 minus
                // usable over total, so 25 free of 100 gives 0.75; it is skipped when total space
                // is reported as 0.
                long usuableDisk = systemManager.getDataDir().getUsableSpace();
                long totalDisk = systemManager.getDataDir().getTotalSpace();
                val(DISK_AVAILABLE, usuableDisk / 1024 / 1024);
                if (totalDisk > 0)
                    val(DISK_UTIL, 1.0 - ((double) usuableDisk / (double) totalDisk));
            }
        }
    }

    public NativeLibraryManager getNativeLibraryManager() {
        return moduleExportsClassLoader;
    }

    public NativeLaunchManager getNativeLaunchManager() {
        return nativeLaunchManager;
    }

    /**
     * Reads the key/value pairs of the init properties file in the data directory.
     *
     * @return {@link Properties} read from init file, or empty if not present
     */
    public Properties getInitFileProperties() {
        // Reads init.properties as UTF-8. A missing file gives empty properties; a read error is
        // logged and the Properties object is returned without raising.
        Properties initProperties = new Properties();
        File nameFile = new File(systemManager.getDataDir().getPath() + File.separator + INITIAL_PROPS_FILE);
        if (nameFile.exists()) {
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(nameFile), StandardCharsets.UTF_8)) {
                initProperties.load(reader);
            } catch (IOException e) {
                log.error(String.format("Could not read load init properties from %s", nameFile.getPath()));
            }
        }
        return initProperties;
    }

    /**
     * Copies the init file to init.properties.bak and then deletes the original, so a later boot
     * does not apply it again. If either step fails, the error is logged and the file may stay in
     * place.
     */
    private void hideInitFile() {
        File nameFile = new File(systemManager.getDataDir().getPath() + File.separator + INITIAL_PROPS_FILE);
        File nameFileBak = new File(systemManager.getDataDir().getPath() + File.separator + INITIAL_PROPS_FILE + ".bak");
        if (nameFile.exists()) {
            try {
                FileUtils.copyFile(nameFile, nameFileBak);
                FileUtils.forceDelete(nameFile);
            } catch (IOException e) {
                getLogger().error("Could not delete data/init.properties. You should delete this file manually. Exception was: " + e.getMessage());
            }
        }
    }

    /**
     * Prepares persistent configuration in order. It reads the init file, creates the auth profile
     * tables, sets up the security-level and IdP services, creates the project table and brings
     * the system properties table up to date. It then creates or backfills row 0 and finally
     * applies the listed schema features. The init properties are returned unchanged for later
     * use.
     */
    private Properties initSysProps(UserSourceManagerImpl userSourceManager) throws Exception {
        // read in the init properties early
        Properties initProperties = getInitFileProperties();

        Optional<Long> optNewProfileId = userSourceManager.createTable(
            this,
            BundleUtil.i18n("AuthProfile.auto.generated.name"),
            BundleUtil.i18n("AuthProfile.auto.generated.clean.desc")
        );

        securityLevelConfigService.setup();

        Optional<ImmutableMap<Long, String>> optGeneratedIdps = idpAdapterConfigService.setup();

        idpAdapterUserHistoryService.setup();

        ProjectSchemaUpdater.createTable(this);

        SchemaUpdater schemaUpdater = getSchemaUpdater();

        schemaUpdater.updatePersistentRecords(SystemPropertiesRecord.META);

        // Load system properties (persistent data start)
        SystemPropertiesRecord defaultSystemProps = getLocalPersistenceInterface().find(SystemPropertiesRecord.META, 0L);
        if (defaultSystemProps == null) {
            log.info("System properties does not exist in IDB. Creating default system properties...");

            long newProfileId;

            // If a new auth profile was created above, use that, otherwise create one now.
            if (optNewProfileId.isPresent()) {
                newProfileId = optNewProfileId.get();
            }
            else {
                newProfileId = UserSourceManagerImpl.commissionDefaultUserSource(
                    this,
                    BundleUtil.i18n("AuthProfile.auto.generated.name"),
                    BundleUtil.i18n("AuthProfile.auto.generated.desc")
                );
            }

            // The IdP services setup may already have generated an IdP for this profile, and if so
            // it is used. When the map exists but has no entry for the id, map returns an empty
            // Optional, so a new internal system IdP is created just as when there is no map.
            String systemIdentityProvider = optGeneratedIdps
                .map(generatedIdps -> generatedIdps.get(newProfileId))
                .orElseGet(() -> {
                    PersistentRecordIdpAdapterConfigService idpConfigService = getIdpAdapterConfigService();
                    return idpConfigService.createInternalSystemIdentityProvider(
                        "idp.auto.generated.name",
                        "idp.auto.generated.desc",
                        newProfileId
                    );
                });

            defaultSystemProps = getLocalPersistenceInterface().createNew(SystemPropertiesRecord.META);
            defaultSystemProps.setLong(SystemPropertiesRecord.Id, 0L);
            defaultSystemProps.setLong(SystemPropertiesRecord.SystemAuthProfileId, newProfileId);
            defaultSystemProps.setString(SystemPropertiesRecord.SystemIdentityProvider, systemIdentityProvider);
            defaultSystemProps.setEnum(
                SystemPropertiesRecord.DesignerAuthStrategy,
                SystemPropertiesRecord.DesignerAuthStrategy.getDefault()
            );
            defaultSystemProps.setBoolean(
                SystemPropertiesRecord.ForceIdpAuth,
                SystemPropertiesRecord.ForceIdpAuth.getDefault()
            );
            // Ensures the default row with id 0 exists; getSystemProperties later reads that same
            // id.
            schemaUpdater.ensureRecordExists(defaultSystemProps);
        } else {
            log.info("System properties exist in IDB. Checking if system IdP is set...");

            // Retroactively create the system IdP if the current record doesn't have the system IdP ID set.
            String systemIdentityProvider = defaultSystemProps.getString(SystemPropertiesRecord.SystemIdentityProvider);
            // Backfills only when the IdP column is blank, using the same generated-or-create
            // choice as above, and then saves the record.
            if (StringUtils.isBlank(systemIdentityProvider)) {
                log.info("System IdP is not set. Creating new system Internal IdP pointing to system auth profile...");
                long systemAuthProfileId = defaultSystemProps.getLong(SystemPropertiesRecord.SystemAuthProfileId);
                systemIdentityProvider = optGeneratedIdps
                    .map(generatedIdps -> generatedIdps.get(systemAuthProfileId))
                    .orElseGet(() -> {
                        PersistentRecordIdpAdapterConfigService idpConfigService = getIdpAdapterConfigService();
                        return idpConfigService.createInternalSystemIdentityProvider(
                            "idp.auto.generated.name",
                            "idp.auto.generated.desc",
                            systemAuthProfileId
                        );
                    });

                defaultSystemProps.setString(SystemPropertiesRecord.SystemIdentityProvider, systemIdentityProvider);
                getLocalPersistenceInterface().save(defaultSystemProps);
            }
        }

        // Any data updates that must happen must follow here as a SchemaFeature
        SchemaFeature statusSecurityUpdate = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "7.9-status-role-update";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // For row 0, copies the config role into the status-page role column when the
                // status role is blank. A status role that is already set is left alone.
                String table = SystemPropertiesRecord.META.getTableName();
                String statusCol = SystemPropertiesRecord.StatusPageRoleName.getColumnName();
                String configCol = SystemPropertiesRecord.ConfigRoleName.getColumnName();
                String idCol = SystemPropertiesRecord.Id.getColumnName();

                String selectStatusRole = String.format("SELECT %s FROM %s WHERE %s=0", statusCol, table, idCol);
                String statusRole = (String) db.runScalarQuery(selectStatusRole);

                if (StringUtils.isBlank(statusRole)) {
                    String selectConfigRole =
                        String.format("SELECT %s FROM %s WHERE %s=0", configCol, table, idCol);
                    String configRole = (String) db.runScalarQuery(selectConfigRole);
                    String updateStatusRole = String.format("UPDATE %s SET %s=? WHERE %s=0", table, statusCol, idCol);
                    db.runPrepUpdate(updateStatusRole, configRole);
                }
            }
        };

        // Moves the error report password from its plain column into the encoded column, under its
        // own feature key.
        SchemaFeature sysPropsPassEncrypt = new EncodedStringField.ConvertStringToEncodedSchemaFeature(
            "sys-props-password-encryption",
            SystemPropertiesRecord.META,
            SystemPropertiesRecord.ErrorReportPassword,
            SystemPropertiesRecord.ErrorReportPasswordE
        );

        // Converts the five comma-separated role columns of row 0 into permission JSON and stores
        // it as UTF-8 bytes in the matching permission columns.
        SchemaFeature rolesToSecurityLevelPermissionsUpdate = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "8.1-roles-to-security-level-permissions-update";
            }

            /**
             * Converts a comma delimited set of roles into the JSON of an any-of {@link PermissionsConfig}, in which
             * each role is nested as Authenticated / Roles / role.
             *
             * @param rolesStr
             *     a string containing a comma delimited set of roles
             *
             * @return the JSON of the corresponding {@link PermissionsConfig}
             */
            private String toPermissions(@Nullable String rolesStr) {
                // A null input becomes an empty string and then an empty role array. The text
                // Admin, Ops is split into Admin and " Ops", each part is stripped, and each role
                // is nested as Authenticated > Roles > role. Empty pieces such as those in
                // Admin,,Ops are dropped by the split. The levels are then merged into one any-of
                // config.
                final String[] roles = StringUtils.split(StringUtils.strip(StringUtils.defaultString(rolesStr)), ",");
                SecurityLevelConfig[] securityLevels = Arrays.stream(roles)
                        .map(StringUtils::strip)
                        .map(role -> ReservedSecurityLevel.Roles.withChildren(role))
                        .map(roleLevel -> ReservedSecurityLevel.Authenticated.withChildren(roleLevel))
                        .toArray(SecurityLevelConfig[]::new);
                ImmutableCollection<SecurityLevelConfig> merged = SecurityLevelConfig.merge(securityLevels);
                PermissionsConfig permissions = PermissionsConfig.of(PermissionsConfig.Type.AnyOf, merged);
                JsonElement jsonElement = permissions.toJsonTree();
                return jsonElement.toString();
            }

            private void logUpgradedValues(String rolesCol, String rolesVal, String permsCol, String permsVal) {
                log.infof("Upgrading setting '%s' with value '%s' to '%s' with value '%s'", rolesCol, rolesVal, permsCol, permsVal);
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                String table = SystemPropertiesRecord.META.getTableName();

                String configRolesCol = SystemPropertiesRecord.ConfigRoleName.getColumnName();
                String configPermissionsCol = SystemPropertiesRecord.ConfigPermissions.getColumnName();

                String statusRolesCol = SystemPropertiesRecord.StatusPageRoleName.getColumnName();
                String statusPermissionsCol = SystemPropertiesRecord.StatusPagePermissions.getColumnName();

                String homeRolesCol = SystemPropertiesRecord.HomePageRoleName.getColumnName();
                String homePermissionsCol = SystemPropertiesRecord.HomePagePermissions.getColumnName();

                String designerRolesCol = SystemPropertiesRecord.DesignerRoleName.getColumnName();
                String designerPermissionsCol = SystemPropertiesRecord.DesignerPermissions.getColumnName();

                String createProjectRolesCol = SystemPropertiesRecord.CreateProjectRoleName.getColumnName();
                String createProjectPermissionsCol = SystemPropertiesRecord.CreateProjectPermissions.getColumnName();

                String idCol = SystemPropertiesRecord.Id.getColumnName();

                String selectQuery = String.format("SELECT %s, %s, %s, %s, %s FROM %s WHERE %s=0",
                    configRolesCol, statusRolesCol, homeRolesCol, designerRolesCol, createProjectRolesCol,
                    table, idCol);
                List<List<Object>> resultSet = db.runQuery(selectQuery);
                int resultSetSize;
                // Requires exactly one row with exactly five columns. Anything else throws
                // SQLException naming the feature key before any column is updated.
                if ((resultSetSize = resultSet.size()) != 1) {
                    throw new SQLException(
                        String.format(
                            "Unable to apply schema feature '%s': expected result set size of 1 but got %d",
                            getFeatureKey(), resultSetSize
                        )
                    );
                }
                // columns are, in order, the config roles, status roles, home roles, designer roles, and create project roles
                List<Object> row = resultSet.get(0);
                int rowSize;
                if ((rowSize = row.size()) != 5) {
                    throw new SQLException(
                        String.format(
                            "Unable to apply schema feature '%s': expected row size of 5 but got %d",
                            getFeatureKey(), rowSize
                        )
                    );
                }

                String configRolesStr = (String) row.get(0);
                String configPermissions = toPermissions(configRolesStr);
                logUpgradedValues(configRolesCol, configRolesStr, configPermissionsCol, configPermissions);

                String statusRolesStr = (String) row.get(1);
                String statusPermissions = toPermissions(statusRolesStr);
                logUpgradedValues(statusRolesCol, statusRolesStr, statusPermissionsCol, statusPermissions);

                String homeRolesStr = (String) row.get(2);
                String homePermissions = toPermissions(homeRolesStr);
                logUpgradedValues(homeRolesCol, homeRolesStr, homePermissionsCol, homePermissions);

                String designerRolesStr = (String) row.get(3);
                String designerPermissions = toPermissions(designerRolesStr);
                logUpgradedValues(designerRolesCol, designerRolesStr, designerPermissionsCol, designerPermissions);

                String createProjectRolesStr = (String) row.get(4);
                String createProjectPermissions = toPermissions(createProjectRolesStr);
                logUpgradedValues(
                    createProjectRolesCol, createProjectRolesStr, createProjectPermissionsCol, createProjectPermissions
                );

                String updateQuery =
                    String.format("UPDATE %s SET %s=?, %s=?, %s=?, %s=?, %s=? WHERE %s=0",
                        table, configPermissionsCol, statusPermissionsCol, homePermissionsCol, designerPermissionsCol,
                        createProjectPermissionsCol, idCol);

                Connection connection = db.getConnection();
                int count;
                // The JSON is bound as UTF-8 bytes, only the row with id 0 is updated, and the
                // affected-row count is logged.
                try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                    ps.setBytes(1, configPermissions.getBytes(StandardCharsets.UTF_8));
                    ps.setBytes(2, statusPermissions.getBytes(StandardCharsets.UTF_8));
                    ps.setBytes(3, homePermissions.getBytes(StandardCharsets.UTF_8));
                    ps.setBytes(4, designerPermissions.getBytes(StandardCharsets.UTF_8));
                    ps.setBytes(5, createProjectPermissions.getBytes(StandardCharsets.UTF_8));

                    count = ps.executeUpdate();
                }

                log.infof("%d rows affected", count);
            }
        };

        // Captured before updateSchema runs, so the inactivity feature can tell whether this
        // database was just created.
        boolean freshInstall = schemaUpdater.isNewDatabase();

        SchemaFeature userInactivityTimeoutFeature = new SchemaFeature() {
            @Override
            public String getFeatureKey() {
                return "gateway-user-inactivity-timeout";
            }

            @Override
            public void apply(DBInterface db) throws SQLException {
                // On an existing database, -1 is written as a long into the inactivity timeout
                // column of the row whose id is 0. A newly created database keeps the column's
                // default.
                if (!freshInstall) {
                    // The inactivity timeout is disabled on existing installs.
                    // If a customer wants to enable the inactivity timeout, they need to enable it manually.
                    db.runPrepUpdate(
                        String.format(
                            "UPDATE %s SET %s = ? WHERE %s = ?",
                            SystemPropertiesRecord.META.getTableName(),
                            SystemPropertiesRecord.UserInactivityTimeout.getColumnName(),
                            SystemPropertiesRecord.Id.getColumnName()),
                        -1L,
                        0L
                    );
                }
            }
        };

        // Hands all four features over as one list under a single schema name, each identified by
        // its getFeatureKey string.
        schemaUpdater.updateSchema(
            "ignition",
            Arrays.asList(
                statusSecurityUpdate,
                sysPropsPassEncrypt,
                rolesToSecurityLevelPermissionsUpdate,
                userInactivityTimeoutFeature
            )
        );
        return initProperties;
    }

    @Override
    public MessageDispatchManager getMessageDispatchManager() {
        return messageDispatchManager;
    }

    protected LoggerEx getLogger() {
           // Builds a new logger on each call, tied to the SYSTEM_EVENT_ID event system and named
           // after the class's simple name.
           return LoggerEx.newBuilder().eventSystem(SYSTEM_EVENT_ID).build(IgnitionGateway.class.getSimpleName());
    }

    public long getProcessId() {
        // Reads WRAPPER_PID from the environment. When it is absent the result is -1; a
        // non-numeric value logs a warning and also gives -1.
        long processId = -1;
        String pidStr = System.getenv("WRAPPER_PID");
        if (pidStr != null) {
            try {
                processId = Long.parseLong(pidStr);
            } catch (NumberFormatException ex) {
                getLogger().warn("Could not process system process id", ex);
            }
        }

        return processId;
    }

    public SearchProviderManager getSearchManager() {
        return searchManager;
    }

    public OIDCProviderManager getOidcProviderManager() {
        return oidcProviderManager;
    }

    private void initEdgeSystemProps() throws SQLException {
        // Brings the edge properties table up to date and ensures a row with id 0 exists, which
        // getEdgeSystemProperties later reads.
        SchemaUpdater schemaUpdater = getSchemaUpdater();
        schemaUpdater.updatePersistentRecords(EdgeSystemPropertiesRecord.META);
        EdgeSystemPropertiesRecord defaultEdgeProps =
            getLocalPersistenceInterface().createNew(EdgeSystemPropertiesRecord.META);
        defaultEdgeProps.setLong(EdgeSystemPropertiesRecord.Id, 0L);
        schemaUpdater.ensureRecordExists(defaultEdgeProps);
    }
}
