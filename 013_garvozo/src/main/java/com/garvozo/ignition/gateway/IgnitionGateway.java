/*
 * Runs the gateway as one process-wide context. main points logback at the data directory and
 * constructs the only allowed instance; the constructor claims INSTANCE and builds encryption,
 * logging, the shared execution engine, the web manager and a GcuRequestServer, and start()
 * launches the web manager. init() runs initInternal once on the shared engine: it writes a
 * session token, loads context properties and the resource bundle, then queues initRedundancy,
 * which picks up any fresh restore or state-transfer file and starts the redundancy manager with a
 * ContextStartup. startupInternal constructs every manager, calls setup on them in one order and
 * startup in another, ends in RUNNING and starts the scripting-project listener; shutdown reverses
 * this through shutdownInternal and stops the executors. Most manager fields stay null until
 * startupInternal assigns them, and the ContextState moves only through setState, which mirrors it
 * into the servlet context.
 */
package com.garvozo.ignition.gateway;

import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.health.SharedHealthCheckRegistries;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.hash.Hashing;
import com.garvozo.catapult.GcuRequestServer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.security.level.ReservedSecurityLevel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.auth.web.WebAuthUser;
import com.garvozo.ignition.common.auth.web.WebAuthUserContext;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.historian.rpc.TagHistoryBridgeRpc;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.EdgeEdition;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionChangeEvent;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionListener;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.rpc.impl.AlarmingRpc;
import com.garvozo.ignition.common.rpc.impl.AutocompleteRpc;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;
import com.garvozo.ignition.common.rpc.impl.NamedQueryRpc;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import com.garvozo.ignition.common.rpc.impl.PushNotificationRpc;
import com.garvozo.ignition.common.rpc.proto.ProtoRpcSerializer;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.builtin.SecretsUtilities;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.script.rpc.ScriptMessagingRpc;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.rpc.TagProviderRpcSerializer;
import com.garvozo.ignition.common.tags.rpc.TagSearchRpc;
import com.garvozo.ignition.common.user.rpc.HolidayRpc;
import com.garvozo.ignition.common.user.rpc.ScheduleRpc;
import com.garvozo.ignition.common.user.rpc.UsersRpc;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.AlarmManagerImpl;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManager;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleManagerImpl;
import com.garvozo.ignition.gateway.audit.AbstractAuditManager;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditManagerImpl;
import com.garvozo.ignition.gateway.audit.AuditRpcFunctionsImpl;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManagerImpl;
import com.garvozo.ignition.gateway.auth.authn.methods.AuthenticationMethodRegistry;
import com.garvozo.ignition.gateway.auth.authn.methods.badge.BadgeAuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.authn.methods.basic.BasicAuthenticationMethodType;
import com.garvozo.ignition.gateway.auth.federation.FederationRoutes;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderManager;
import com.garvozo.ignition.gateway.auth.idp.internal.InternalIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.internal.InternalIdentityProviderType;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientManager;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientRoutes;
import com.garvozo.ignition.gateway.auth.oauth2.OAuth2ClientSessionCollectionManager;
import com.garvozo.ignition.gateway.auth.oidc.provider.OIDCProviderManager;
import com.garvozo.ignition.gateway.auth.saml.SAMLRoutes;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManager;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelManagerImpl;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelsResource;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRulesConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCacheConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerConfig;
import com.garvozo.ignition.gateway.auth.session.SessionManagerContext;
import com.garvozo.ignition.gateway.auth.session.SessionManagerCookieConfig;
import com.garvozo.ignition.gateway.auth.token.AuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.AuthTokenRecordStore;
import com.garvozo.ignition.gateway.auth.token.DesignerAuthTokenManager;
import com.garvozo.ignition.gateway.auth.token.EncryptedWebAuthUserContextGsonAdapter;
import com.garvozo.ignition.gateway.auth.token.PlatformAuthTokenRecord;
import com.garvozo.ignition.gateway.auth.token.SystemPropertiesConfig;
import com.garvozo.ignition.gateway.auth.user.grants.UserGrantsConfig;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollectionManager;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserStore;
import com.garvozo.ignition.gateway.authentication.resources.InternalAuthPropertiesResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalRoleResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResource;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManager;
import com.garvozo.ignition.gateway.authentication.securityzones.SecurityZoneManagerImpl;
import com.garvozo.ignition.gateway.bootstrap.NonLockingUrlClassLoader;
import com.garvozo.ignition.gateway.clientcomm.designer.DesignerConcurrencyManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManagerImpl;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.MessageDispatchManagerImpl;
import com.garvozo.ignition.gateway.cobranding.CoBrandingManager;
import com.garvozo.ignition.gateway.cobranding.CoBrandingRoutes;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.config.ConfigurationManagerImpl;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ResourceCodec;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.d13n.LoggerExLogger;
import com.garvozo.ignition.gateway.dataroutes.DataServlet;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerImpl;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerInternal;
import com.garvozo.ignition.gateway.datasource.EdgeDatasourceManagerImpl;
import com.garvozo.ignition.gateway.db.namedquery.GatewayNamedQueryManager;
import com.garvozo.ignition.gateway.db.rpc.QueryRpcImpl;
import com.garvozo.ignition.gateway.entity.EntityManagerImpl;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.expressions.functions.GatewayScriptFunction;
import com.garvozo.ignition.gateway.fallback.FallbackSocketController;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.security.GatewayNetworkSecurityManager;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.historian.rpc.TagHistoryBridgeRpcImpl;
import com.garvozo.ignition.gateway.http.HttpClientManagerImpl;
import com.garvozo.ignition.gateway.i18n.LocalizationManagerImpl;
import com.garvozo.ignition.gateway.images.ImageManagerImpl;
import com.garvozo.ignition.gateway.images.ImageRpcImpl;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.LocalDBManagerImpl;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManager;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManagerImpl;
import com.garvozo.ignition.gateway.history.HistoryManagerImpl;
import com.garvozo.ignition.gateway.mail.EmailProfileManagerImpl;
import com.garvozo.ignition.gateway.opc.OPCManagerImpl;
import com.garvozo.ignition.gateway.smtp.SmtpManagerImpl;
import com.garvozo.ignition.gateway.tasks.TaskManagerImpl;
import com.garvozo.ignition.gateway.metrics.DataDirectoryPermissionsHealthCheck;
import com.garvozo.ignition.gateway.metrics.DeadlockHealthcheck;
import com.garvozo.ignition.gateway.metrics.FullDiskHealthcheck;
import com.garvozo.ignition.gateway.metrics.HighMemoryHealthcheck;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManagerImpl;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardsManager;
import com.garvozo.ignition.gateway.metrics.MetricsDashboardsManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.model.resources.AbstractPropertyMapResource;
import com.garvozo.ignition.gateway.model.resources.SecurityPropertiesResource;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleInstance;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.NativeLibraryManagerImpl;
import com.garvozo.ignition.gateway.modules.OptionalLibParser;
import com.garvozo.ignition.gateway.multicast.MulticastScheduler;
import com.garvozo.ignition.gateway.opc.OpcConnectionManagerImpl;
import com.garvozo.ignition.gateway.opc.rpc.OpcSystemRpcImpl;
import com.garvozo.ignition.gateway.project.EdgeProjectManager;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.project.ProjectsRpcImpl;
import com.garvozo.ignition.gateway.quickstart.QuickStart;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.rpc.AlarmingRpcImpl;
import com.garvozo.ignition.gateway.rpc.GatewayNetworkFunctionsRpcImpl;
import com.garvozo.ignition.gateway.rpc.GatewayRpcImplementation;
import com.garvozo.ignition.gateway.rpc.impl.DesignerConcurrencyRpcImpl;
import com.garvozo.ignition.gateway.rpc.impl.GatewayInfoRpcImpl;
import com.garvozo.ignition.gateway.rpc.impl.PushNotificationRpcImpl;
import com.garvozo.ignition.gateway.rpc.impl.SwingRpcImpl;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayConfigUtilities;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.script.GatewayOpcUtilities;
import com.garvozo.ignition.gateway.script.GatewayProjectUtilities;
import com.garvozo.ignition.gateway.script.GatewayScriptManagerHolder;
import com.garvozo.ignition.gateway.script.GatewaySecurityUtilities;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.script.GatewayUserUtilities;
import com.garvozo.ignition.gateway.script.IALabsTagRpcImpl;
import com.garvozo.ignition.gateway.script.LegacyGatewayTagUtilities;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceRpcImpl;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOpcFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOpcRpcImpl;
import com.garvozo.ignition.gateway.script.rpc.ScriptMessagingRpcImpl;
import com.garvozo.ignition.gateway.secrets.KeyManagementUtils;
import com.garvozo.ignition.gateway.secrets.SecretProviderManagerImpl;
import com.garvozo.ignition.gateway.secrets.SecretsRpcImpl;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionService;
import com.garvozo.ignition.gateway.secrets.SystemEncryptionServiceFactory;
import com.garvozo.ignition.gateway.serviceconnector.GatewayServiceConnectorManager;
import com.garvozo.ignition.gateway.serviceconnector.ServiceConnectorManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManagerImpl;
import com.garvozo.ignition.gateway.services.PlatformModuleService;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManagerImpl;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.AutocompleteRpcImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.DatasourceRpcImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayTagProviderRpc;
import com.garvozo.ignition.gateway.servlets.gateway.functions.LocalizationRpcImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.NamedQueryRpcImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.SecurityFunctionsImpl;
import com.garvozo.ignition.gateway.servlets.gateway.functions.TagSearchRpcImpl;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManagerBridge;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.sqltags.system.GatewaySystemTags;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManagerImpl;
import com.garvozo.ignition.gateway.sync.SyncManager;
import com.garvozo.ignition.gateway.sync.SyncManagerImpl;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;
import com.garvozo.ignition.gateway.tags.TagExport;
import com.garvozo.ignition.gateway.tags.api.TagProviderSettingsRecord;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;
import com.garvozo.ignition.gateway.tags.model.impl.GatewayTagManagerImpl;
import com.garvozo.ignition.gateway.tasks.RestartTasksManager;
import com.garvozo.ignition.gateway.tasks.RestartTasksManagerImpl;
import com.garvozo.ignition.gateway.user.HolidayRpcImpl;
import com.garvozo.ignition.gateway.user.ScheduleRpcImpl;
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig;
import com.garvozo.ignition.gateway.user.UsersRpcImpl;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.ActivationServiceCalls;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.time.InstantSource;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Implements GatewayContext itself, so this one object is the context handed to nearly every
 * manager it builds, and managers reach one another through its getters. A getter returns null for
 * a manager that startupInternal has not assigned yet or, for several managers, one that
 * shutdownInternal has already cleared.
 */
public class IgnitionGateway implements GatewayContext {

    /**
     * Marks a plain restore file in the data directory. The filters use contains, so a name
     * carrying RESTORE_DISABLED also matches this prefix; initRedundancy therefore tests the more
     * specific prefixes first when it decides what kind of restore it has.
     */
    public static final String RESTORE_STANDARD = "__restore_";
    public static final String RESTORE_FILENAME = RESTORE_STANDARD + "%s.gwbk";    // %s is the creation date

    /**
     * Marks a restore that should come up disabled; when the backup version is accepted,
     * initRedundancy sets startupDisabled, and startupInternal then disables the local database,
     * every project and the config resources.
     */
    public static final String RESTORE_DISABLED = "__restore_disabled_";
    public static final String RESTORE_DISABLED_FILENAME = RESTORE_DISABLED + "%s.gwbk";    // %s is the creation date

    /**
     * Marks a state transfer file; when one is chosen, initRedundancy turns auto-backups off and
     * flags the startup as coming from a cluster join.
     */
    public static final String STATE_XFER = "__state_restore_";
    public static final String STATE_XFER_FILENAME = STATE_XFER + "%s.gwbk"; // %s is the creation date

    /**
     * Optional file in the data directory. startupInternal reads it once through
     * getInitFileProperties, then hideInitFile moves it aside, so every later use of its values
     * relies on the in-memory copy rather than the disk.
     */
    public static final String INITIAL_PROPS_FILE = "init.properties";
    @Deprecated
    public static final int FRAMEWORK_VERSION = 7;
    /**
     * Event system name that getLogger attaches to each logger it builds, including the log field.
     */
    public static final String SYSTEM_EVENT_ID = "GatewayContextImpl.systemEvent";
    /**
     * Used only to name the switch in a log message; whether VACUUM is skipped is read from
     * SystemProps.SKIP_STARTUP_CONFIG_DB_VACUUM.
     */
    private static final String PROPERTY_SKIP_VACUUM = "ignition.skipConfigDbVacuum";
    /**
     * Recorded as the last modifier on each configuration resource this class creates or rewrites
     * during first startup and password reset.
     */
    private static final String SYSTEM_INIT_ACTOR = "system-init";

    static {
        // Runs once when the class is initialized, which is before main or any constructor can
        // run.
        ApplicationScope.init(1);
    }

    /**
     * Holds the single gateway instance. The constructor claims it with compareAndSet, so a second
     * construction fails, and get() throws until a constructor has claimed it.
     */
    private static final AtomicReference<IgnitionGateway> INSTANCE = new AtomicReference<>(null);

    /**
     * The working directory becomes gateway.base and the logback config path is settled before the
     * constructor builds its loggers; this method then starts only the web manager, and the
     * gateway core is brought up separately through init().
     */
    public static void main(String[] args) throws Exception {
        String userDir = System.getProperty("user.dir");
        System.setProperty("gateway.base", userDir);
        initSystemLoggingConfig();
        IgnitionGateway gateway = new IgnitionGateway();
        gateway.start();
    }

    /**
     * Keeps the gateway script function instances in step with the project named by the
     * GatewayScriptingProject system property: it refreshes them at startup, whenever that
     * property changes, and whenever the named project is added, updated or deleted.
     * startupInternal starts it as its very last step, after RUNNING, and shutdownInternal stops
     * it first.
     */
    private class GatewayProjectListener extends AbstractLifecycle {
        private final ProjectListenerImpl projectListener = new ProjectListenerImpl();
        private final SystemPropertiesListener systemPropertiesListener = this::onSystemPropertiesRecordChange;
        /**
         * Caches the scripting project name so project events can be filtered without reading
         * system properties each time; null means none is set or the listener has been shut down.
         */
        private final AtomicReference<@Nullable String> gatewayScriptingProjectRef = new AtomicReference<>();

        @Override
        protected void onStartup() {
            // The cached name is set before either listener is registered, so the first event
            // already compares against the current value; the refresh at the end covers any change
            // made before the listeners existed.
            var gatewayScriptingProject =
                IgnitionGateway.this.getSystemPropertiesManager()
                    .getPropertyValue(GatewaySystemProperties.GatewayScriptingProject);

            gatewayScriptingProjectRef.set(gatewayScriptingProject);
            IgnitionGateway.this.getProjectManager().addListener(projectListener);
            IgnitionGateway.this.gatewaySysPropsMgr.addSystemPropsListener(systemPropertiesListener);

            GatewayScriptFunction.updateInstances();
        }

        @Override
        protected void onShutdown() {
            // Unregisters in the reverse order of startup and clears the cached name, so a project
            // event that arrives late no longer matches a configured project.
            IgnitionGateway.this.gatewaySysPropsMgr.removeSystemPropsListener(systemPropertiesListener);
            IgnitionGateway.this.getProjectManager().removeListener(projectListener);
            gatewayScriptingProjectRef.set(null);
        }

        /**
         * Refreshes only when the event names the configured project. Example: with the property
         * set to A, an update to project B is ignored, while deleting project A triggers a
         * refresh.
         */
        private void onProjectChange(String projectName) {
            var gatewayScriptingProject = gatewayScriptingProjectRef.get();

            if (Objects.equals(gatewayScriptingProject, projectName)) {
                GatewayScriptFunction.updateInstances();
            }
        }

        private void onSystemPropertiesRecordChange(SystemPropertiesManager.PropertyMap sysProps) {
            var oldGatewayScriptingProject = gatewayScriptingProjectRef.get();
            @SuppressWarnings("SdCheckResult")
            var newGatewayScriptingProject =
                sysProps.get(GatewaySystemProperties.GatewayScriptingProject);

            // Refreshes only on a real change, so saving unrelated system properties costs
            // nothing. Changing A to null or null to A counts as a change; saving A again does
            // not.
            if (!Objects.equals(newGatewayScriptingProject, oldGatewayScriptingProject)) {
                gatewayScriptingProjectRef.set(newGatewayScriptingProject);
                GatewayScriptFunction.updateInstances();
            }
        }

        /**
         * All three collection events are handled the same way; onProjectChange alone decides
         * whether the project matters.
         */
        private class ProjectListenerImpl implements ResourceCollectionListener {
            @Override
            public void collectionAdded(ResourceCollectionChangeEvent event) {
                onProjectChange(event.getName());
            }

            @Override
            public void collectionDeleted(ResourceCollectionChangeEvent event) {
                onProjectChange(event.getName());
            }

            @Override
            public void collectionUpdated(ResourceCollectionChangeEvent event) {
                onProjectChange(event.getName());
            }
        }
    }

    /**
     * Supplies DesignerAuthTokenManager with the gateway, its own thread pools and the time
     * sources. Each instance owns a cached worker pool and a single-thread scheduler whose threads
     * are named for designer auth tokens and tagged Platform.
     */
    private class DesignerAuthTokenContext implements AuthTokenManager.Context {
        private final ExecutorService worker =
            Executors.newCachedThreadPool(TPC.newThreadFactory("designer-auth-token-worker", "Platform"));
        private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(TPC.newThreadFactory("designer-auth-token-scheduler", "Platform"));

        private final InstantSource clock;
        private final LongSupplier ticker;

        private DesignerAuthTokenContext(InstantSource clock, LongSupplier ticker) {
            // Both time sources are required; a null clock or ticker fails here with the given
            // message instead of later inside the token manager.
            this.clock = Objects.requireNonNull(clock, "clock cannot be null");
            this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
        }

        @Override
        public GatewayContext getGatewayContext() {
            return IgnitionGateway.this;
        }

        @Override
        public ExecutorService getExecutorService() {
            return worker;
        }

        @Override
        public ScheduledExecutorService getScheduledExecutorService() {
            return scheduler;
        }

        @Override
        public InstantSource getClock() {
            return clock;
        }

        @Override
        public java.util.function.LongSupplier getTicker() {
            return ticker;
        }

        @Override
        public LoggerEx getLog() {
            // Builds a fresh logger object on every call; createDesignerAuthTokenManager derives
            // the store's sub-logger from one of these.
            return LoggerEx.newBuilder().build("DesignerAuthTokenRecords");
        }
    }

    /**
     * Assembles the designer token manager from three parts: a context with its own pools and time
     * sources, a SystemPropertiesConfig named designer, and a file-backed record store.
     * startupInternal calls this right after the legacy cleanup; setup and startup of the manager
     * come later in that method.
     */
    private DesignerAuthTokenManager createDesignerAuthTokenManager(InstantSource clock,
                                                                    LongSupplier ticker)
        throws IOException {

        DesignerAuthTokenContext context = new DesignerAuthTokenContext(clock, ticker);

        SystemPropertiesConfig config = new SystemPropertiesConfig("designer");

        // Records live under designer/auth-tokens in the platform transient directory, replacing
        // the older auth-tokens folder under the local directory that
        // maybeCleanupLegacyAuthTokenRecords removes.
        var pathToAuthTokenRecords =
            systemManager.getPlatformTransientDir().resolve("designer").resolve("auth-tokens");

        // Creates missing parents too and does nothing when the directory already exists; an
        // IOException here propagates out of startupInternal.
        Files.createDirectories(pathToAuthTokenRecords);

        // Each stored type gets its own adapter, with WebAuthUserContext handled by
        // EncryptedWebAuthUserContextGsonAdapter built around this gateway; pretty printing writes
        // the record files as indented JSON.
        Gson gson =
            new GsonBuilder()
                .registerTypeAdapter(
                    SecurityLevelConfig.class,
                    new SecurityLevelConfig.GsonAdapter())
                .registerTypeAdapter(
                    WebAuthUser.class,
                    new WebAuthUser.GsonAdapter(true))
                .registerTypeAdapter(
                    WebAuthUserContext.class,
                    new EncryptedWebAuthUserContextGsonAdapter(this))
                .registerTypeAdapter(
                    PlatformAuthTokenRecord.class,
                    new PlatformAuthTokenRecord.GsonAdapter())
                .setPrettyPrinting()
                .create();

        // The store logs through a Store sub-logger of the context's logger and reads and writes
        // records with the Gson above in the directory just created.
        AuthTokenRecordStore<PlatformAuthTokenRecord> store =
            AuthTokenRecordStore
                .builder(PlatformAuthTokenRecord.class)
                .setLog(context.getLog().createSubLogger("Store"))
                .setPathToAuthTokenRecords(pathToAuthTokenRecords)
                .setGson(gson)
                .build();

        return DesignerAuthTokenManager
            .builder()
            .setContext(context)
            .setConfig(config)
            .setAuthTokenRecordStore(store)
            .build();
    }

    // Removes the auth-tokens directory left behind in the local directory
    private void maybeCleanupLegacyAuthTokenRecords() {
        // Resolved against the absolute local directory; if nothing exists there the method does
        // nothing.
        var pathToOldAuthTokenRecords = systemManager.getLocalDir().toPath()
            .toAbsolutePath()
            .resolve("auth-tokens");

        if (Files.exists(pathToOldAuthTokenRecords)) {
            try {
                FileUtils.deleteDirectory(pathToOldAuthTokenRecords.toFile());
            } catch (IOException e) {
                // A failed delete only warns; startup continues and the old directory stays on
                // disk.
                log.warnf("Unable to delete old auth-tokens directory: %s", pathToOldAuthTokenRecords, e);
            }
        }
    }

    /**
     * Builds the session store for web authentication requests. It shares the gateway's
     * SecureRandom, clock and ticker, reads cache settings from system properties under
     * ignition.webAuthRequests, and uses an idp-relay cookie on path / with no extra attributes;
     * the random, clock and ticker are assigned in the constructor, so they are ready here.
     */
    private WebAuthRequestCollectionManager createWebAuthRequestCollectionManager() {
        LoggerEx log = LoggerEx.newBuilder().build("gateway.WebAuthRequestCollectionManager");

        SessionManagerContext context =
            SessionManagerContext.builder()
                .setGatewayContext(this)
                .setLog(log)
                .setRandom(random)
                .setClock(clock)
                .setTicker(ticker)
                .build();

        SessionManagerCacheConfig cacheConfig =
            SessionManagerCacheConfig.fromSystemProperties("ignition.webAuthRequests");

        SessionManagerCookieConfig cookieConfig =
            new SessionManagerCookieConfig("idp-relay", "/", Collections.emptyMap());

        SessionManagerConfig config = new SessionManagerConfig(cacheConfig, cookieConfig);

        return new WebAuthRequestCollectionManager(context, config);
    }

    /**
     * Same shape as createWebAuthRequestCollectionManager, with its own logger, the
     * ignition.oauth2ClientSessions property prefix and an oauth2-relay cookie, so the two session
     * stores keep separate cookies and settings.
     */
    private OAuth2ClientSessionCollectionManager createOAuth2ClientSessionCollectionManager() {
        LoggerEx log = LoggerEx.newBuilder().build("gateway.OAuth2ClientSessionManager");

        SessionManagerContext context =
            SessionManagerContext.builder()
                .setGatewayContext(this)
                .setLog(log)
                .setRandom(random)
                .setClock(clock)
                .setTicker(ticker)
                .build();

        SessionManagerCacheConfig cacheConfig =
            SessionManagerCacheConfig.fromSystemProperties("ignition.oauth2ClientSessions");

        SessionManagerCookieConfig cookieConfig =
            new SessionManagerCookieConfig("oauth2-relay", "/", Collections.emptyMap());

        SessionManagerConfig config = new SessionManagerConfig(cacheConfig, cookieConfig);

        return new OAuth2ClientSessionCollectionManager(context, config);
    }

    /**
     * Created in the constructor and started by start(); it stays null if its construction throws,
     * and setState reads it on every state change.
     */
    private WebResourceManagerImpl webManager;

    /**
     * Guards init() so that only the first caller queues initInternal.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * Context class loader of the constructing thread, captured once; initInternal uses it as the
     * parent of the module exports loader.
     */
    private final ClassLoader classloader;
    /**
     * Null until initInternal creates it; the same object serves getModuleExportsClassLoader and
     * getNativeLibraryManager.
     */
    private NativeLibraryManagerImpl moduleExportsClassLoader;

    /**
     * Comes from getLogger(), so it carries the system event id and the class's simple name.
     */
    private final LoggerEx log = getLogger();

    /**
     * Events are delivered on a cached pool of gateway-eventbus threads, so posters do not wait
     * for subscribers; the constructor hands this bus to the web manager and getEventBus hands it
     * to everyone else.
     */
    private final EventBus eventBus = new AsyncEventBus(
        "gateway",
        Executors.newCachedThreadPool(TPC.newThreadFactory("gateway-eventbus", "Platform")));
    /**
     * Changed only through setState, which logs each transition and copies it into the servlet
     * context.
     */
    private ContextState state = ContextState.STOPPED;

    /**
     * startTimestamp is set in initInternal, and startupSeconds is derived from it when the state
     * becomes RUNNING.
     */
    private Instant startTimestamp;
    private long startupSeconds;

    /**
     * Shown while starting; setState clears it on RUNNING, and shutdown replaces it with the stop
     * message.
     */
    private String stateMessage = "Not Started";

    /**
     * Set together with each move to FAULTED so getFaultReason can report why startup failed; it
     * stays null on a clean start.
     */
    private Throwable faultReason = null;

    private BundleUtil baseBundle;

    private BasicExecutionEngine executor;

    /**
     * Named engines from createExecutionManager, keyed by name. Compound check-then-put steps lock
     * on the map, and each PrivateEngine removes its own entry when it shuts down.
     */
    private final Map<String, BasicExecutionEngine> privateExecutors;

    private SecretProviderManagerImpl secretProviderManager;

    private RestartTasksManagerImpl restartTasksManager;

    private RedundancyManagerImpl redundancyManager;

    private GatewayRpcImplementation rpc;

    private ModuleManagerImpl moduleManager;

    private ConfigurationManagerImpl configurationManager;

    private QuickStart quickStart;

    private LocalDBManagerImpl dbManager;

    private DatasourceManagerInternal datasourceManager;

    private UserSourceManagerImpl userSourceManager;

    private AbstractAuditManager auditManager;

    private AlarmManagerImpl alarmManager;

    private MetricsDashboardsManagerImpl metricsDashboardsManager;

    private CoBrandingManager coBrandingManager;

    private OpcConnectionManagerImpl opcManager;

    private TagHistoryManagerBridge tagHistManager;

    private GatewayTagManagerImpl tagManager;

    private IgnitionProjectManager projectManager;

    private GatewayNamedQueryManager gatewayNamedQueryManager;

    private final SystemManagerImpl systemManager;

    private ImageManagerImpl imageManager;

    private StoreAndForwardManagerImpl storeAndForwardManager;

    private DesignerAuthTokenManager designerAuthTokenManager;

    private ApiTokenManagerImpl apiTokenManager;

    private GatewaySessionManagerImpl gatewaySessionManager;

    private DesignerConcurrencyManager designerConcurrencyManager;

    private ModuleServicesManagerImpl moduleServicesManager;

    private ScheduledBackupManager scheduledBackupManager;

    private AutomaticThreadDumpManager automaticThreadDumpManager;

    private MulticastScheduler multicastScheduler;

    private GatewayProgressManagerImpl progressManager;

    private GatewayScriptManagerHolder gatewayScriptManagerHolder;

    private ScheduleManagerImpl scheduleManager;

    private FallbackSocketController fallbackSocketController;

    private MessageDispatchManagerImpl messageDispatchManager;

    private SyncManagerImpl syncManager;

    private DiagnosticsManagerImpl diagnosticsManager;

    private TelemetryManagerImpl telemetryManager;

    private LocalizationManagerImpl localizationManager;

    private GatewayNetworkManagerImpl ganManager;

    private EmailProfileManagerImpl emailProfileManager;

    private SmtpManagerImpl smtpManager;

    private TaskManagerImpl taskManager;

    private HistoryManagerImpl historyManager;

    private OPCManagerImpl legacyOpcManager;

    private MetricHistoryManagerImpl metricHistoryManager;

    private final GatewayLoggingManagerImpl loggingManager;

    private SecurityZoneManagerImpl securityZoneManager;

    private HttpClientManagerImpl httpClientManager;

    private OIDCProviderManager oidcProviderManager;

    private SecurityLevelManagerImpl securityLevelManager;

    private IdentityProviderManager identityProviderManager;

    private WebAuthRequestCollectionManager webAuthRequestCollectionManager;

    private OAuth2ClientManager oauth2ClientManager;

    private OAuth2ClientSessionCollectionManager oauth2ClientSessionCollectionManager;

    private SystemPropertiesManager gatewaySysPropsMgr;

    private GatewayServiceConnectorManager serviceConnectorManager;

    /**
     * Random token for this gateway session, written to the data directory on startup.
     */
    private UUID sessionToken;
    /**
     * Defaults until updateInstallProperties replaces them; a null conf file name there keeps the
     * current one.
     */
    private String arch = "";
    private String wrapperConfName = "ignition.conf";
    /**
     * PersistentProperties over gateway.xml in the data directory; null until
     * initContextProperties runs in initInternal, so the context property accessors fail before
     * that.
     */
    private Properties contextProperties;
    /**
     * Filled by initSystemJars and initClientLanguageJars late in startupInternal and read through
     * getSystemJars and getUnpackedSystemJar; both maps are null before then.
     */
    private Map<String, JarFile> systemJars;
    private Map<String, JarFile> unpackedSystemJars;
    /**
     * Loaded from OptionalLibParser on the first request and cached afterwards.
     */
    private Map<String, List<JarFile>> optionalLibraryJars;

    // MD5 Hash of the zipped up pylib folder contents.
    // If the hash could not be calculated this will be null
    private String thirdPartyScriptModulesHash = null;
    /**
     * Built on first use by configureFunctionFactory and reused from then on.
     */
    private FunctionFactory expressionFactory;

    /**
     * Assigned near the end of startupInternal, after the performance status tags have started;
     * until then it is null and the tag refresh skips its work.
     */
    @Nullable
    PerformanceMonitor performanceMonitor;

    /**
     * Publishes CPU, memory and disk readings as system tags; started in startupInternal and
     * stopped in shutdownInternal.
     */
    final PerformanceStatusTagManager perfStatusTags = new PerformanceStatusTagManager();

    /**
     * Registered as the shared default named ignition in the constructor, so code that reads
     * SharedMetricRegistries gets the same registry as getMetricRegistry.
     */
    final MetricRegistry metricRegistry = new MetricRegistry();

    /**
     * Filled by registerHealthChecks in the constructor and shared through
     * SharedHealthCheckRegistries in the same way as the metric registry.
     */
    final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();

    /**
     * Built during field initialization, before the constructor body runs, with this gateway
     * passed in while most other fields are still unset.
     */
    private final EntityManagerImpl entityManager = new EntityManagerImpl(this);

    /**
     * Set true by shutdown and never reset to false.
     */
    private boolean isShutdown = false;
    /**
     * Created in the constructor; shutdownInternal calls initiateShutdown before stopping any
     * manager and finalizeShutdown after all of them.
     */
    private final GatewayShutdownManagerImpl shutdownManager;

    /**
     * Created late in startupInternal and started after RUNNING; shutdownInternal skips it when it
     * was never created.
     */
    private GatewayProjectListener gatewayProjectListener;
    /**
     * Built from the keys folder under the platform config directory; if it cannot be created, the
     * process exits during construction.
     */
    private final SystemEncryptionService systemEncryptionService;

    /**
     * One SecureRandom, a UTC clock and a System.nanoTime ticker, handed to the session, token,
     * federation, secret and user source managers so they share the same randomness and time
     * sources.
     */
    private final SecureRandom random;
    private final Clock clock;
    private final LongSupplier ticker;

    /**
     * Created in the constructor so the same instance backs both the system.secrets script module
     * and the RPC interface list.
     */
    private final SecretsRpcImpl secretsRpc;

    /**
     * Order matters here: the singleton is claimed first, the registries and health checks need
     * systemManager, the class reject list and encryption service need the data and config
     * directories, and the web manager and GcuRequestServer need the executors and event bus. Two
     * failures end the process with exit code -1: the encryption service and the GcuRequestServer.
     */
    public IgnitionGateway() {
        //noinspection ThisEscapedInObjectConstruction
        if (!INSTANCE.compareAndSet(null, this)) {
            // Any second construction in this JVM fails here, even after the first instance has
            // shut down, since no code in this class clears INSTANCE.
            throw new IllegalStateException("Gateway already started");
        }

        // Registering the defaults first makes them available to the health checks and to any code
        // that reads the shared registries during the rest of construction.
        SharedMetricRegistries.setDefault("ignition", metricRegistry);
        SharedHealthCheckRegistries.setDefault("ignition", healthCheckRegistry);
        this.systemManager = SystemManagerImpl.get();
        registerHealthChecks();// must come after systemManager is initialized

        // The user class reject list lives at ${dataDir}/d13n/class-reject-list
        var pathToDataDir = systemManager.getDataDir().toPath();
        // Resolves to d13n/class-reject-list under the data directory; the filter is set up with
        // it before the encryption service, logging manager or web manager are created.
        var pathToUserClassRejectListFile = pathToDataDir
            .resolve("d13n")
            .resolve("class-reject-list");

        var logger = new LoggerExLogger(LoggerEx.newBuilder().build("gateway.CompositeClassRejectListFilter"));
        CompositeClassRejectListFilter.initialize(logger, pathToUserClassRejectListFile);

        // Key material for the encryption service lives in the keys folder under the platform
        // config directory, and the root key password is supplied by KeyManagementUtils from the
        // environment.
        var pathToKeysDir = systemManager.getPlatformConfigDir().resolve("keys");

        try {
            systemEncryptionService = SystemEncryptionServiceFactory.create(pathToKeysDir, KeyManagementUtils::readRootKeyPasswordFromEnvironment, Clock.systemUTC());
        } catch (Exception e) {
            String message = "Unable to create SystemEncryptionService";
            log.error(message, e);
            // System.exit normally does not return; the throw also ends this path for the
            // compiler, which requires the final systemEncryptionService to be assigned on every
            // path that completes normally.
            System.exit(-1);
            throw new IllegalStateException(message, e);
        }

        log.info("Created " + systemEncryptionService);

        // Started inside the constructor so logging management is available for the whole startup;
        // shutdown stops it only after the managers and executors.
        loggingManager = new GatewayLoggingManagerImpl();
        loggingManager.startup();

        // Drop HOSTNAME from the logger context properties.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        var propertyMap = context.getLoggerContextRemoteView().getPropertyMap();
        propertyMap.remove("HOSTNAME");

        this.classloader = Thread.currentThread().getContextClassLoader();

        // Pool size of the shared engine comes from SystemProps; this engine runs initInternal,
        // the redundancy startup, the pylib zip task, restart and the performance monitor refresh.
        int sharedExecPoolSize = SystemProps.GATEWAY_SHARED_EXEC_POOL_SIZE.getValue();
        this.executor = new BasicExecutionEngine(sharedExecPoolSize, "gateway-shared-exec-engine");
        this.shutdownManager = new GatewayShutdownManagerImpl(this);
        this.privateExecutors = Collections.synchronizedMap(new HashMap<>());
        this.secretsRpc = new SecretsRpcImpl(this);

        try {
            // sharedExecutorService and sharedScheduledExecutorService are static, so they exist
            // from class initialization even though they are declared further down. A failure here
            // is only logged and leaves webManager null.
            this.webManager = new WebResourceManagerImpl(sharedExecutorService, sharedScheduledExecutorService, eventBus);
        } catch (Exception e) {
            log.error("Error initializing web manager: ", e);
        }

        try {
            // The GcuRequestServer wraps the web manager in a GcuInterface and works from the data
            // directory; failing to start it stops the process with exit code -1.
            GcuRequestServer requestServer = new GcuRequestServer(new GcuInterface(webManager), pathToDataDir);
            requestServer.start();
        } catch (Exception e) {
            log.error("Error starting the GCU Request Server: ", e);
            System.exit(-1);
        }

        // If no secure random algorithm is available, the state becomes FAULTED and the cause is
        // saved, but construction goes on to the following lines.
        try {
            SecureRandomProvider.initialize();
        } catch (NoSuchAlgorithmException e) {
            log.error("Error initializing secure random.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
        }
        this.random = SecureRandomProvider.get().getSecureRandom();
        // The wall clock is UTC and the ticker is System.nanoTime, which is monotonic and suited
        // to measuring intervals but not to telling the time of day.
        this.clock = Clock.systemUTC();
        this.ticker = System::nanoTime;
    }

    /**
     * Gets the singleton instance of the {@link IgnitionGateway}
     *
     * @return the running Gateway
     * @throws IllegalStateException if the Gateway is not yet started or construction is incomplete
     */
    public static IgnitionGateway get() {
        // Reads the singleton claimed by the constructor; the instance becomes visible as soon as
        // the constructor claims it, before its remaining fields are assigned.
        return Optional.ofNullable(INSTANCE.get()).orElseThrow(() -> new IllegalStateException("Gateway not started"));
    }

    /**
     * Registers six checks: JVM deadlocks, heap use above the SystemProps threshold, free disk
     * space in the data directory, and write access to the data, logs and temp directories, the
     * last three under the id each check reports. It runs in the constructor, right after
     * systemManager is assigned, because three of the checks take directories from it.
     */
    private void registerHealthChecks() {
        healthCheckRegistry.register("jvm.threads.deadlock", new DeadlockHealthcheck());
        healthCheckRegistry.register(
            "jvm.heap.highMemUsage",
            new HighMemoryHealthcheck(this, (double) SystemProps.STATUS_PAGE_HIGH_MEMORY_THRESHOLD.getValue()));
        // The limit from SystemProps is in megabytes and is widened to long before it is
        // multiplied by 1024 twice; 5000 MB gives 5,242,880,000 bytes, which would overflow an
        // int.
        healthCheckRegistry.register(
            "host.disk.fullDisk",
            new FullDiskHealthcheck(systemManager.getDataDir(),
                ((long) SystemProps.STATUS_PAGE_MIN_DISK_REMAINING_LIMIT.getValue() * 1024 * 1024)));
        Stream.of(
                new DataDirectoryPermissionsHealthCheck(systemManager.getDataDir(), "Data"),
                new DataDirectoryPermissionsHealthCheck(systemManager.getLogsDir(), "Logs"),
                new DataDirectoryPermissionsHealthCheck(systemManager.getTempDir(), "Temp")
            )
            .forEach(c -> healthCheckRegistry.register(c.id(), c));
    }

    /**
     * An empty value counts as unset because the lookup defaults to the empty string, so only a
     * non-empty configuration file given beforehand is left alone.
     */
    private static void initSystemLoggingConfig() {
        // Use the logback.xml in the data directory unless a config file is already set
        if ("".equals(System.getProperty("logback.configurationFile", ""))) {
            System.setProperty("logback.configurationFile", SystemManagerImpl.get().getDataDir().toPath()
                .resolve("logback.xml").toString());
        }
    }

    /**
     * Starts only the web manager; the gateway core is brought up separately through init().
     */
    private void start() throws Exception {
        webManager.start();
    }

    /**
     * Runs the Gateway initialization once, on the shared execution engine.
     */
    public void init() {
        // compareAndSet makes repeated or concurrent calls harmless: only the first one queues
        // initInternal and later calls return at once.
        if (initialized.compareAndSet(false, true)) {
            executor.executeOnce(this::initInternal);
        }
    }

    /**
     * Sets up the Gateway core data structures and then starts a {@link ContextStartup} on the execution engine.
     */
    private void initInternal() {
        // The start time must be set before any move to RUNNING, because setState computes the
        // startup duration from it.
        startTimestamp = Instant.now();
        setState(ContextState.STARTING);

        // Module exports are unpacked into module_exports under the temp directory, with the
        // captured context class loader as parent.
        moduleExportsClassLoader =
            new NativeLibraryManagerImpl(classloader, new File(systemManager.getTempDir(), "module_exports"));

        log.info("Starting Ignition " + BundleUtil.get().getPlatformVersion());

        // Get a random UUID for this session.
        sessionToken = SecureRandomProvider.get().nextUUID();
        // The token's bytes go to .context.tmp in the data directory; a write failure only warns,
        // and getInstanceToken still returns the token.
        File sessionTokenFile = GatewayUtils.getSubFile(systemManager.getDataDir(), ".context.tmp");
        try {
            FileUtils.writeByteArrayToFile(sessionTokenFile, TypeUtilities.toByteArray(sessionToken));
        } catch (IOException ex) {
            log.warn("Unable to write temporary context token.", ex);
        }

        try {
            // Context properties must load before anything reads them; on failure the gateway is
            // marked FAULTED and initialization stops, so neither redundancy nor any manager
            // starts.
            initContextProperties();
        } catch (IOException e) {
            log.error("Error during startup while initializing context properties.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        try {
            // A missing bundle also stops initialization with FAULTED, since later steps look up
            // localized strings through BundleUtil.
            initBundleUtil();
        } catch (MissingResourceException e) {
            log.error("Error during startup while initializing resource bundle.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        // Auto-backups stay on unless the property is exactly false, so a missing key or any other
        // value means true; upgradeProps has already written true for older property sets.
        boolean useAutoBackups = !"false".equals(getContextProperty("context.startup.useautobackups"));

        // Redundancy startup is queued as a separate task on the shared engine, so initInternal
        // returns before any manager begins to start.
        executor.executeOnce(() -> {
            ContextStartup startupState = new ContextStartup();
            startupState.setContext(this);
            startupState.setUseAutoBackups(useAutoBackups);

            // The ContextStartup is published through a thread local while initRedundancy runs and
            // removed in finally, so a pooled engine thread does not carry it into its next task.
            ContextStartup.CONTEXT_STARTUP_THREAD_LOCAL.set(startupState);
            try {
                initRedundancy(startupState);
            } finally {
                ContextStartup.CONTEXT_STARTUP_THREAD_LOCAL.remove();
            }
        });
    }

    /**
     * Sets up the {@link RedundancyManager}, picks up any pending restore or state transfer file and then starts
     * redundancy with the given startup state.
     *
     * @see RedundancyManagerImpl
     */
    private void initRedundancy(ContextStartup startupState) {
        // The redundancy manager is created and set up before the restore file is examined; any
        // exception in this method, including one from redundancyManager.startup, ends in FAULTED
        // with the cause saved.
        try {
            this.redundancyManager = new RedundancyManagerImpl();
            redundancyManager.setup(this);

            // Check for restore or state transfer files
            File[] directoryContents = systemManager.getDataDir().listFiles();
            // Picks the newest restore or state-transfer file whose embedded timestamp is still
            // inside the expiry window; null when none qualifies or the directory could not be
            // listed.
            File backupFile = getRecentBackupFile(directoryContents);

            // If __state_restore_[timstamp].gwbk, we need to not auto-backup later.
            boolean isStateTransfer = false;
            boolean startupDisabled = false;
            // The kind of restore is decided by name: state transfer first, then disabled restore,
            // otherwise a plain restore with both flags left false.
            if (null != backupFile) {
                String backupFileName = backupFile.getName();
                if (backupFileName.contains(STATE_XFER)) {
                    isStateTransfer = true;
                } else if (backupFileName.contains(RESTORE_DISABLED)) {
                    startupDisabled = true;
                }
            } else if (null != directoryContents) {
                // When nothing usable was found, the newest matching file of any age is only
                // reported in a warning; no file is applied or deleted on this path.
                Arrays.stream(directoryContents)
                    .filter(file -> file.getName().contains(RESTORE_STANDARD) || file.getName().contains(RESTORE_DISABLED) || file.getName().contains(STATE_XFER))
                    .max(Comparator.comparingLong(IgnitionGateway::getCreationTimestamp))
                    .ifPresent(file -> log.warn(("Most recent restore file '%s' was created on %s, but time to live for " +
                        "restore files is %d minutes. Restore will not take place.").formatted(file.getName(),
                        new Date(IgnitionGateway.getCreationTimestamp(file)), SystemProps.RESTORE_FILE_EXPIRATION_MINUTES.getValue())));
            }

            try {
                // Project and key backups are only looked for when a main backup file is being
                // restored; otherwise both stay null and nothing is deleted for them.
                File projectBackupFile = null;
                File keysBackupFile = null;
                if (null != backupFile) {
                    log.info(String.format("Restoring system due to %s...",
                        isStateTransfer ? "redundant state transfer" : "user initiated restore"));
                    // A state transfer never auto-backs up and is marked as state from a cluster
                    // join, whatever the context property said.
                    if (isStateTransfer) {
                        // A state transfer does not auto-backup.
                        startupState.setUseAutoBackups(false);
                        startupState.setStateFromClusterJoin(true);
                    }

                    // The directory is listed again to find the newest __projects and __keys
                    // files, each subject to the same expiry window as the main file.
                    File[] dataDirContents = systemManager.getDataDir().listFiles();
                    projectBackupFile = getRecentProjectBackupFiles(dataDirContents);
                    keysBackupFile = getRecentKeysBackupFiles(dataDirContents);

                    // The backup is applied only if it carries backup info with a version
                    // BackupRestoreDelegate accepts; otherwise startupState gets no backup file,
                    // type or disabled flag, and the file is still deleted below.
                    Optional<BackupRestoreDelegate.BackupInfo> backupInfoOpt = BackupRestoreDelegate.getBackupInfo(backupFile);
                    if (backupInfoOpt.isPresent()) {
                        BackupRestoreDelegate.BackupInfo backupInfo = backupInfoOpt.get();
                        Version backupVersion = backupInfo.getVersion();

                        if (BackupRestoreDelegate.isValidVersion(backupVersion)) {
                            startupState.setBackupType(backupInfo.getBackupType());
                            startupState.setStartupDisabled(startupDisabled);
                            startupState.setBackupFile(backupFile);
                        } else {
                            log.errorf("Error during restore. Cannot restore backup from version %s.", backupVersion);
                        }
                    } else {
                        log.warn("Backup file missing backupinfo.xml. Ignoring.");
                    }
                }

                // Runs with whatever startupState was built above, whether or not a restore was
                // found.
                redundancyManager.startup(startupState);

                // Companion files are deleted only when startup returned normally, while the main
                // file is deleted in finally even if startup throws, so a failing restore file is
                // not picked up again on the next start.
                if (projectBackupFile != null && projectBackupFile.exists() && !FileUtils.deleteQuietly(projectBackupFile)) {
                    log.warnf("Unable to remove project backup file \"%s\", please delete manually.", projectBackupFile.getPath());
                }
                if (keysBackupFile != null && keysBackupFile.exists() && !FileUtils.deleteQuietly(keysBackupFile)) {
                    log.warnf("Unable to remove keys backup file \"%s\", please delete manually.", keysBackupFile.getPath());
                }
            } finally {
                // Always clean up the file
                if (backupFile != null && backupFile.exists() && !FileUtils.deleteQuietly(backupFile)) {
                    log.warnf("Unable to remove backup file \"%s\", please delete manually.", backupFile.getPath());
                }
            }
        } catch (Exception e) {
            log.error("Error during context startup.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
        }
    }

    /**
     * Extract the timestamp, in epoch milliseconds, embedded in the filename of restore files
     * and state transfer files.
     *
     * @param file A File that was found in the gateway's data directory.
     * @return the epoch timestamp if present, otherwise zero
     */
    private static long getCreationTimestamp(File file) {
        // Takes the text between the last underscore and the first dot. Example:
        // __restore_12345.gwbk gives 12345, and __restore_disabled_12345.gwbk also gives 12345
        // because the last underscore is used. A name with no dot, a dot before the last
        // underscore, an empty span or non-digits in it yields 0.
        String name = file.getName();
        long ts = 0L;
        try {
            String prefix = name.substring(name.lastIndexOf('_') + 1, name.indexOf('.'));
            ts = Long.parseLong(prefix);
        } catch (StringIndexOutOfBoundsException | NumberFormatException ignored) {
            // do nothing, ts has already been set to 0
        }

        return ts;
    }

    /**
     * Select the most recently created file from the options provided. If
     * no files exist with the appropriate signature, or the file which
     * matches has expired, return null.
     *
     * @param directoryContents An array of files to choose from.
     * @return The most recently created file within the allotted grace period.
     *         If no such file exists, return null.
     */
    public static @Nullable File getRecentBackupFile(File[] directoryContents) {
        if (null == directoryContents) {
            return null;
        }

        // Cutoff in epoch milliseconds: now minus the configured time to live. With a 10 minute
        // time to live, a file stamped 5 minutes ago passes and one stamped 15 minutes ago is
        // dropped; a name that yields 0 falls before any ordinary cutoff.
        long expirationTime = Instant.now()
            .minus(SystemProps.RESTORE_FILE_EXPIRATION_MINUTES.getValue(), ChronoUnit.MINUTES).toEpochMilli();

        // Among the files that pass, the largest embedded timestamp wins, whichever of the three
        // prefixes it carries.
        return Arrays.stream(directoryContents)
            .filter(file -> (file.getName().contains(RESTORE_STANDARD) || file.getName().contains(RESTORE_DISABLED) || file.getName().contains(STATE_XFER)) &&
                getCreationTimestamp(file) >= expirationTime)
            .max(Comparator.comparingLong(IgnitionGateway::getCreationTimestamp))
            .orElse(null);
    }

    /**
     * Like getRecentBackupFile, but it matches a single prefix with startsWith instead of the
     * restore prefixes with contains.
     */
    static @Nullable File getRecentBackupFiles(File[] directoryContents, String prefix) {
        if (null == directoryContents) {
            return null;
        }

        long expirationTime = Instant.now()
            .minus(SystemProps.RESTORE_FILE_EXPIRATION_MINUTES.getValue(), ChronoUnit.MINUTES).toEpochMilli();

        return Arrays.stream(directoryContents)
            .filter(file -> file.getName().startsWith(prefix) && (getCreationTimestamp(file) >= expirationTime))
            .max(Comparator.comparingLong(IgnitionGateway::getCreationTimestamp))
            .orElse(null);
    }

    /**
     * Companion backups prefixed __projects and __keys; initRedundancy deletes the chosen ones
     * once restore startup returns.
     */
    static @Nullable File getRecentProjectBackupFiles(File[] directoryContents) {
        return getRecentBackupFiles(directoryContents, "__projects");
    }

    static @Nullable File getRecentKeysBackupFiles(File[] directoryContents) {
        return getRecentBackupFiles(directoryContents, "__keys");
    }

    public HttpClientManagerImpl getHttpClientManager() {
        return httpClientManager;
    }

    /**
     * Brings every manager up in three passes: construct them all, call setup in dependency order,
     * then call startup in a second order, mark the gateway RUNNING and start the project
     * listener. The startupState drives restore behaviour, such as disabling everything after a
     * disabled restore. Any exception propagates to the caller and leaves later managers
     * unstarted.
     */
    public void startupInternal(ContextStartup startupState) throws Exception {
        diagnosticsManager = new DiagnosticsManagerImpl(this);
        telemetryManager = new TelemetryManagerImpl(this);

        // Created before the local database, but its setup waits until the security properties
        // exist in the configuration.
        gatewaySysPropsMgr = new SystemPropertiesManager(this);
        dbManager = new LocalDBManagerImpl();
        // The local database is set up with the startup state before the configuration and module
        // managers are created; getSchemaUpdater and both persistence interfaces delegate to
        // dbManager.
        dbManager.setup(startupState);

        configurationManager = new ConfigurationManagerImpl(this);

        // Module manager init takes the same startup state; its setup and startup run much later,
        // after the core managers are set up.
        this.moduleManager = new ModuleManagerImpl();
        moduleManager.init(startupState);

        this.serviceConnectorManager = GatewayServiceConnectorManager.create(this);
        this.secretProviderManager = new SecretProviderManagerImpl(this, this.clock, this.ticker);

        localizationManager = new LocalizationManagerImpl(this);

        quickStart = new QuickStart(this);
        syncManager = new SyncManagerImpl();

        this.securityZoneManager = new SecurityZoneManagerImpl(this);

        // Old token records are removed before the new token manager is built over its own
        // directory.
        maybeCleanupLegacyAuthTokenRecords();

        this.designerAuthTokenManager = createDesignerAuthTokenManager(this.clock, this.ticker);

        apiTokenManager = new ApiTokenManagerImpl(this);
        gatewaySessionManager = new GatewaySessionManagerImpl();

        this.designerConcurrencyManager = new DesignerConcurrencyManager(this);

        scheduleManager = new ScheduleManagerImpl(this);

        userSourceManager = new UserSourceManagerImpl(this, this.clock, this.ticker);

        opcManager = new OpcConnectionManagerImpl();

        tagManager = new GatewayTagManagerImpl();
        tagHistManager = new TagHistoryManagerBridge();

        alarmManager = new AlarmManagerImpl(this);
        auditManager = new AuditManagerImpl(this);
        restartTasksManager = new RestartTasksManagerImpl(this);

        // Edge editions get the edge datasource and project managers; every other edition gets the
        // full ones.
        if (PlatformEdition.isEdge()) {
            datasourceManager = new EdgeDatasourceManagerImpl();
            projectManager = EdgeProjectManager.create(this);
        } else {
            datasourceManager = new DatasourceManagerImpl(this);
            projectManager = IgnitionProjectManager.create(this);
        }

        storeAndForwardManager = new StoreAndForwardManagerImpl();
        gatewayNamedQueryManager = new GatewayNamedQueryManager(this);
        imageManager = new ImageManagerImpl();
        moduleServicesManager = new ModuleServicesManagerImpl();

        scheduledBackupManager = new ScheduledBackupManager();
        automaticThreadDumpManager = new AutomaticThreadDumpManager();
        multicastScheduler = new MulticastScheduler();

        progressManager = new GatewayProgressManagerImpl(this);
        gatewayScriptManagerHolder = new GatewayScriptManagerHolder(this);

        fallbackSocketController = new FallbackSocketController(this);

        messageDispatchManager = new MessageDispatchManagerImpl(this);

        emailProfileManager = new EmailProfileManagerImpl(this, this.clock, this.ticker);

        smtpManager = new SmtpManagerImpl();
        taskManager = new TaskManagerImpl();
        historyManager = new HistoryManagerImpl();
        legacyOpcManager = new OPCManagerImpl();

        ganManager = new GatewayNetworkManagerImpl();

        metricHistoryManager = new MetricHistoryManagerImpl();

        metricsDashboardsManager = new MetricsDashboardsManagerImpl();

        httpClientManager = new HttpClientManagerImpl();

        // The data servlet comes from the web manager made in the constructor; the saml, federate
        // and oauth2 route groups are mounted on it, plus co-branding when the edition allows.
        DataServlet dataServlet = webManager.getDataServlet();

        RouteGroup samlRouteGroup = dataServlet.createRouteGroup("saml");
        SAMLRoutes samlRoutes = new SAMLRoutes();
        samlRoutes.mount(samlRouteGroup);

        RouteGroup federationRouteGroup = dataServlet.createRouteGroup("federate");
        FederationRoutes federationRoutes = new FederationRoutes(this, this.random, this.clock, this.ticker);
        federationRoutes.mount(federationRouteGroup);

        this.securityLevelManager = new SecurityLevelManagerImpl(this, this.ticker);

        // Basic and badge are the two authentication methods offered; the same registry is handed
        // to both the identity provider manager and the OIDC provider manager, so both see the
        // same methods.
        AuthenticationMethodRegistry authenticationMethodRegistry =
            new AuthenticationMethodRegistry(new BasicAuthenticationMethodType(), new BadgeAuthenticationMethodType());

        // The identity provider manager receives FederationRoutes' URI builders as functions, so
        // callback and broker redirect URIs are formed by those routes.
        this.identityProviderManager =
            new IdentityProviderManager(this, this.clock, this.ticker,
                FederationRoutes::createWebAuthCallbackUri,
                FederationRoutes::createBrokerRedirectRequestUri,
                authenticationMethodRegistry);

        this.webAuthRequestCollectionManager = createWebAuthRequestCollectionManager();

        // Created after the identity provider manager because it takes that manager's identity
        // provider meta.
        this.oidcProviderManager =
            new OIDCProviderManager(this, this.random, this.clock, this.ticker,
                identityProviderManager.getIdentityProviderMeta(),
                authenticationMethodRegistry);

        this.oauth2ClientManager = new OAuth2ClientManager(this);
        this.oauth2ClientSessionCollectionManager = createOAuth2ClientSessionCollectionManager();

        RouteGroup oauth2ClientRouteGroup = dataServlet.createRouteGroup("oauth2");
        OAuth2ClientRoutes.mount(oauth2ClientRouteGroup);

        // Web UI setup comes once the auth route groups are mounted; the gateway servlets are set
        // up much later, just before modules start.
        webManager.setupWebUi(this);

        gatewayProjectListener = new GatewayProjectListener();

        // Secret provider setup is the first setup call, made before the audit and configuration
        // managers are set up.
        secretProviderManager.setup();

        // Brings the persistent schema for tag provider settings up to date before the audit and
        // configuration setup.
        getSchemaUpdater().updatePersistentRecords(TagProviderSettingsRecord.META);

        auditManager.setup(this);

        // Read in the init.properties file so we can apply our default properties later.
        Properties initProperties = getInitFileProperties();

        // init.properties has to be read here, before hideInitFile removes it.
        // Boolean.parseBoolean ignores case, so recent.upgrade set to TRUE or true marks an
        // installer upgrade.
        Object value = initProperties.get("recent.upgrade");
        boolean isUpgradeFromInstaller = value != null && Boolean.parseBoolean(value.toString());

        // Configuration verification is told whether a backup is being restored and whether this
        // is an installer upgrade, and the internal database configuration is migrated right
        // after.
        configurationManager.setup();
        configurationManager.verifyConfigurationSetup(
            startupState.getBackupFile() != null,
            isUpgradeFromInstaller);

        configurationManager.migrateInternalDatabaseConfiguration();

        // Creates the first user source, identity provider and security properties only when no
        // security properties resource exists yet; otherwise it returns at once.
        initSecurityProperties();
        gatewaySysPropsMgr.setup();

        securityLevelManager.setup();

        // Called after initProperties was captured, so the in-memory copy still feeds the tag,
        // network and system-name steps below.
        hideInitFile();

        oauth2ClientManager.setup();
        identityProviderManager.setup();

        // Co-branding is only wired for compatible editions; elsewhere the field stays null and
        // getCoBrandingManager throws.
        if (CoBrandingManager.isEditionCompatible()) {
            coBrandingManager = new CoBrandingManager(this);
            coBrandingManager.setup(this);

            RouteGroup coBrandingRouteGroup = dataServlet.createRouteGroup("co-branding");
            CoBrandingRoutes coBrandingRoutes = new CoBrandingRoutes();
            coBrandingRoutes.mount(coBrandingRouteGroup);
        }

        syncManager.setup(this);

        metricHistoryManager.setup(this);
        metricsDashboardsManager.setup(this);

        localizationManager.setup(this);

        moduleServicesManager.setup();
        userSourceManager.setup();
        securityZoneManager.setup();

        scheduleManager.setup();

        opcManager.setup(this);

        datasourceManager.setup(this);

        tagManager.setup(this, initProperties);
        tagHistManager.setup(this);

        storeAndForwardManager.setup(this);
        alarmManager.setup(this);

        imageManager.setup(this);
        emailProfileManager.setup();
        smtpManager.setup(this);
        taskManager.setup(this);
        historyManager.setup(this);
        legacyOpcManager.setup(this);

        ganManager.setup(this, initProperties);

        automaticThreadDumpManager.setup(this);
        this.designerAuthTokenManager.setup();

        this.serviceConnectorManager.setup(this);

        gatewayScriptManagerHolder.initializeBeforeModuleSetup(); // Must run before module setup hooks are run

        // Built just before module setup runs, so getRpcImplementation is non-null from module
        // setup onward.
        this.rpc = createRpcImplementation(this);
        moduleManager.setup();

        quickStart.setup();

        projectManager.setup();
        gatewayScriptManagerHolder.initializeAfterModuleSetup();    // Configure scripting after module setup is completed

        // After a disabled restore the local database is told to disable everything, every
        // project's manifest is pushed as disabled, and config resources are disabled for the
        // restored backup type, all after setup and before any startup call.
        if (startupState.isStartupDisabled()) {
            log.info("Disabling gateway due to restore settings.");
            dbManager.disableEverything();
            disableProjects();
            disableConfigResources(startupState.backupType);
        }

        // VACUUM runs after the restore disabling and before any manager's startup call; setting
        // the SystemProps flag skips it and only logs.
        if (SystemProps.SKIP_STARTUP_CONFIG_DB_VACUUM.getValue()) {
            log.infof("Skipping VACUUM due to %s=true.", PROPERTY_SKIP_VACUUM);
        } else {
            log.info("Finalizing cleanup operations on internal database...");
            getLocalDBInterface().runUpdateQuery("VACUUM");
        }

        // The startup pass follows its own order: for example, datasources and store-and-forward
        // start before tags, and projects start after OPC and images.
        configurationManager.startup();

        secretProviderManager.startup();
        oauth2ClientManager.startup();
        emailProfileManager.startup();
        smtpManager.startup();
        httpClientManager.startup();
        securityLevelManager.startup();
        identityProviderManager.startup();
        oidcProviderManager.startup();

        metricHistoryManager.startup();

        moduleServicesManager.startup();

        datasourceManager.startup();
        storeAndForwardManager.startup();
        historyManager.startup();
        tagHistManager.startup();

        gatewayNamedQueryManager.startup();

        alarmManager.startup();

        tagManager.startup();

        securityZoneManager.startup();

        scheduleManager.startup();
        taskManager.startup();
        legacyOpcManager.startup();

        userSourceManager.startup();

        auditManager.startup();

        restartTasksManager.startup();

        opcManager.startup();
        imageManager.startup();
        
        projectManager.startup();
        if (syncManager != null) syncManager.startup();

        designerAuthTokenManager.startup();
        apiTokenManager.startup();

        gatewaySessionManager.startup(this);
        designerConcurrencyManager.startup();
        serviceConnectorManager.startup();

        scheduledBackupManager.startup(this);
        automaticThreadDumpManager.startup();

        multicastScheduler.startup(this);

        redundancyManager.startup();

        fallbackSocketController.startup();

        messageDispatchManager.startup();

        // Tags start before the monitor exists; their refresh does nothing while the monitor is
        // null, which lasts until the next line assigns it.
        perfStatusTags.start(getTagManager().getSystemTags());
        this.performanceMonitor = new PerformanceMonitor(this);

        // initSystemJars must run before initLanguageJars, because client language jars are added
        // to the systemJars map it creates.
        initSystemJars();
        // Zipping and hashing pylib runs in the background; getThirdPartyScriptZip and
        // getThirdPartyScriptModulesHash either wait for that build or run it themselves.
        executor.executeOnce(this::zipThirdPartyScriptModulesAndCalcHash);

        initLanguageJars();

        initPlatformModuleServices();

        // Only the system name is applied from init.properties here, and only when the file had
        // any entries.
        if (!initProperties.isEmpty()) {
            applyInitProperties(initProperties);
        }

        ganManager.startup();

        webManager.setupGatewayServlets();

        // Modules start after the gateway servlets are set up, and saved sessions are read once
        // modules have started.
        moduleManager.startup();

        gatewaySessionManager.readSessions();

        // The pylib watcher runs on a daemon thread, so it does not keep the JVM alive after the
        // other threads end.
        Path pylibDir = getThirdPartyScriptModulesDir().toPath();
        Thread scriptWatcher = new Thread(new ThirdPartyScriptModulesChangeListener(this, pylibDir),
            "gateway-scripts-pylib-watcher");
        scriptWatcher.setDaemon(true);
        scriptWatcher.start();

        ClockDriftDetector.start();

        // RUNNING is reached only after every step above returns; starting the project listener is
        // the final step.
        setState(ContextState.RUNNING);

        gatewayProjectListener.startup();
    }

    public void updateInstallProperties(String arch, String confFile) {
        this.arch = arch;
        if (confFile != null) {
            this.wrapperConfName = confFile;
        }
    }

    /**
     * Reads a flat array of module id and version pairs and returns the platform version, taken
     * from the first pair whose id is null or empty and whose version parses. Example: [m, s1, "",
     * s2] skips m and returns Version.parse(s2); an odd-length array throws at once, and if no
     * empty-id pair parses the final exception is thrown.
     */
    static class VersionResponseParser {
        private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

        public Version parseResponse(String[] response) throws Exception {
            if (response.length % 2 != 0) {
                throw new Exception(String.format("Invalid response (odd number of items): %s", Arrays.toString(response)));
            }

            for (int i = 0; i < response.length; i += 2) {
                String moduleId = response[i];
                String versionString = response[i + 1];
                if (TypeUtilities.isNullOrEmpty(moduleId)) {
                    try {

                        Version version;
                        version = Version.parse(versionString);
                        return version;
                    } catch (IllegalArgumentException e) {
                        // An unparsable platform entry only logs, and the loop moves on to later
                        // pairs.
                        if (moduleId.isEmpty()) {
                            log.warn("Invalid version string received for platform.", e);
                        } else {
                            log.warnf("Invalid version string received for module id \"%s\".", moduleId, e);
                        }
                    }
                }
            }
            throw new Exception("No platform version information received.");
        }
    }

    /**
     * @return the random token generated for this gateway session
     */
    @Override
    public UUID getInstanceToken() {
        return sessionToken;
    }

    /*
     * GatewayContext methods
     */

    public ScriptManager createScriptManager(String contextName) {
        // Builds a new script manager over the user pylib directory and registers the gateway
        // script modules. Several names get two objects (system.tag, system.opc and, outside Edge,
        // system.db), and one GatewaySystemUtilities instance serves both system.util and
        // system.system. Each call re-points the gateway script timers at the manager it returns.
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        ScriptManager scriptManager = new ScriptManager(contextName, getThirdPartyScriptModulesPath());

        scriptManager.addScriptModule("system.tag", new GatewayTagUtilities(this),
            docProvider);
        scriptManager.addScriptModule("system.tag", new LegacyGatewayTagUtilities(this),
            docProvider);

        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new GatewayDBUtilities(this),
                docProvider);
        }

        scriptManager.addScriptModule("system.net", new GatewayNetUtilities(this),
            docProvider);

        GatewaySystemUtilities gsys = new GatewaySystemUtilities(this, scriptManager, "");
        scriptManager.addScriptModule("system.util", gsys, docProvider);
        scriptManager.addScriptModule("system.project",
            new GatewayProjectUtilities("", this), docProvider);
        scriptManager.addScriptModule("system.system", gsys, docProvider);

        // system.alert is the one module registered without documentation hints.
        scriptManager.addScriptModule("system.alert",
            new GatewayAlertUtilities(this), ScriptFunctionDocProvider.NO_DOC_PROVIDER);

        scriptManager.addScriptModule("system.alarm",
            new GatewayAlarmUtilities(this), docProvider);

        scriptManager.addScriptModule("system.user",
            new GatewayUserUtilities(this), docProvider);

        scriptManager.addScriptModule("system.opc", new GatewayOpcUtilities(), docProvider);
        scriptManager.addScriptModule("system.security", new GatewaySecurityUtilities(this), docProvider);
        scriptManager.addScriptModule("system.secrets", new SecretsUtilities(this.secretsRpc), docProvider);

        scriptManager.addScriptModule("system.config", new GatewayConfigUtilities(this.configurationManager, this.auditManager), docProvider);

        if (!PlatformEdition.isEdge()) {
            scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        }

        scriptManager.addScriptModule("system.opc", new IALabsOpcFunctions(), docProvider);

        // Metric names start with scripts.gateway. Existing ones are removed first because
        // MetricRegistry.timer returns an already registered timer of the same name, which would
        // keep reporting the previous script manager.
        String metricPrefix = MetricRegistry.name("scripts", "gateway");
        getMetricRegistry().removeMatching(MetricFilter.startsWith(metricPrefix));
        getMetricRegistry().timer(MetricRegistry.name(metricPrefix, "compile"), scriptManager::getCompileTimer);
        getMetricRegistry().timer(MetricRegistry.name(metricPrefix, "execute"), scriptManager::getExecutionTimer);

        return scriptManager;
    }

    /**
     * pylib under the user lib directory, as a plain string; getThirdPartyScriptModulesDir
     * resolves the same folder and creates it when missing.
     */
    private String getThirdPartyScriptModulesPath() {
        return systemManager.getUserLibDir().getPath() + File.separator + "pylib";
    }

    /**
     * Set by initPlatformModuleServices; null until then, which shutdownPlatformModuleServices
     * checks.
     */
    List<PlatformModuleService> services;

    /**
     * Holds one service, TTSEngineManagerImpl; each service is set up in its own try, so a failure
     * is logged and leaves only that service unavailable.
     */
    private void initPlatformModuleServices() {
        services = Collections.singletonList(new TTSEngineManagerImpl());
        for (PlatformModuleService s : services) {
            try {
                s.setupService(this);
            } catch (Exception e) {
                log.error("Unexpected error starting platform service '" + s.getClass() + "', service will not be available.", e);
            }
        }
        log.info("Platform module services initialized.");
    }

    /**
     * Applies the system name from the init properties file, if present.
     */
    private void applyInitProperties(Properties initProperties) {
        // Only SystemName is taken, after sanitizeSystemName, and setPropertyValues is called even
        // when the list ends up empty.
        var updatedProps = new ArrayList<PropertyValue>();
        String systemNameKey = GatewaySystemProperties.SystemName.getName();
        if (initProperties.containsKey(systemNameKey)) {
            updatedProps.add(new PropertyValue(
                GatewaySystemProperties.SystemName,
                GatewaySystemProperties.sanitizeSystemName(initProperties.getProperty(systemNameKey))
            ));
        }
        getSystemPropertiesManager().setPropertyValues(updatedProps);
    }

    /**
     * Stops each service in turn with errors only logged; shutdownInternal calls this just before
     * the module services manager shuts down.
     */
    private void shutdownPlatformModuleServices() {
        if (services != null) {
            for (PlatformModuleService s : services) {
                try {
                    s.shutdownService();
                } catch (Exception e) {
                    log.error("Unexpected error stopping platform service '" + s.getClass() + "'.", e);
                }
            }
        }
        log.info("Platform module services uninitialized.");
    }

    /**
     * Both maps are replaced on each call. Core jars from lib/core launch, common, client and
     * designer go into systemJars with each folder's scope number, while launchclient.jar goes
     * only into unpackedSystemJars.
     */
    private void initSystemJars() {
        systemJars = new HashMap<>();
        unpackedSystemJars = new HashMap<>();

        File libDir = systemManager.getLibDir();
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "launch"), systemJars, 7);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "common"), systemJars, 7);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "client"), systemJars, 6);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "designer"), systemJars, 2);

        // This is a special case: the Native Client Launcher jar is kept separately.
        // Look for it in lib/core/launch
        int launchclientScope = 7;
        try {
            // The path is relative, so it resolves against the process working directory, which
            // main records as gateway.base, rather than against systemManager's lib directory.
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
     * Cleared when a rebuild starts and set when it finishes, success or not; volatile because it
     * is written outside the lock at the start of a rebuild.
     */
    volatile boolean thirdPartyZipValid = false;
    final Object thirdPartyZipLock = new Object();

    /**
     * Rebuilds pylib_compressed.zip in the temp directory and its MD5. Clearing the flag before
     * taking the lock marks the data stale at once; a thread that then finds the flag true inside
     * the lock knows another rebuild finished meanwhile and returns. On failure the hash becomes
     * null but the flag is still set, so readers do not retry until the next rebuild.
     */
    void zipThirdPartyScriptModulesAndCalcHash() {
        thirdPartyZipValid = false;
        synchronized (thirdPartyZipLock) {
            if (thirdPartyZipValid) { // After lock, make sure things didn't change.
                return;
            }

            try {
                File pylibDir = getThirdPartyScriptModulesDir();
                ZipMap zipMap = new ZipMap();
                // Entries are stored with paths relative to pylib.
                addDirToZip(pylibDir, pylibDir, zipMap);
                File tempFile = new File(systemManager.getTempDir(), "pylib_compressed.zip");
                zipMap.writeToFile(tempFile);
                // MD5 of the written zip file, rendered as lower-case hex by Guava's
                // HashCode.toString.
                thirdPartyScriptModulesHash = com.google.common.io.Files.hash(tempFile, Hashing.md5()).toString();
            } catch (Exception e) {
                log.error("Error calculating 3rd party script zip hash.", e);
                thirdPartyScriptModulesHash = null;
            } finally {    // Mark valid in all cases, even on failure, and wake any waiters.
                thirdPartyZipValid = true;
                thirdPartyZipLock.notifyAll();
            }
        }

    }

    /**
     * Makes sure a build has finished, then returns the fixed temp path of the zip.
     */
    public File getThirdPartyScriptZip() {
        waitFor3rdPartyZip();
        return new File(systemManager.getTempDir(), "pylib_compressed.zip");
    }

    /**
     * If no build has completed, the caller builds the zip itself while holding the lock; Java
     * monitors are reentrant, so the nested synchronized block in
     * zipThirdPartyScriptModulesAndCalcHash does not block it.
     */
    private void waitFor3rdPartyZip() {
        synchronized (thirdPartyZipLock) {
            if (!thirdPartyZipValid) {
                zipThirdPartyScriptModulesAndCalcHash();
            }
        }
    }

    /**
     * Creates pylib when it is missing or is not a directory; the mkdir result is not checked, so
     * when creation fails, the listing in addDirToZip returns null and adds nothing.
     */
    private File getThirdPartyScriptModulesDir() {
        File pylibDir = GatewayUtils.getSubDir(systemManager.getUserLibDir(), "pylib");
        if (!pylibDir.exists() || !pylibDir.isDirectory()) {
            pylibDir.mkdir();
        }
        return pylibDir;
    }

    /**
     * @param root The directory all the paths should be relative to.
     */
    private void addDirToZip(File root, File dir, ZipMap zipMap) {
        // Skips compiled $py.class files at every level and recurses into subfolders. Example:
        // with root /p/pylib, the file /p/pylib/pkg/mod.py is stored as pkg/mod.py. A null listing
        // from an unreadable folder is skipped.
        File[] files = dir.listFiles((parent, name) -> !name.endsWith("$py.class"));

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    addDirToZip(root, file, zipMap);
                } else {
                    String relativePath = root.toURI().relativize(file.toURI()).getPath();
                    zipMap.put(relativePath, file);
                }
            }
        }
    }

    /**
     * Compares the lower-cased name, so APP.JAR is accepted as well as app.jar.
     */
    private static final FilenameFilter JARFILE_FILTER_NORMAL =
        (dir, name) -> name.toLowerCase().endsWith(".jar");

    /**
     * Loadup any language jars that are in the lang directories and prepare the bundles to
     * be able to search them.
     */
    private void initLanguageJars() {
        // lang/common jars are loaded both as client packs and as gateway packs; client and
        // designer folders only as client packs, the gateway folder only as gateway packs.
        // Supported locales are then taken from the localization manager for scope 1.
        File userlibDir = systemManager.getUserLibDir();

        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), 7);
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "client"), 6);
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "designer"), 2);

        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), 7);
        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "gateway"), 1);

        BundleUtil.get().addSupportedLocales(getLocalizationManager().getLocalesForScope(1));
    }

    /**
     * Loads up any jars in the given directory as language packs. Each one is registered
     * with the localization manager and added to the system jars.
     *
     * @param dir   The lang/xx directory containing the language pack jars.
     * @param scope The scope in which to register all of the language packs in this directory.
     */
    protected void initClientLanguageJars(File dir, int scope) {
        // Jars are opened into a temporary map first, then each is registered as a language pack
        // and merged into systemJars, replacing any system jar of the same name; systemJars must
        // already exist.
        Map<String, JarFile> tempMap = new HashMap<>();
        initJarFolder(dir, tempMap, scope);

        for (Map.Entry<String, JarFile> e : tempMap.entrySet()) {
            getLocalizationManager().registerLanguagePack(e.getValue().getSource(), scope);
            systemJars.put(e.getKey(), e.getValue());
        }
    }

    /**
     * Gateway packs are not opened as JarFile; their URLs become extra lookup locations for
     * BundleUtil. A file whose URL cannot be formed is skipped entirely, registration included,
     * because registration comes after the URL step.
     */
    protected void initGatewayLanguageJars(File dir, int scope) {
        List<URL> jarURLs = new ArrayList<>();
        if (dir != null) {
            File[] files = dir.listFiles(JARFILE_FILTER_NORMAL);
            if (files != null) {
                for (File file : files) {
                    try {
                        jarURLs.add(file.toURI().toURL());
                        getLocalizationManager().registerLanguagePack(file, scope);
                    } catch (MalformedURLException ignored) {
                    }
                }
                BundleUtil.get().addExternalLookupLocations(jarURLs);
            }
        }
    }

    /**
     * Each jar that opens is keyed by its JarFile name, so a later jar with the same name replaces
     * an earlier one; a jar that fails to open is logged and skipped. listFiles returns null when
     * dir is not a readable directory, and then nothing is added.
     */
    private void initJarFolder(File dir, Map<String, JarFile> map, int scope) {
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
     * Stops managers roughly in reverse dependency order, each in its own try so one failure is
     * logged and the rest still stop. Several fields are set to null after shutdown, so their
     * getters return null afterwards. It ends by resetting the logback context, so nothing logs
     * through logback after this returns until logback is configured again.
     */
    public void shutdownInternal() {
        long start = System.currentTimeMillis();
        log.info("Ignition Gateway shutting down...");

        // The shutdown manager is told first and finalized last, so every manager stop falls
        // between the two calls.
        shutdownManager.initiateShutdown();

        if (gatewayProjectListener != null) {
            try {
                gatewayProjectListener.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewayProjectListener.", ex);
            }
        }

        // shutdown the redundancy manager early
        if (redundancyManager != null) {
            try {
                redundancyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down RedundancyManager.", ex);
            }
        }

        // shutdown the new tag manager
        if (tagManager != null) {
            try {
                tagManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down new Tag Manager.", ex);
            }
        }

        // shutdown the OPC connection manager
        if (opcManager != null) {
            try {
                opcManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OPCManager.", ex);
            }
            // Clearing the field makes getOpcManager return null from here on.
            opcManager = null;
        }

        // shutdown the modules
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

        // perfStatusTags is created with the object, so it is stopped without a null check; its
        // shutdown also unregisters the monitor task.
        try {
            perfStatusTags.shutdown();
        } catch (Exception ex) {
            log.error("Error shutting down PerformanceStatusTagManager.", ex);
        }

        if (tagHistManager != null) {
            try {
                tagHistManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down tag history manager.", ex);
            }
        }

        if (scheduledBackupManager != null) {
            try {
                scheduledBackupManager.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down ScheduledBackupManager.", e);
            }
        }

        if (automaticThreadDumpManager != null) {
            try {
                automaticThreadDumpManager.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down AutomaticThreadDumpManager.", e);
            }
        }

        // Stop the sessions before the user source manager
        if (gatewaySessionManager != null) {
            try {
                gatewaySessionManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewaySessionManager.", ex);
            }
            gatewaySessionManager = null;
        }

        if (designerAuthTokenManager != null) {
            try {
                designerAuthTokenManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DesignerAuthTokenManager.", ex);
            }
            designerAuthTokenManager = null;
        }

        if (designerConcurrencyManager != null) {
            try {
                designerConcurrencyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DesignerConcurrencyManager.", ex);
            }
        }

        //stop projects
        if (projectManager != null) {
            try {
                projectManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ProjectManager.", ex);
            }
            projectManager = null;
        }

        //stop named queries
        if (gatewayNamedQueryManager != null) {
            try {
                gatewayNamedQueryManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down NamedQueryManager.", ex);
            }
            gatewayNamedQueryManager = null;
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

        //stop schedule manager
        if (scheduleManager != null) {
            try {
                scheduleManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ScheduleManager.", ex);
            }
            scheduleManager = null;
        }

        //stop the auth manager above the datasource manager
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

        //stop the store and forward engine before we stop datasources
        if (storeAndForwardManager != null) {
            try {
                storeAndForwardManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down StoreAndForwardManager.", ex);
            }
            storeAndForwardManager = null;
        }

        // stop the data source manager
        if (datasourceManager != null) {
            try {
                datasourceManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DatasourceManager.", ex);
            }
            datasourceManager = null;
        }

        // stop the internal db manager
        if (dbManager != null) {
            try {
                dbManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down DBManager.", ex);
            }
            dbManager = null;
        }

        // Platform module services are stopped just before the manager that hosts module services.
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

        if (oidcProviderManager != null) {
            try {
                oidcProviderManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OIDC Provider Manager.", ex);
            }
        }

        if (identityProviderManager != null) {
            try {
                identityProviderManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down IdentityProviderManager.", ex);
            }
        }

        if (securityLevelManager != null) {
            try {
                securityLevelManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SecurityLevelManager.", ex);
            }
        }

        if (httpClientManager != null) {
            try {
                httpClientManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down HttpClientManager.", ex);
            }
        }

        if (emailProfileManager != null) {
            try {
                emailProfileManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down EmailProfileManager.", ex);
            }
        }

        if (legacyOpcManager != null) {
            try {
                legacyOpcManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OPCManager.", ex);
            }
            legacyOpcManager = null;
        }

        if (taskManager != null) {
            try {
                taskManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down TaskManager.", ex);
            }
            taskManager = null;
        }

        if (historyManager != null) {
            try {
                historyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down HistoryManager.", ex);
            }
            historyManager = null;
        }

        if (oauth2ClientManager != null) {
            try {
                oauth2ClientManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OAuth2ClientManager.", ex);
            }
        }

        if (secretProviderManager != null) {
            try {
                secretProviderManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down SecretProviderManager.", ex);
            }
        }

        if (serviceConnectorManager != null) {
            try {
                serviceConnectorManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ServiceConnectorManager.", ex);
            }
        }

        shutdownManager.finalizeShutdown();

        try {
            // Script function instances kept current by GatewayProjectListener are cleared only
            // after every manager has stopped.
            GatewayScriptFunction.clearInstances();
        } catch (Exception ex) {
            log.error("Error shutting down Gateway runScript function", ex);
        }

        // The elapsed time covers this whole method, every manager stop included.
        log.info("Ignition Gateway shut down in " + (System.currentTimeMillis() - start) + "ms");
        ((LoggerContext) LoggerFactory.getILoggerFactory()).reset();
    }

    public ClassLoader getClassLoader() {
        return classloader;
    }

    public NonLockingUrlClassLoader getModuleExportsClassLoader() {
        return moduleExportsClassLoader;
    }

    /**
     * Loads gateway.xml from the data directory, then upgradeProps brings older property sets up
     * to version 3.
     */
    protected void initContextProperties() throws IOException {
        File propsMain = new File(systemManager.getDataDir().getPath() + "/gateway.xml");
        contextProperties = new PersistentProperties(propsMain, "Context Settings");

        // Handle the upgrade of properties file versions
        upgradeProps();
    }

    /**
     * Applies each upgrade step above the stored version and then stores 3. Example: a stored 2
     * only sets localdb.autobackup.delay to 60; a missing or unparsable version counts as 0, so
     * both steps run; 3 or higher changes nothing but rewriting 3.
     */
    private void upgradeProps() {
        String verStr = contextProperties.getProperty("context.props.version");
        int version = 0;
        if (verStr != null) {
            try {
                version = Integer.parseInt(verStr);
            } catch (NumberFormatException e) {
            }
        }

        if (version < 2) {
            // Remove the old key, if it exists.
            contextProperties.remove("context.startup.useautobackup");
            contextProperties.setProperty("context.startup.useautobackups", "true");
        }

        if (version < 3) {
            // Local DB Autobackup delay is 60 seconds
            contextProperties.setProperty("localdb.autobackup.delay", "60");
        }

        contextProperties.setProperty("context.props.version", "3");
    }

    /**
     * Adds the gateway common bundle and three replacement tokens whose values are resolved from
     * bundle keys at this moment, so a missing key surfaces here and initInternal faults.
     */
    protected void initBundleUtil() {
        baseBundle = BundleUtil.get();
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
     * Blank values, null and whitespace included, return the default; anything else must parse as
     * a plain int. Example: 12 gives 12, while " 12" or 12.5 logs a warning and returns the
     * default.
     */
    public int getContextPropertyAsInt(String key, int defaultValue) {
        String str = contextProperties.getProperty(key);
        if (StringUtils.isBlank(str)) return defaultValue;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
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
     * Acts only on a real change: it logs the transition, records it and sets the contextState
     * servlet attribute. A move to RUNNING also clears the state message, stores whole seconds
     * since startTimestamp in startupSeconds and registers a gauge for it.
     */
    protected void setState(ContextState newState) {
        if (state != newState) {
            log.infoEvent(this + " ContextState = " + newState);
            state = newState;
            webManager.getServletContext().setAttribute("contextState", newState.toString());

            if (newState == ContextState.RUNNING) {
                stateMessage = null;

                // calculate the startup time
                startupSeconds = startTimestamp.until(Instant.now(), ChronoUnit.SECONDS);
                log.infof("Gateway started in %d seconds.", startupSeconds);

                // The gauge lambda reads the startupSeconds field when sampled, so it reports the
                // value computed just above.
                MetricBuilder.newBuilder()
                    .registry(metricRegistry)
                    .name("ignition.uptime")
                    .description("Ignition Uptime")
                    .units("seconds")
                    .getOrAddGauge(() -> startupSeconds);
            }
        }
    }

    @Override
    public ContextState getState() {
        return state;
    }

    /**
     * The restart shutdown runs as a task on the shared engine with 1000 as its delay argument, so
     * the caller returns first; shutdown then exits the JVM with code 2.
     */
    public void restart() {
        log.info("Restarting JVM");
        executor.executeOnce(() -> shutdown("Restarting JVM now", true), 1000);
    }

    /**
     * Returns the activation request as base64 for offline use, or FAIL: followed by the error
     * message when the key or the system info cannot be turned into a request.
     */
    public String createOfflineActivation(String cdKeyStr) {
        String requestContent;
        try {
            CDKey cdKey = new CDKey(cdKeyStr);

            // Create a request
            ActivationRequest request = new ActivationRequest(cdKey, SystemInfo.get().getSystemId(), SystemInfo.get().getSystemDetails());
            requestContent = request.toBase64();
        } catch (Exception e) {
            requestContent = "FAIL:" + e.getMessage();
        }
        return requestContent;
    }

    /**
     * Null or empty license bytes are rejected before reaching the license manager; activation
     * errors are logged and rethrown unchanged.
     */
    public void activate(byte[] license) throws Exception {
        if (license == null || license.length < 1) {
            throw new IllegalArgumentException("License file cannot be empty.");
        } else {
            try {
                this.getLicenseManager().getHardwareActivation().activate(license); // throws if activation fails.
            } catch (Exception ex) {
                log.error("Error activating license", ex);
                throw ex; // Careful, don't gobble the useful exceptions.
            }
        }
    }

    /**
     * Returns the response data on success; otherwise a string starting with FAIL and a space,
     * built from the failed response or from the I/O or JSON error.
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
        } catch (IOException | JsonParseException ex) {
            log.error("Unable to send activate license.", ex);
            result = "FAIL: " + ex;
        }
        return result;
    }

    /**
     * Same result format as sendActivation, but sends the request through
     * ActivationServiceCalls.reload.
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
        } catch (IOException | JsonParseException ex) {
            log.error("Unable to send activate license.", ex);
            result = "FAIL: " + ex;
        }
        return result;
    }

    /**
     * Unactivates locally first, then reports the notice; a failed local unactivation gives a null
     * notice and therefore a null result.
     */
    public String sendUnactivation() {
        UnactivationNotice notice = unactivate();
        return sendUnactivation(notice);
    }

    /**
     * Three outcomes: SUCCESS when the service answers with the valid-unactivation code, FAIL with
     * code and description for any other code, and the base64 notice when the call itself throws,
     * so it can be submitted by hand. A null notice returns null.
     */
    public String sendUnactivation(UnactivationNotice notice) {
        ActivationServiceCalls service = new ActivationServiceCalls();
        String unactivationNoticeStr = null;

        if (notice != null) {
            try {
                ResponseCode response = service.unactivate(notice).toResponseCode();

                if (response.getCode() != ResponseCode.VALID_UNACTIVATION.getCode()) {
                    log.errorf("Could not unactivate. (%s: %s)", response.getCode(), response.getDesc());
                    unactivationNoticeStr = String.format("FAIL: (%s: %s)", response.getCode(), response.getDesc());
                } else {
                    log.info("Unactivated successfully.");
                    unactivationNoticeStr = "SUCCESS";
                }
            } catch (Exception ex) {
                log.error("Unable to send unactivation to "
                    + "licensing servers. Download the activation file and submit manually.", ex);

                unactivationNoticeStr = notice.toBase64();
            }
        }

        return unactivationNoticeStr;
    }

    public String sendOfflineUnactivation() {
        return sendOfflineUnactivation(null);
    }

    /**
     * With a key, only that license is unactivated; otherwise the primary one. Returns the notice
     * as base64, or null when no notice was produced.
     */
    public String sendOfflineUnactivation(@Nullable String licenseKey) {
        String unactivateStr = null;

        UnactivationNotice notice;
        if (licenseKey != null) {
            notice = unactivate(licenseKey);
        } else {
            notice = unactivate();
        }


        if (notice != null) {
            unactivateStr = notice.toBase64();
        }

        return unactivateStr;
    }

    public UnactivationNotice unactivate() {
        return unactivate(null);
    }

    /**
     * Returns null, after logging, when the license manager throws or the notice cannot be built,
     * and also when no license was unactivated. getLicenseManager is null before the module
     * manager exists, and the resulting exception lands in the first catch.
     */
    public UnactivationNotice unactivate(@Nullable String licenseKey) {
        Optional<License> license;
        try {
            if (licenseKey == null) {
                license = this.getLicenseManager().getHardwareActivation().unactivate();
            } else {
                license = this.getLicenseManager().getHardwareActivation().unactivate(new CDKey(licenseKey));
            }
        } catch (Exception ex) {
            String message = "Error un-activating primary license.";
            log.error(message, ex);
            return null;
        }
        if (license.isPresent()) {
            try {
                return new UnactivationNotice(
                    license.get().getCDKey(),
                    SystemInfo.get().getSystemId(),
                    SystemInfo.get().getSystemDetails());

            } catch (Exception e) {
                String message = "Error creating ActivationRequest.";
                log.error(message, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Generates the gateway backup and returns the path to the backup file.
     * The backup is written to a temp file in the gateway's temp directory.
     */
    public String generateGatewayBackup() {
        String backupFilePath = null;
        FileOutputStream fos = null;
        try {
            // The backup goes to a temp file in the gateway temp directory whose name starts with
            // gatewayBackupTEMP, and its absolute path is the normal result.
            File backupFile = createTempFile("gatewayBackupTEMP", ".gwbk");
            backupFilePath = backupFile.getAbsolutePath();
            fos = new FileOutputStream(backupFile);

            BackupRoutes.generateBackup(this, fos, false);
        } catch (Exception e) {
            // On failure the result is FAIL:, the path, a colon and the message; the path is null
            // when the temp file could not even be created, giving FAIL:null: followed by the
            // message.
            backupFilePath = "FAIL:" + backupFilePath + ":" + e.getMessage();
        } finally {
            // The stream is flushed and closed even after a failed backup, and errors while
            // closing are ignored.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }
        return backupFilePath;
    }

    /**
     * Restores into the live data directory without a new gateway name.
     */
    public String restoreBackup(String gwbkPath, boolean restoreDisabled, boolean allowLocalFiles) {
        return restoreBackup(systemManager.getDataDir().getPath(), gwbkPath, restoreDisabled, "", allowLocalFiles);
    }

    /**
     * Returns the delegate's restore result, a message when reading the backup throws IOException,
     * or the localized version-mismatch text. An empty newGatewayName leaves the delegate's name
     * unset.
     */
    public String restoreBackup(String dataDir, String gwbkPath, boolean restoreDisabled, String newGatewayName, boolean allowLocalFiles) {
        BackupRestoreDelegate restoreDelegate;
        boolean isValid;
        try {
            restoreDelegate = new BackupRestoreDelegate(this, dataDir, new File(gwbkPath));

            if (!newGatewayName.isEmpty()) {
                restoreDelegate.setNewGatewayName(newGatewayName);
            }
            isValid = restoreDelegate.isValidVersion();
        } catch (IOException e) {
            return "Gateway backup not restored " + e.getMessage();
        }
        if (isValid) {
            restoreDelegate.setRestoreDisabled(restoreDisabled);
            return restoreDelegate.restore(allowLocalFiles);
        } else {
            return BundleUtil.get().getString("Config.System.Backup.RestoreFileVersionMismatch");
        }
    }

    /*
     * GatewayContext Methods
     */

    @Override
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public HealthCheckRegistry getHealthCheckRegistry() {
        return healthCheckRegistry;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Calls {@link #shutdownInternal()}, then shuts down the private and shared execution engines
     * and the logging manager. Exits the JVM with code 2 if doRestart is true.
     *
     * @param stopMessage - message to display while system shuts down.
     * @param doRestart   - true if this is a restart.
     */
    public void shutdown(String stopMessage, boolean doRestart) {
        if (isShutdown) {
            // Log a debug statement rather than throwing an exception.
            log.debug("Shutdown() was attempted multiple times. Ignoring the second attempt.");
        }

        // Shutdown is marked before anything stops; the state goes to STOPPING now and ends as
        // STOPPED in finally, even if shutdownInternal throws.
        isShutdown = true;
        setState(ContextState.STOPPING);
        stateMessage = stopMessage;

        try {
            shutdownInternal();
        } catch (Exception ex) {
            log.error("Error shutting down.", ex);
        } finally {
            setState(ContextState.STOPPED);
        }

        if (privateExecutors != null) {
            // The values are copied first because each PrivateEngine removes itself from
            // privateExecutors while shutting down, which would change the live map mid-loop.
            List<ExecutionManager> execs = new ArrayList<>(privateExecutors.values());
            for (ExecutionManager m : execs) {
                m.shutdown();
            }
        }

        // The shared engine is shut down and cleared after every manager, so getExecutionManager
        // returns null once shutdown has finished.
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        ClockDriftDetector.stop();
        // The logging manager is the last thing stopped, after the clock drift detector.
        loggingManager.shutdown();

        if (doRestart) {
            // Exit code 2 is used only for a restart; a plain shutdown returns to the caller.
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
    public SecurityLevelManager getSecurityLevelManager() {
        return this.securityLevelManager;
    }

    public IdentityProviderManager getIdentityProviderManager() {
        return identityProviderManager;
    }

    public WebAuthRequestCollectionManager getWebAuthRequestCollectionManager() {
        return webAuthRequestCollectionManager;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    @Override
    public TelemetryManagerImpl getTelemetryManager() {
        return telemetryManager;
    }

    @Override
    public DiagnosticsManagerImpl getDiagnosticsManager() {
        return diagnosticsManager;
    }

    public MetricsDashboardsManager getMetricsDashboardsManager() {
        return metricsDashboardsManager;
    }

    @Override
    public SystemEncryptionService getSystemEncryptionService() {
        return systemEncryptionService;
    }

    public SecureRandom getRandom() {
        return random;
    }

    public Clock getClock() {
        return clock;
    }

    public LongSupplier getTicker() {
        return ticker;
    }

    public GatewayShutdownManagerImpl getShutdownManager() {
        return shutdownManager;
    }

    /**
     * Throws for editions without co-branding rather than returning null; on a supported edition
     * the value is null until startupInternal creates it.
     */
    public CoBrandingManager getCoBrandingManager() {
        if (CoBrandingManager.isEditionCompatible()) {
            return coBrandingManager;
        } else {
            throw new UnsupportedOperationException(
                String.format("Co-Branding is not supported in '%s' edition", PlatformEdition.get()));
        }
    }

    /**
     * Rewrites the security properties singleton with the given auth profile and identity provider
     * and resets six others (read, write and designer permissions, designer role name, designer
     * auth strategy, ForceIdpAuth) to their defaults. If the current resource sits in the external
     * collection, a new copy is created in the preferred collection; otherwise the existing
     * resource is modified in place with a signature built from its current content digest.
     */
    private ChangeOperation resetSecurityProperties(String systemAuthProfile, String systemIdentityProvider)
        throws DecodingException {

        // Fails with IllegalStateException when no singleton exists, so it only works on gateways
        // whose security properties are already in place.
        Resource securityPropertiesResource =
            configurationManager.getSingletonResource(SecurityPropertiesResource.RESOURCE_TYPE)
                .orElseThrow(() ->
                    new IllegalStateException("Security properties singleton resource not found"));

        ResourceCodec<SecurityPropertiesResource> codec = SecurityPropertiesResource.META.getCodec();

        DecodedResource<SecurityPropertiesResource> decodedResource = codec.decode(securityPropertiesResource);

        List<PropertyValue> defaultProperties =
            List.of(
                new PropertyValue(
                    GatewaySystemProperties.SystemAuthProfile,
                    systemAuthProfile),
                new PropertyValue(
                    GatewaySystemProperties.SystemIdentityProvider,
                    systemIdentityProvider),
                new PropertyValue(
                    GatewaySystemProperties.ReadPermissions,
                    GatewaySystemProperties.ReadPermissions.getDefaultValue()),
                new PropertyValue(
                    GatewaySystemProperties.WritePermissions,
                    GatewaySystemProperties.WritePermissions.getDefaultValue()),
                new PropertyValue(
                    GatewaySystemProperties.DesignerPermissions,
                    GatewaySystemProperties.DesignerPermissions.getDefaultValue()),
                new PropertyValue(
                    GatewaySystemProperties.DesignerRoleName,
                    GatewaySystemProperties.DesignerRoleName.getDefaultValue()),
                new PropertyValue(
                    GatewaySystemProperties.DesignerAuthStrategy,
                    GatewaySystemProperties.DesignerAuthStrategy.getDefaultValue()),
                new PropertyValue(
                    GatewaySystemProperties.ForceIdpAuth,
                    GatewaySystemProperties.ForceIdpAuth.getDefaultValue()));

        SecurityPropertiesResource securityProps =
            decodedResource.config().copy(defaultProperties);

        String collectionName = securityPropertiesResource.getDefiningCollectionName();

        if ("external".equals(collectionName)) {
            ResourceBuilder resourceBuilder =
                Resource.newBuilder()
                    .setResourceCollectionName(SecurityPropertiesResource.META.getPreferredCollection())
                    .setResourcePath(SecurityPropertiesResource.RESOURCE_TYPE.rootPath());

            codec.encode(securityProps, resourceBuilder);

            // The new resource is stamped with system-init as its last modifier before it is
            // wrapped in an operation.
            Resource newResource = LastModification.update(resourceBuilder.build(), SYSTEM_INIT_ACTOR);
            return ChangeOperation.newCreateOp(newResource);
        } else {
            ResourcePath resourcePath = securityPropertiesResource.getResourcePath();

            ResourceSignature signature =
                new ResourceSignature(new ResourceId(collectionName, resourcePath),
                    securityPropertiesResource.getContentDigest());

            ResourceBuilder resourceBuilder =
                Resource.newBuilder().setResourceCollectionName(collectionName).setResourcePath(resourcePath);

            codec.encode(securityProps, resourceBuilder);

            Resource newResource = LastModification.update(resourceBuilder.build(), SYSTEM_INIT_ACTOR);
            return ChangeOperation.newModifyOp(newResource, signature);
        }
    }

    /**
     * Builds three operations and pushes them in one call: a new internal user source holding the
     * given user, an identity provider over it, and security properties pointing at both. Each
     * name is read from the earlier operation's resource, so any suffix added by getUniquePath
     * carries through.
     */
    public void resetPassword(String username, String password, boolean preHashed) throws DecodingException, PushException {
        ChangeOperation
            .CreateResourceOperation createSystemUserSourceOp =
            createFirstUser(
                BundleUtil.i18n("AuthProfile.auto.generated.pwreset.name"),
                BundleUtil.i18n("AuthProfile.auto.generated.pwreset.desc"),
                username,
                password,
                preHashed);

        String authProfileName = createSystemUserSourceOp.getResource().getResourceName();

        ChangeOperation.CreateResourceOperation
            createSystemIdpOp =
            createSystemIdentityProvider(
                "idp.auto.generated.pwreset.name",
                "idp.auto.generated.pwreset.desc",
                authProfileName);

        String systemIdentityProvider = createSystemIdpOp.getResource().getResourceName();

        ChangeOperation
            updateSecurityPropertiesOp =
            resetSecurityProperties(authProfileName, systemIdentityProvider);

        configurationManager.push(List.of(createSystemUserSourceOp, createSystemIdpOp, updateSecurityPropertiesOp));
    }

    /**
     * Returns a create operation for one Administrator level under Roles under Authenticated only
     * when no security levels resource exists; otherwise the result is empty, so an existing tree
     * is not replaced.
     */
    private Optional<ChangeOperation.CreateResourceOperation> ensureSecurityLevelsResourceExists() {
        Optional<Resource> optResource =
            configurationManager.getSingletonResource(SecurityLevelsResource.RESOURCE_TYPE);

        ChangeOperation.CreateResourceOperation createSecurityLevelsOp;

        if (optResource.isEmpty()) {
            var securityLevels =
                ImmutableSet
                    .of(ReservedSecurityLevel.Authenticated
                        .withChildren(ReservedSecurityLevel.Roles
                            .withChildren(new SecurityLevelConfig(
                                "Administrator",
                                BundleUtil.i18n("SecurityLevel.Administrator.desc")))));

            ResourceTypeMeta<SecurityLevelsResource> resourceTypeMeta = securityLevelManager.getResourceTypeMeta();

            SecurityLevelsResource securityLevelsResource =
                new SecurityLevelsResource(securityLevels);

            var builder =
                Resource.newBuilder()
                    .setResourceCollectionName(resourceTypeMeta.getPreferredCollection())
                    .setResourcePath(SecurityLevelsResource.RESOURCE_TYPE.rootPath());

            resourceTypeMeta
                .getCodec()
                .encode(securityLevelsResource, builder);

            createSecurityLevelsOp =
                ChangeOperation
                    .newCreateOp(
                        LastModification.update(builder.build(), SYSTEM_INIT_ACTOR));
        } else {
            createSecurityLevelsOp = null;
        }
        return Optional.ofNullable(createSecurityLevelsOp);
    }

    public LocalizationManagerImpl getLocalizationManager() {
        return localizationManager;
    }

    /*
     * ***************** Manager Related Methods ******************
     */
    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    @Override
    public ModuleManagerImpl getModuleManager() {
        return moduleManager;
    }

    @Override
    public ConfigurationManagerImpl getConfigurationManager() {
        return configurationManager;
    }

    public QuickStart getQuickStart() {
        return quickStart;
    }

    /**
     * Returns only a running module's hook: an unknown id throws NullPointerException naming it,
     * and any state other than ACTIVE throws IllegalArgumentException naming the state.
     */
    @Override
    public GatewayModuleHook getModule(String id) {
        GatewayModule module = moduleManager.getModule(id);

        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }
        ModuleState moduleState = module.getState();
        if (moduleState != ModuleState.ACTIVE) {
            throw new IllegalArgumentException(String.format("Module %s is not running, it is: %s", id, moduleState));
        }
        return module.getHook();
    }

    /**
     * Looser than getModule: a PENDING module also reports its license state.
     */
    @Override
    public LicenseState getLicenseState(String id) {
        GatewayModule module = moduleManager.getModule(id);

        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }
        ModuleState moduleState = module.getState();
        if (moduleState != ModuleState.ACTIVE && moduleState != ModuleState.PENDING) {
            throw new IllegalArgumentException(String.format("Module %s is not loaded, it is: %s", id, moduleState));
        }
        return module.getInfo().getLicenseState();
    }

    public LocalDBManagerImpl getDbManager() {
        return dbManager;
    }

    /**
     * Delegates to dbManager, which is null before startupInternal creates it and after
     * shutdownInternal clears it; a call outside that window throws NullPointerException.
     */
    public DBInterface getLocalDBInterface() {
        return dbManager.getLocaldbInterface();
    }

    @Override
    public NamedQueryManager getNamedQueryManager() {
        return gatewayNamedQueryManager;
    }

    public PersistenceInterface getLocalPersistenceInterface() {
        return dbManager.getLocalPersistenceInterface();
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return dbManager.getPersistenceInterface();
    }

    /**
     * The local DB manager itself serves as the schema updater.
     */
    @Override
    public SchemaUpdater getSchemaUpdater() {
        return dbManager;
    }

    @Override
    public GatewayProgressManagerImpl getProgressManager() {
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

    public GatewayRpcImplementation getRpcImplementation() {
        return rpc;
    }

    @Override
    public String toString() {
        return "Ignition[state=" + state + "]";
    }

    /**
     * Temp files go into the gateway temp directory, with File.createTempFile inserting a
     * generated part between prefix and suffix.
     */
    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, systemManager.getTempDir());
    }

    /**
     * Read from the bundle captured in initBundleUtil; baseBundle is null before that.
     */
    public Version getVersion() {
        return baseBundle.getPlatformVersion();
    }

    public String getWrapperConfFileName() {
        return wrapperConfName;
    }

    public Throwable getFaultReason() {
        return faultReason;
    }

    /**
     * Get the default execution engine for common gateway tasks.
     *
     * @return The default execution engine.
     */
    @Override
    public BasicExecutionEngine getExecutionManager() {
        return executor;
    }

    /**
     * Static cached pool created at class initialization; shutdown() in this class does not stop
     * it.
     */
    private static final ExecutorService sharedExecutorService = Executors.newCachedThreadPool(new NamedThreadFactory("platform-executor"));

    /**
     * Gets the shared {@link ExecutorService}.
     *
     * @return the shared {@link ExecutorService}
     */
    @Override
    public ExecutorService getExecutorService() {
        return sharedExecutorService;
    }

    /**
     * Sized to the number of available processors seen at class initialization.
     */
    private static final ScheduledExecutorService sharedScheduledExecutorService = Executors
        .newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), new NamedThreadFactory("platform-scheduled-executor"));

    /**
     * Gets the shared {@link ScheduledExecutorService}.
     *
     * @return the shared {@link ScheduledExecutorService}
     */
    @Override
    public ScheduledExecutorService getScheduledExecutorService() {
        return sharedScheduledExecutorService;
    }

    /**
     * The engine's threads come from a NamedThreadFactory carrying the engine's name.
     */
    @Override
    public ExecutionManager createExecutionManager(String name, int threads) {
        return createExecutionManager(name, threads, new NamedThreadFactory(name));
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int threads, ThreadFactory factory) {
        // Get-or-create under the map lock: an existing name returns the existing engine, ignoring
        // the new thread count and factory. Example: creating x with 4 threads and later x with 8
        // gives the same 4-thread engine both times.
        synchronized (privateExecutors) {
            if (privateExecutors.containsKey(name)) {
                return privateExecutors.get(name);
            } else {
                BasicExecutionEngine engine = new PrivateEngine(threads, name, factory);
                privateExecutors.put(name, engine);
                return engine;
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while engines are added or
     * removed.
     */
    public List<BasicExecutionEngine> getPrivateExecutionManagers() {
        List<BasicExecutionEngine> list;
        synchronized (privateExecutors) {
            list = new ArrayList<>(privateExecutors.values());
        }
        return list;
    }

    public MulticastScheduler getMulticastScheduler() {
        return multicastScheduler;
    }

    /**
     * An engine that removes its map entry when shut down, so the next createExecutionManager with
     * that name builds a fresh engine instead of returning a stopped one.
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

    /**
     * Creates a Datasource from a properties object.
     *
     * @param props - The datasource properties
     * @return A datasource created
     */
    public DataSource createDataSource(Properties props) throws Exception {
        // Delegates to the datasource manager, so it works only between its creation in
        // startupInternal and shutdown.
        return datasourceManager.createDataSource(props);
    }

    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    @Override
    public SyncManager getSyncManager() {
        return syncManager;
    }

    public ServiceConnectorManager getServiceConnectorManager() {
        return serviceConnectorManager;
    }

    @Override
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    @Override
    public UserSourceManagerImpl getUserSourceManager() {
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
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        return tagHistManager;
    }

    @Override
    public StoreAndForwardManager getStoreAndForwardManager() {
        return storeAndForwardManager;
    }

    @Override
    public EmailProfileManagerImpl getEmailProfileManager() {
        return emailProfileManager;
    }

    @Override
    public SmtpManagerImpl getSmtpManager() {
        return smtpManager;
    }

    @Override
    public TaskManagerImpl getTaskManager() {
        return taskManager;
    }

    @Override
    public HistoryManagerImpl getHistoryManager() {
        return historyManager;
    }

    /**
     * The OPC manager of the older API (servers as persistent records); the current connections
     * are in {@link #getOpcManager()}.
     */
    @Override
    public OPCManagerImpl getOPCManager() {
        return legacyOpcManager;
    }

    /**
     * The system properties record (row 0), read from the persistence interface; null when there
     * is none.
     */
    @Override
    public SystemPropertiesRecord getSystemProperties() {
        return getPersistenceInterface().find(SystemPropertiesRecord.META, 0L);
    }

    /**
     * Blocks until a pylib zip build has completed; the result is null if the last build failed.
     */
    public String getThirdPartyScriptModulesHash() {
        waitFor3rdPartyZip();
        return thirdPartyScriptModulesHash;
    }

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return this.gatewaySysPropsMgr;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public IgnitionProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public SystemManagerImpl getSystemManager() {
        return systemManager;
    }

    @Override
    public ImageManagerImpl getImageManager() {
        return imageManager;
    }

    public DesignerAuthTokenManager getDesignerAuthTokenManager() {
        return designerAuthTokenManager;
    }

    @Override
    public GatewaySessionManagerImpl getGatewaySessionManager() {
        return gatewaySessionManager;
    }

    @Override
    public GatewayNetworkManagerImpl getGatewayNetworkManager() {
        return ganManager;
    }

    /**
     * Throws NullPointerException before the network manager is created in startupInternal.
     */
    public GatewayNetworkSecurityManager getGatewayNetworkSecurityManager() {
        return ganManager.getSecurityManager();
    }

    @Override
    public SecurityZoneManager getSecurityZoneManager() {
        return securityZoneManager;
    }

    @Override
    public ScriptManager getScriptManager() {
        // Delegates to the holder created in startupInternal; before then the holder is null.
        return gatewayScriptManagerHolder.getScriptManager();
    }

    public GatewayScriptManagerHolder getGatewayScriptManagerHolder() {
        return gatewayScriptManagerHolder;
    }

    /**
     * @return the number of internal DB table updates since system start.
     */
    public long getInternalDBUpdateCount() {
        return dbManager.getInternalDBUpdateCount();
    }

    /**
     * Each call builds a new deserializer whose resolver first asks every loaded module's class
     * loader, in list order, then falls back to the default lookup. Module hooks configure the
     * deserializer next, and the resolver defaults are added last.
     */
    @Override
    public XMLDeserializer createDeserializer() {
        ClassNameResolver resolver = new ClassNameResolver() {
            @Override
            protected Class classForNameImpl(String name) throws ClassNotFoundException {
                if (moduleManager != null) {
                    List<ModuleInstance> modules = moduleManager.getLoadedModulesFull(true);
                    for (ModuleInstance module : modules) {
                        try {
                            // The first module that can load the name wins; a
                            // ClassNotFoundException just moves on to the next module.
                            return module.getClassloader().loadClass(name);
                        } catch (ClassNotFoundException ignored) {
                        }
                    }
                }
                return super.classForNameImpl(name);
            }
        };

        XMLDeserializer deserializer = new XMLDeserializer(resolver);
        // Modules without a hook are skipped.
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


    /**
     * Lazily builds the gateway expression function factory, letting each module hook add its functions.
     */
    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        // Built once and cached, so only the hooks of modules present at the first call contribute
        // functions.
        if (expressionFactory == null) {
            configureFunctionFactory();
        }
        return expressionFactory;
    }

    /**
     * Starts from a BasicFunctionFactory over the shared default factory, lets each module hook
     * add functions, and wraps the result in a GatewayFunctionFactory bound to this gateway.
     */
    protected void configureFunctionFactory() {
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

    public Map<String, List<JarFile>> getOptionalLibraryJars() {
        if (optionalLibraryJars == null) {
            optionalLibraryJars = OptionalLibParser.loadOptionalLibs();
        }
        return optionalLibraryJars;
    }

    /**
     * An unknown library name gives an empty list rather than null.
     */
    public List<JarFile> optionalLibraryJarsFor(String library) {
        return getOptionalLibraryJars().getOrDefault(library, Collections.emptyList());
    }

    public Map<String, JarFile> getSystemJars() {
        return systemJars;
    }

    /**
     * Returns null when the name is unknown or initSystemJars has not run.
     */
    public JarFile getUnpackedSystemJar(String name) {
        JarFile theJar = null;

        if (unpackedSystemJars != null) {
            theJar = unpackedSystemJars.get(name);
        }

        return theJar;
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return moduleServicesManager;
    }

    @Override
    public ApiTokenManagerImpl getApiTokenManager() {
        return apiTokenManager;
    }

    @Override
    public LicenseManagerImpl getLicenseManager() {
        // Null before the module manager exists and after shutdown clears it.
        return moduleManager != null ? moduleManager.getLicenseManager() : null;
    }

    /**
     * Non-Edge platforms get an empty list. On Edge, a missing license manager also gives empty,
     * an unactivated gateway gets every edition, and an activated one gets the editions named by
     * restrictions whose value is true in any case. Example: restrictions A=true, B=TRUE and
     * C=false give A and B, provided both names map to editions.
     */
    public List<EdgeEdition> getEdgeEditions() {
        if (!PlatformEdition.isEdge()) {
            return Collections.emptyList();
        }

        LicenseManagerImpl licMgr = getLicenseManager();

        if (licMgr == null) {
            return Collections.emptyList();
        }

        // Prior to activation, there are no restrictions
        if (!licMgr.isActivated()) {
            return EdgeEdition.getAllEditions();
        }

        List<LicenseRestriction> restrictions =
            licMgr.getPlatformLicense()
                .map(LicenseDetails::getLicenseDetails)
                .orElse(Collections.emptyList());

        List<EdgeEdition> edgeEditions = new LinkedList<>();
        for (LicenseRestriction restriction : restrictions) {
            if ("true".equalsIgnoreCase(restriction.getRestrictionValue())) {
                try {
                    // Restriction names that are not editions throw IllegalArgumentException and
                    // are skipped without logging.
                    EdgeEdition edition = EdgeEdition.from(restriction.getRestrictionName());
                    log.tracef("Adding edge edition: %s", edition);
                    edgeEditions.add(edition);
                } catch (IllegalArgumentException ignore) {
                }
            }
        }

        return edgeEditions;
    }

    public String getLibDirPath() {
        return systemManager.getLibDir().getPath();
    }

    @Nullable
    @Override
    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    public File getOptionalLibDir() {
        return new File(systemManager.getLibDir(), "opt");
    }

    /**
     * Provides status tags for performance metrics.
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
            // Runs on the shared engine; while there is no monitor, the whole refresh does
            // nothing.
            PerformanceMonitor perfMonitor = getPerformanceMonitor();
            if (perfMonitor != null) {
                final long curMem = perfMonitor.getCurrentMemoryUsage();
                final long maxMem = perfMonitor.getMaxMemory();
                // Fraction of max memory in use. Example: 512 MB used of 2048 MB gives 0.25.
                final double memUtil = (double) curMem / (double) maxMem;
                val(CPU, perfMonitor.getCpuUsage());
                val(MEM_USE, curMem);
                val(MEM_MAX, maxMem);
                val(MEM_UTIL, memUtil);

                File dataDir = systemManager.getDataDir();
                final long usuableDisk = dataDir.getUsableSpace();
                final long totalDisk = dataDir.getTotalSpace();
                // Integer division drops the remainder: 1,572,864,000 usable bytes become 1500 MB.
                val(DISK_AVAILABLE, usuableDisk / 1024 / 1024); // Convert to MB

                // File.getTotalSpace returns 0 when the size is unknown, so utilization is only
                // updated for a positive total. Example: 20 GB usable of 100 GB gives 0.8.
                if (totalDisk > 0) {
                    val(DISK_UTIL, 1.0 - ((double) usuableDisk / (double) totalDisk));
                }
            }
        }

        @Override
        public void start(GatewaySystemTags tagManager) {
            super.start(tagManager);
            // Registers refresh under the Gateway and Performance Monitor names with the arguments
            // 5, seconds and 5; shutdown unregisters the same pair, so both names must stay in
            // step.
            executor.registerWithInitialDelay("Gateway", "Performance Monitor", this::refresh, 5, TimeUnit.SECONDS, 5);
        }

        @Override
        public void shutdown() {
            super.shutdown();
            executor.unRegister("Gateway", "Performance Monitor", false);
        }
    }

    public NativeLibraryManager getNativeLibraryManager() {
        return moduleExportsClassLoader;
    }

    /**
     * Returns an empty Properties when the file is missing or unreadable, so callers never get
     * null; reading through a UTF-8 reader avoids the ISO-8859-1 that Properties.load uses for a
     * raw InputStream.
     */
    public Properties getInitFileProperties() {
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
     * Keeps a .bak copy, overwriting any older one, then deletes the original; on failure the
     * error is logged and the original may remain for the next start.
     */
    private void hideInitFile() {
        // Keep a .bak copy of init.properties and remove the original.
        String dataDirPath = systemManager.getDataDir().getPath();
        File nameFile = new File(dataDirPath + File.separator + INITIAL_PROPS_FILE);
        File nameFileBak = new File(dataDirPath + File.separator + INITIAL_PROPS_FILE + ".bak");
        if (nameFile.exists()) {
            try {
                FileUtils.copyFile(nameFile, nameFileBak); // If we need it again.
                FileUtils.forceDelete(nameFile);
            } catch (IOException e) {
                getLogger().error("Could not delete data/" + INITIAL_PROPS_FILE + ". You should delete this file manually. Exception was: " + e.getMessage());
            }
        }
    }

    /**
     * Finds a free child path for a resource type, comparing names case-insensitively: the name
     * itself first, then name_0 to name_254. Example: with Admin and admin_0 taken, ADMIN returns
     * ADMIN_1. When all 256 candidates are taken it throws.
     */
    private ResourcePath getUniquePath(ResourceType resourceType, String name) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        configurationManager.getResources(resourceType)
            .stream()
            .map(Resource::getResourceName)
            .forEach(names::add);

        if (!names.contains(name)) {
            return resourceType.childPath(name);
        }

        for (int i = 0; i < 255; i++) {
            String candidate = String.format("%s_%d", name, i);
            if (!names.contains(candidate)) {
                return resourceType.childPath(candidate);
            }
        }

        throw new IllegalStateException("Unable to create resource with unique name");
    }

    /**
     * Builds a create operation for an internal-type identity provider over the given user source,
     * with the default attribute mapper and empty grants and security level rules. It goes to the
     * core collection under a unique name, with a random uuid attribute and the description as
     * documentation.
     */
    private ChangeOperation.CreateResourceOperation createInternalIdentityProvider(String name,
                                                                                   String description,
                                                                                   String userSource) {

        IdentityProviderConfig profile =
            IdentityProviderConfig.builder()
                .setType("internal")
                .setUserAttributeMapper(InternalIdentityProviderType.DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG)
                .setUserGrants(new UserGrantsConfig())
                .setSecurityLevelRules(new SecurityLevelRulesConfig())
                .build();

        InternalIdentityProviderConfig settings =
            InternalIdentityProviderConfig.builder()
                .setUserSource(userSource)
                .build();

        var config = new ExtensionPointConfig<>(profile, settings);

        ResourceBuilder resourceBuilder =
            Resource.newBuilder()
                .setResourceCollectionName("core")
                .setResourcePath(getUniquePath(IdentityProviderConfig.RESOURCE_TYPE, name))
                .putAttribute("uuid", UUID.randomUUID().toString())
                .setDocumentation(description);

        identityProviderManager.getIdentityProviderMeta().getCodec()
            .encode(config, resourceBuilder);

        Resource resource = resourceBuilder.build();
        return ChangeOperation.newCreateOp(LastModification.update(resource, SYSTEM_INIT_ACTOR));
    }

    private ChangeOperation.CreateResourceOperation createSystemIdentityProvider(String nameKey,
                                                                                 String descriptionKey,
                                                                                 String userSource) {

        String name = BundleUtil.i18n(nameKey);
        // The description key is formatted with the user source name as its argument.
        String description = BundleUtil.i18n(descriptionKey, userSource);

        return createInternalIdentityProvider(name, description, userSource);
    }

    /**
     * Builds a create operation for a new internal user source holding exactly one role,
     * Administrator, and one user assigned to it on the Always schedule. Role and user get random
     * UUIDs and share one timestamp, and both are stored as users.json inside the resource beside
     * the encoded profile config; preHashed tells the builder whether password is already a hash.
     */
    private ChangeOperation.CreateResourceOperation createFirstUser(String userSourceProfileName,
                                                                    String userSourceProfileDescription,
                                                                    String username,
                                                                    String password,
                                                                    boolean preHashed) {

        ExtensionPointConfig<UserSourceProfileConfig, ?> extensionPointProfileConfig =
            new ExtensionPointConfig<>(
                new UserSourceProfileConfig("INTERNAL", null, null, null, null, null, null, null),
                new InternalAuthPropertiesResource(null, null, null, null, null, null, null));

        String defaultRoleName = "Administrator";
        @SuppressWarnings("deprecation")
        Date now = new Date();

        InternalRoleResource defaultRole =
            new InternalRoleResource(
                UUID.randomUUID().toString(),
                defaultRoleName,
                null,
                now,
                now);

        InternalUserResource userResource =
            new InternalUserResource.InternalUserBuilder()
                .setUuid(UUID.randomUUID().toString())
                .setUsername(username)
                .setSchedule("Always")
                .setPassword(password, preHashed, -1, null)
                .setRoles(List.of(defaultRole.uuid()))
                .setCreatedDate(now)
                .setLastModifiedDate(now)
                .build();

        UsersJsonResource newUsersJsonResource =
            new UsersJsonResource(
                Collections.singletonList(userResource),
                Collections.singletonList(defaultRole));

        // Serialized with InternalUserStore's GSON instance, the same one that store class exposes
        // for its users data.
        String newUsersJson = InternalUserStore.GSON.toJson(newUsersJsonResource);

        ResourceTypeMeta<ExtensionPointConfig<UserSourceProfileConfig, ?>> resourceTypeMeta =
            userSourceManager.getResourceTypeMeta();

        ResourceBuilder resourceBuilder =
            Resource.newBuilder()
                .setResourceCollectionName(
                    resourceTypeMeta.getPreferredCollection())
                .setResourcePath(
                    getUniquePath(resourceTypeMeta.getResourceType(), userSourceProfileName))
                .putAttribute("uuid", UUID.randomUUID().toString())
                .setDocumentation(userSourceProfileDescription)
                .putData("users.json", newUsersJson.getBytes(StandardCharsets.UTF_8));

        resourceTypeMeta.getCodec()
            .encode(extensionPointProfileConfig, resourceBuilder);

        Resource resource = resourceBuilder.build();

        return ChangeOperation.newCreateOp(LastModification.update(resource, SYSTEM_INIT_ACTOR));
    }

    /**
     * Uses the fixed username and password here unless the bundle defines the DefaultUsername and
     * DefaultPassword keys; the password is passed as not pre-hashed.
     */
    private ChangeOperation.CreateResourceOperation createDefaultUserSource(String userSourceProfileName,
                                                                            String userSourceProfileDescription) {

        String username = "admin";
        String password = "password";

        if (BundleUtil.get().isKeyPresent("AuthenticationManager.DefaultUsername")) {
            username = BundleUtil.get().getString("AuthenticationManager.DefaultUsername");
        }

        if (BundleUtil.get().isKeyPresent("AuthenticationManager.DefaultPassword")) {
            password = BundleUtil.get().getString("AuthenticationManager.DefaultPassword");
        }

        return createFirstUser(userSourceProfileName, userSourceProfileDescription, username, password, false);
    }

    /**
     * Chooses the first user. When commissioning properties mark the gateway as commissioned, the
     * stored username and password are used as pre-hashed, then removed and the properties saved
     * as COMMISSIONED. Missing credentials reset the state to NEEDS_COMMISSIONING, save it and
     * throw, which aborts startup. Without commissioning, the default user source is used.
     */
    private ChangeOperation.CreateResourceOperation commissionDefaultUserSource(String userSourceProfileName,
        String userSourceProfileDescription) {
        ChangeOperation.CreateResourceOperation createResourceOperation;
        Properties commissioningProperties = CommissioningContext.get().getCommissioningProperties();
        if (commissioningProperties.getProperty("isCommissioned") != null) {
            // Commissioning has been performed, create first commissioned user
            var username = Objects.toString(commissioningProperties.get("authSetup.username"), null);
            var password = Objects.toString(commissioningProperties.get("authSetup.password"), null);

            if (username == null || password == null) {
                commissioningProperties.setProperty("isCommissioned",
                    CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString());
                CommissioningContext.get().writeCommissioningProps();
                throw new IllegalStateException("Commissioning Failure, Restart the gateway to Recommission.");
            }
            createResourceOperation = createFirstUser(userSourceProfileName,
                userSourceProfileDescription, username, password, true);

            commissioningProperties.setProperty("isCommissioned",
                CommissioningContext.CommissioningState.COMMISSIONED.toString());
            commissioningProperties.remove("authSetup.username");
            commissioningProperties.remove("authSetup.password");

            CommissioningContext.get().writeCommissioningProps();
        } else {
            createResourceOperation = createDefaultUserSource(userSourceProfileName, userSourceProfileDescription);
        }
        return createResourceOperation;
    }

    /**
     * Runs only when no security properties resource exists. It creates the first user source, an
     * identity provider over it, default security properties pointing at both and, if missing, the
     * default security levels, all in a single push call.
     */
    private void initSecurityProperties() throws PushException {
        Optional<Resource> optSecurityPropertiesResource =
            configurationManager.getSingletonResource(SecurityPropertiesResource.RESOURCE_TYPE);

        if (optSecurityPropertiesResource.isPresent()) {
            return;
        }

        // Resource names are read back from the built operations because getUniquePath may have
        // added a suffix.
        ChangeOperation.CreateResourceOperation createSystemUserSourceOp =
            commissionDefaultUserSource(
                BundleUtil.i18n("AuthProfile.auto.generated.name"),
                BundleUtil.i18n("AuthProfile.auto.generated.desc"));

        String systemAuthProfile = createSystemUserSourceOp.getResource().getResourceName();

        ChangeOperation.CreateResourceOperation createSystemIdpOp =
            createSystemIdentityProvider(
                "idp.auto.generated.name",
                "idp.auto.generated.desc",
                systemAuthProfile);

        String systemIdentityProvider = createSystemIdpOp.getResource().getResourceName();

        // Starts from the defaults of SECURITY_PROPS and overrides only the auth profile and
        // identity provider.
        SecurityPropertiesResource securityPropertiesResource =
            AbstractPropertyMapResource.buildDefaultResource(SecurityPropertiesResource.SECURITY_PROPS,
                    SecurityPropertiesResource::new)
                .copy(GatewaySystemProperties.SystemAuthProfile, systemAuthProfile)
                .copy(GatewaySystemProperties.SystemIdentityProvider, systemIdentityProvider);

        var resourceBuilder =
            Resource.newBuilder()
                .setResourceCollectionName(SecurityPropertiesResource.META.getPreferredCollection())
                .setResourcePath(SecurityPropertiesResource.RESOURCE_TYPE.rootPath());

        SecurityPropertiesResource.META.getCodec().encode(securityPropertiesResource, resourceBuilder);

        Resource newResource = LastModification.update(resourceBuilder.build(), SYSTEM_INIT_ACTOR);

        ChangeOperation.CreateResourceOperation createSecurityPropertiesOp = ChangeOperation.newCreateOp(newResource);

        Optional<ChangeOperation.CreateResourceOperation> optCreateSecurityLevelsOp = ensureSecurityLevelsResourceExists();

        List<ChangeOperation> changeOps;
        if (optCreateSecurityLevelsOp.isPresent()) {
            ChangeOperation.CreateResourceOperation createSecurityLevelsOp = optCreateSecurityLevelsOp.get();
            changeOps = List.of(
                createSystemUserSourceOp, createSystemIdpOp, createSecurityPropertiesOp, createSecurityLevelsOp);
        } else {
            changeOps = List.of(createSystemUserSourceOp, createSystemIdpOp, createSecurityPropertiesOp);
        }

        configurationManager.push(changeOps);
    }

    @Override
    public MessageDispatchManager getMessageDispatchManager() {
        return messageDispatchManager;
    }

    /**
     * Builds a new logger on each call, tagged with the system event id and named after the class.
     */
    protected LoggerEx getLogger() {
        return LoggerEx.newBuilder().eventSystem(SYSTEM_EVENT_ID).build(IgnitionGateway.class.getSimpleName());
    }

    /**
     * Reads the WRAPPER_PID environment variable; returns -1 when it is absent or not a number,
     * with a warning in the latter case.
     */
    public long getProcessId() {
        long processId = -1;
        String pidStr = System.getenv("WRAPPER_PID");
        if (pidStr != null) {
            try {
                processId = Long.parseLong(pidStr);
            } catch (NumberFormatException e) {
                getLogger().warn("Could not process system process id", e);
            }
        }
        return processId;
    }

    public OIDCProviderManager getOidcProviderManager() {
        return this.oidcProviderManager;
    }

    public OAuth2ClientManager getOAuth2ClientManager() {
        return this.oauth2ClientManager;
    }

    public OAuth2ClientSessionCollectionManager getOAuth2ClientSessionCollectionManager() {
        return this.oauth2ClientSessionCollectionManager;
    }

    @Override
    public SecretProviderManagerImpl getSecretProviderManager() {
        return this.secretProviderManager;
    }

    @Override
    public RestartTasksManager getRestartTasksManager() {
        return this.restartTasksManager;
    }

    /**
     * Used when restoring a backup with the disabled option. Pushes a disabled manifest for every project.
     */
    private void disableProjects() {
        // Pushes one manifest change per project with enabled set to false, passing the original
        // manifest's hashCode alongside; a push failure becomes an unchecked exception that aborts
        // startupInternal.
        List<ChangeOperation> changeOps = projectManager.getManifests().entrySet().stream()
            .map(entry -> {
                String projectName = entry.getKey();
                ResourceCollectionManifest manifest = entry.getValue();
                ResourceCollectionManifest disabledManifest = manifest.copy(b -> b.setEnabled(false));
                return ChangeOperation.newManifestChangeOp(projectName, disabledManifest, manifest.hashCode());
            }).collect(Collectors.toList());

        try {
            projectManager.push(changeOps);
        } catch (PushException e) {
            throw new RuntimeException("Error disabling projects", e);
        }
    }

    /**
     * Delegates to the configuration manager with the restored backup type.
     */
    private void disableConfigResources(BackupRestoreDelegate.BackupType scope) throws IOException {
        configurationManager.disableAllResources(scope);
    }

    /**
     * Registers every gateway RPC interface on a builder over ProtoRpcSerializer.DEFAULT_INSTANCE;
     * some are added with their own serializer and the rest without one. The secrets RPC is the
     * same instance held in secretsRpc.
     */
    private GatewayRpcImplementation createRpcImplementation(IgnitionGateway context) {
        return GatewayRpcImplementation.newBuilder(ProtoRpcSerializer.DEFAULT_INSTANCE)
            .addInterface(new AlarmingRpcImpl(context),                 AlarmingRpc.SERIALIZER)
            .addInterface(new AuditRpcFunctionsImpl())
            .addInterface(new AutocompleteRpcImpl(),                    AutocompleteRpc.SERIALIZER)
            .addInterface(new DatasourceRpcImpl(context),               DatasourceRpc.SERIALIZER)
            .addInterface(new DesignerConcurrencyRpcImpl(context))
            .addInterface(new GatewayInfoRpcImpl(context))
            .addInterface(new GatewayNetworkFunctionsRpcImpl(context))
            .addInterface(new GatewayTagProviderRpc(context, new TagExport()),  TagProviderRpcSerializer.INSTANCE)
            .addInterface(new HolidayRpcImpl(context),                  HolidayRpc.SERIALIZER)
            .addInterface(new IALabsDatasourceRpcImpl(),                OpcSystemRpc.SERIALIZER)
            .addInterface(new IALabsOpcRpcImpl(),                       OpcSystemRpc.SERIALIZER)
            .addInterface(new IALabsTagRpcImpl(),                       OpcSystemRpc.SERIALIZER)
            .addInterface(new ImageRpcImpl(context))
            .addInterface(new LocalizationRpcImpl(context.getLocalizationManager()),  LocalizationRpc.SERIALIZER)
            .addInterface(new NamedQueryRpcImpl(context),               NamedQueryRpc.SERIALIZER)
            .addInterface(new OpcSystemRpcImpl(context),                OpcSystemRpc.SERIALIZER)
            .addInterface(new ProjectsRpcImpl(context),                 ProjectsRpc.SERIALIZER)
            .addInterface(new PushNotificationRpcImpl(),            PushNotificationRpc.SERIALIZER)
            .addInterface(new QueryRpcImpl(context))
            .addInterface(new ScheduleRpcImpl(context),                 ScheduleRpc.SERIALIZER)
            .addInterface(new ScriptMessagingRpcImpl(context), ScriptMessagingRpc.SERIALIZER)
            .addInterface(new SecurityFunctionsImpl())
            .addInterface(new SwingRpcImpl(context))
            .addInterface(new TagHistoryBridgeRpcImpl(context),         TagHistoryBridgeRpc.SERIALIZER)
            .addInterface(new TagSearchRpcImpl(context),                TagSearchRpc.SERIALIZER)
            .addInterface(new UsersRpcImpl(context),                    UsersRpc.SERIALIZER)
            .addInterface(this.secretsRpc)
            .build();
    }

    public SecretsRpcImpl getSecretsRpc() {
        return secretsRpc;
    }
}
