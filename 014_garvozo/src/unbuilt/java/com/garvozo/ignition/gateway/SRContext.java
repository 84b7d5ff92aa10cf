/*
 * Serves as the gateway's web application and its central service context, the object every
 * subsystem reaches through the getters. The container calls init, which resolves directories from
 * servlet init parameters, builds class loaders, mounts Wicket pages, reads ports and context
 * properties, and hands the rest of startup to a task on the shared execution engine. That task
 * checks for a pending restore or state-transfer backup and passes a ContextStartup to the
 * redundancy manager. startupInternal builds every subsystem manager, sets each up, and then
 * starts it in a fixed order before the state becomes RUNNING. shutdown, reached from onDestroy or
 * restart, runs hooks, stops the managers and executors, and runs at most once.
 */
package com.garvozo.ignition.gateway;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.expressions.BasicFunctionFactory;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.ExpressionFunctionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.common.licensing.hash.SystemHash;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.script.ExternalScriptsChangedEvent;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.message.MessageDispatchManager;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.common.util.ZipMapFile;
import com.garvozo.ignition.common.util.logging.BinaryAppender;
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
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditManagerImpl;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.bootstrap.BootstrapFileUtils;
import com.garvozo.ignition.gateway.bootstrap.MapServlet;
import com.garvozo.ignition.gateway.bootstrap.NonLockingURLClassLoader;
import com.garvozo.ignition.gateway.bootstrap.SRClassLoader;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManager;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManagerImpl;
import com.garvozo.ignition.gateway.clientcomm.scriptmsg.MessageDispatchManagerImpl;
import com.garvozo.ignition.gateway.datasource.DatasourceManagerImpl;
import com.garvozo.ignition.gateway.expressions.GatewayFunctionFactory;
import com.garvozo.ignition.gateway.fallback.FallbackSocketController;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.history.HistoryManagerImpl;
import com.garvozo.ignition.gateway.i18n.LocalizationManagerImpl;
import com.garvozo.ignition.gateway.i18n.translation.TranslationManagerImpl;
import com.garvozo.ignition.gateway.images.ImageManagerImpl;
import com.garvozo.ignition.gateway.launch.DesignerLaunchHandler;
import com.garvozo.ignition.gateway.launch.LaunchManagerImpl;
import com.garvozo.ignition.gateway.launch.NativeLaunchManager;
import com.garvozo.ignition.gateway.launch.NativeLaunchManagerImpl;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.LocalDBManagerImpl;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IHomepagePanelDescriptor;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.model.NativeLibraryManager;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.modules.JarFile;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.NativeLibraryManagerImpl;
import com.garvozo.ignition.gateway.multicast.MulticastScheduler;
import com.garvozo.ignition.gateway.opc.OPCManagerImpl;
import com.garvozo.ignition.gateway.project.ProjectManagerImpl;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManagerImpl;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.script.GatewayOPCUtilities;
import com.garvozo.ignition.gateway.script.GatewaySecurityUtilities;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.script.GatewayUserUtilities;
import com.garvozo.ignition.gateway.script.ScriptHintsManager;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOPCFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsTagFunctions;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManagerImpl;
import com.garvozo.ignition.gateway.services.PlatformModuleService;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManagerImpl;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.GatewayInfoServlet;
import com.garvozo.ignition.gateway.servlets.GatewaySessionManagerImpl;
import com.garvozo.ignition.gateway.servlets.ImageServlet;
import com.garvozo.ignition.gateway.servlets.JarDownloadServlet;
import com.garvozo.ignition.gateway.servlets.LaunchFullscreenJNLP;
import com.garvozo.ignition.gateway.servlets.LaunchJarInfoServlet;
import com.garvozo.ignition.gateway.servlets.LaunchJarServlet;
import com.garvozo.ignition.gateway.servlets.LaunchManifestServlet;
import com.garvozo.ignition.gateway.servlets.LaunchWindowedJNLP;
import com.garvozo.ignition.gateway.servlets.NativeLauncherServlet;
import com.garvozo.ignition.gateway.servlets.ProjectDownloadServlet;
import com.garvozo.ignition.gateway.servlets.ProjectListServlet;
import com.garvozo.ignition.gateway.servlets.ScriptModuleDownloadServlet;
import com.garvozo.ignition.gateway.servlets.TranslationsDownloadServlet;
import com.garvozo.ignition.gateway.sqltags.SQLTagsManagerImpl;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.IgnitionSocketImplFactory;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.garvozo.ignition.gateway.web.ConfigMenuModelImpl;
import com.garvozo.ignition.gateway.web.SRSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.ConfigMenuModel;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.SystemMap;
import com.garvozo.ignition.gateway.web.pages.AppletPage;
import com.garvozo.ignition.gateway.web.pages.Config;
import com.garvozo.ignition.gateway.web.pages.ContextNotRunningPage;
import com.garvozo.ignition.gateway.web.pages.DatabaseHomepagePanel;
import com.garvozo.ignition.gateway.web.pages.FlowstyleMain;
import com.garvozo.ignition.gateway.web.pages.JavaDetectionPanel;
import com.garvozo.ignition.gateway.web.pages.NativeLauncherHomepagePanel;
import com.garvozo.ignition.gateway.web.pages.SignIn;
import com.garvozo.ignition.gateway.web.pages.Status;
import com.garvozo.ignition.gateway.web.pages.config.activation.PurchaseOrActivatePage;
import com.garvozo.ignition.gateway.web.pages.config.activation.ws.ActivationProxy;
import com.garvozo.ignition.gateway.web.pages.config.systemconsole.ClusterConsoleProtocolHandler;
import com.garvozo.ignition.gateway.web.pages.license.LicensePage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ConverterLocator;
import org.apache.wicket.IConverterLocator;
import org.apache.wicket.Session;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.application.IClassResolver;
import org.apache.wicket.core.util.resource.UrlResourceStream;
import org.apache.wicket.core.util.resource.locator.IResourceStreamLocator;
import org.apache.wicket.core.util.resource.locator.ResourceStreamLocator;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.https.HttpsConfig;
import org.apache.wicket.protocol.https.HttpsMapper;
import org.apache.wicket.protocol.https.Scheme;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.IRequestMapper;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.resource.loader.IStringResourceLoader;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.convert.converter.AbstractConverter;
import org.apache.wicket.util.convert.converter.DateConverter;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.time.Duration;

import fenmevik.dataset.SQuery;

public class SRContext extends WebApplication implements GatewayContext {

    /**
     * Endpoint handed to ActivationProxy by the periodic latest-build poll in startupInternal and
     * by sendUnactivation; no other code here contacts the licensing service.
     */
    private static final String IA_ACTIVATION_WEBSERVICE_URL = "http://activation.example/services/Activation";

    /**
     * Marker backups that asyncInit looks for in the home directory. If more than one is present,
     * the state-transfer file wins, then the disabled restore, then the plain restore. All three
     * are deleted after the startup attempt, whichever one was used.
     */
    public static final String RESTORE_FILENAME = "__restore.gwbk";
    public static final String RESTORE_DISABLED_FILENAME = "__restore_disabled.gwbk";
    public static final String STATE_XFER_FILENAME = "__state_restore.gwbk";

    /**
     * Reported by getFrameworkVersion; it is a compile-time constant, not read from any file.
     */
    public static final int FRAMEWORK_VERSION = 6;

    /**
     * The one instance.
     */
    private static SRContext instance;

    /**
     * Taken from the thread context class loader after super.init. It must be set before
     * reloadJDBCClassLoader and NativeLibraryManagerImpl run, because both use it as the parent
     * loader. The cast in init requires the container to install an SRClassLoader.
     */
    private SRClassLoader classloader;

    /**
     * Loader for the libraries exported by modules.
     */
    private NativeLibraryManagerImpl moduleExportsClassLoader;

    /**
     * Rebuilt by reloadJDBCClassLoader. createDataSource and deregisterJDBCDrivers load classes
     * from it by name through reflection, so DBCP and the driver helper resolve against the user's
     * driver jars.
     */
    private NonLockingURLClassLoader jdbcClassloader;

    private NonLockingURLClassLoader languageClassloader;

    private final Logger log = getLogger();

    /**
     * The global event bus used by various managers and subsystems to communicate asynchronously.
     */
    private EventBus eventBus = new AsyncEventBus("gateway",
            Executors.newCachedThreadPool(new NamedThreadFactory("gateway-eventbus")));

    /**
     * Created as the first step of startupInternal, so getConfigMenuModel returns null while the
     * context is still starting.
     */
    private ConfigMenuModel configMenuModel;

    /**
     * Built lazily by getExpressionFunctionFactory. configureFunctionFactory replaces it on every
     * module add, remove, start or stop.
     */
    private FunctionFactory expressionFactory;

    /**
     * The current {@link ContextState}.
     */
    private ContextState state = ContextState.STOPPED;

    /**
     * A message specific to the state that this object is in.
     */
    private String stateMessage = "Not Started";

    /**
     * If this object is in the {@link ContextState#FAULTED} state, this is additional
     * information about why this has occurred.
     */
    private Throwable faultReason = null;

    /**
     * The resource bundle.
     */
    private BundleUtil baseBundle;

    /**
     * Shared engine created in init, where it runs asyncInit and later the periodic gateway tasks.
     * shutdown stops it and sets it to null, so getExecutionManager returns null afterwards.
     */
    private BasicExecutionEngine executor;
    /**
     * Named engines handed out by createExecutionManager. The map is synchronized, and the
     * compound check-then-put in createExecutionManager also locks on it. Each PrivateEngine
     * removes its own entry when it is shut down.
     */
    private Map<String, BasicExecutionEngine> privateExecutors;

    /**
     * The redundancy manager is created in asyncInit; the other managers below are created in
     * startupInternal. Until then they are null, and shutdownInternal sets several of them back to
     * null. Their getters can therefore return null outside the RUNNING state.
     */
    private RedundancyManagerImpl redundancyManager;
    private ModuleManagerImpl moduleManager;
    private LocalDBManagerImpl dbManager;
    private DatasourceManagerImpl datasourceManager;
    private UserSourceManagerImpl userSourceManager;
    private AuditManagerImpl auditManager;
    private AlarmManagerImpl alarmManager;
    private AlertStorageManagerImpl alertStorageManager;
    private AlertNotificationManagerImpl alertNotificationManager;
    private OPCManagerImpl opcManager;
    private SQLTagsManagerImpl sqltManager;
    private ProjectManagerImpl projectManager;
    private ImageManagerImpl imageManager;
    private HistoryManagerImpl historyManager;
    private GatewaySessionManagerImpl gatewaySessionManager;
    private LaunchManagerImpl launchManager;
    private ModuleServicesManagerImpl moduleServicesManager;
    private ScheduledBackupManager scheduledBackupManager;
    private MulticastScheduler multicastScheduler;
    private GatewayProgressManagerImpl progressManager;
    private ScriptHintsManager scriptHintsManager;
    private ClusterConsoleProtocolHandler clusterConsoleHandler;
    private NativeLaunchManager nativeLaunchManager;
    private ScheduleManagerImpl scheduleManager;
    private FallbackSocketController fallbackSocketController;
    private MessageDispatchManagerImpl messageDispatchManager;

    /**
     * Created with the object, unlike the other managers, so getLocalizationManager is usable
     * before startup. It is set up in startupInternal.
     */
    private final LocalizationManagerImpl localizationManager = new LocalizationManagerImpl();
    private TranslationManagerImpl translationManagerImpl;

    // This is a local cache of the system properties record. Invalidate it if you set it.
    private SystemPropertiesRecord _sysProps;
    /**
     * Guards _sysProps. getSystemProperties fills the cache lazily, and the record listener
     * registered in init clears it whenever a SystemPropertiesRecord is added, updated or deleted.
     */
    private final Object _sysPropsLock = new Object();

    /**
     * The path to the SR home.
     */
    private String homePath;

    /**
     * The SR home directory.
     */
    private File home;

    /**
     * The SR lib directory.
     */
    private File libDir;

    /**
     * The raw userlib.dir init parameter. getThirdPartyScriptModulesPath builds the pylib path
     * from this string, while getThirdPartyScriptModulesDir builds it from the userlibDir File.
     */
    private String userlibDirPath;
    /**
     * The SR user lib directory.
     */
    private File userlibDir;

    /**
     * The SR logs directory.
     */
    private File logsDir;

    /**
     * The SR etc dir
     */
    private File etcDir;

    /**
     * The SR tmp directory.
     */
    private File tmpDir;

    /**
     * A fresh random UUID on each init. It is written to .context.tmp in the home directory and
     * returned by getInstanceToken.
     */
    private UUID sessionToken;

    /**
     * Defaults that stay in effect when gateway.xml lacks the port keys or cannot be read. Both
     * ports feed the HttpsConfig used by SSLRequestMapper.
     */
    private int httpPort = 80;
    private int httpsPort = 443;

    /**
     * Empty unless install-info.txt is loaded. In that case it is the arch property with "-bit"
     * appended, so a value of 64 becomes "64-bit". getSystemMap stamps it into the system map.
     */
    private String arch = "";
    /**
     * Kept as the default unless install-info.txt supplies conf.file; returned by
     * getWrapperConfFileName.
     */
    private String wrapperConfName = "ignition.conf";

    /**
     * The HTTPS configuration.
     */
    private HttpsConfig sslConfig;

    /**
     * Loaded from gateway.xml by initContextProperties and brought up to version 3 by
     * upgradeProps. It backs getContextProperty and setContextProperty.
     */
    private Properties contextProperties;

    /**
     * The pack200 system jars, keyed by name.
     */
    private Map<String, JarFile> systemJars;

    /**
     * The system jars that are not pack200 compressed, keyed by name.
     */
    private Map<String, JarFile> unpackedSystemJars;

    /**
     * The hash of the zipped up contents of the user thirdparty scriptmodule library.
     */
    private String thirdPartyScriptModulesHash;

    /**
     * Recorded in init just before the state moves to STARTING; returned by getContextStartTime.
     */
    private long contextStartTime;

    /**
     * Filters used to scan jar folders. Matching is on the lower-cased name, so "Core.JAR" passes
     * the normal filter. A name like "x.jar.pack.gz" does not end in ".jar", so the two filters
     * never both accept the same file.
     */
    private static final FilenameFilter JARFILE_FILTER_PACK200;
    private static final FilenameFilter JARFILE_FILTER_NORMAL;
    private static final String SYSTEM_MAP_HANDLER_PROTOCOL = "scadarail.get-system-map";

    static {
        // Runs once when the class is loaded, before any instance exists.
        ApplicationScope.init(1);
        // Used by initJarFolder, which turns every accepted file into a JarFile.
        JARFILE_FILTER_PACK200 = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".jar.pack.gz");
            }
        };
        // Used by initGatewayLanguageJars for plain language-pack jars.
        JARFILE_FILTER_NORMAL = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".jar");
            }
        };
    }

    /**
     * Returns the instance set near the middle of init and cleared at the end of shutdown. It is
     * null before init and after shutdown, and it can return a context that is still STARTING.
     */
    public static SRContext get() {
        return instance;
    }

    /**
     * Wicket home page for the application, also mounted at "home" in mountPages.
     */
    public Class<? extends WebPage> getHomePage() {
        return FlowstyleMain.class;
    }

    public Class<? extends WebPage> getStatusPage() {
        return Status.class;
    }

    @Override
    public Class<? extends WebPage> getConfigurePage() {
        return Config.class;
    }

    public Class<? extends WebPage> getAppletPage() {
        return AppletPage.class;
    }

    public int getFrameworkVersion() {
        return FRAMEWORK_VERSION;
    }

    /**
     * Seeded with the local platform version at the end of init. The LatestVersionPoll task
     * replaces it with a successfully parsed remote version.
     */
    public Version getLatestPlatformVersion() {
        return latestPlatformVersion;
    }

    @Override
    protected void init() {
        try {
            // Installs a socket factory for the whole JVM. The JDK allows this only once per JVM
            // and throws a SocketException, an IOException, on a second call. A repeated init in
            // the same JVM therefore logs an error and carries on.
            Socket.setSocketImplFactory(new IgnitionSocketImplFactory());
        } catch (IOException e) {
            getLogger().error("Unable to set SocketImplFactory: " + e.getMessage(), e);
        }

        // Retrieve the location of the server home folder from the servlet's context configuration, which should be
        // specified in the servlet context of the web.xml file.
        homePath = getServletContext().getInitParameter("data.dir");
        // Later code concatenates file names directly onto homePath, for example homePath +
        // "gateway.xml". A value like "/data" becomes "/data/", so those files resolve inside the
        // directory.
        if (!homePath.endsWith(File.separator))
            homePath += File.separator;

        userlibDirPath = getServletContext().getInitParameter("userlib.dir");

        String libDirPath = getServletContext().getInitParameter("lib.dir");
        String logsDirPath = getServletContext().getInitParameter("logs.dir");
        String etcDirPath = getServletContext().getInitParameter("etc.dir");
        String tmpDirPath = getServletContext().getInitParameter("temp.dir");

        home = new File(homePath);
        // These checks run only when Java assertions are enabled. Otherwise a missing home, lib or
        // userlib directory is not reported here.
        assert (home.exists() && home.isDirectory());

        libDir = new File(libDirPath);
        assert (libDir.exists() && libDir.isDirectory());

        userlibDir = new File(userlibDirPath);
        assert (userlibDir.exists() && userlibDir.isDirectory());

        etcDir = new File(etcDirPath);
        // A missing etc directory is stored as null, so callers of getEtcDir must handle null.
        if (!etcDir.exists()) {
            etcDir = null;
        }

        logsDir = new File(logsDirPath);
        // The logs directory is created if it is missing, because the binary appender below writes
        // into it.
        if (!logsDir.exists()) {
            boolean success = logsDir.mkdirs();
            assert (success);
        }

        // The temp directory is neither checked nor created here. createTempFile and the
        // module-exports loader rely on it.
        tmpDir = new File(tmpDirPath);

        // Resolved against the process working directory, not against the lib.dir init parameter.
        File installPropsFile = new File("lib" + File.separator + "install-info.txt");

        Properties installProperties = null;
        if (installPropsFile.exists()) {
            installProperties = new Properties();
            try {
                installProperties.load(new FileInputStream(installPropsFile));
            } catch (FileNotFoundException e) {
                log.warn("FileNotFoundException! " + installPropsFile.getPath() +
                    " could not be found. Properties will not be loaded from this file.");
            } catch (IOException e) {
                log.warn("IOException! " + installPropsFile.getPath() +
                    " could not be found. Properties will not be loaded from this file.");
            }
        }

        // Reached only when the install file existed. A load failure above still leaves an empty
        // Properties object, and then both lookups here see no keys.
        if (installProperties != null) {
            // Get cpu bitness
            arch = installProperties.getProperty("arch");
            arch += "-bit";

            // Get the wrapper configuration file name
            String confFileName = installProperties.getProperty("conf.file");
            if (confFileName != null)
                wrapperConfName = confFileName;
        }

        // Add the binary log file appender
        File logFile = new File(logsDirPath + File.separator + "logs.bin");
        // Creates the parent directory of logs.bin if the file itself is missing; the appender
        // below opens the file.
        if (!logFile.exists()) {
            logFile.getParentFile().mkdirs();
        }

        // The field is assigned inside the call. shutdown later removes this appender from the
        // root logger and closes it.
        Logger.getRootLogger().addAppender(binaryAppender = new BinaryAppender(logFile));
        contextStartTime = System.currentTimeMillis();
        // The instance is published before startup finishes, so get() and the servlet context
        // attribute can expose a context that is not yet RUNNING.
        instance = this;
        getServletContext().setAttribute(SERVLET_CONTEXT_KEY, this);

        // STARTING is set before Wicket's own init so that the servlet context attribute reflects
        // startup from the start.
        setState(ContextState.STARTING);
        super.init();

        // Read after super.init. reloadJDBCClassLoader and the NativeLibraryManagerImpl below both
        // need this loader as their parent.
        classloader = (SRClassLoader) Thread.currentThread().getContextClassLoader();

        // setup the loader for the libraries exported by modules.
        moduleExportsClassLoader = new NativeLibraryManagerImpl(classloader,
                new File(tmpDir, "module_exports"));

        log.info("Starting Ignition " + BundleUtil.get().getPlatformVersion());

        IClassResolver originalResolver = getApplicationSettings().getClassResolver();
        // Wraps Wicket's resolver so that Wicket can find page and component classes that only
        // module class loaders know.
        getApplicationSettings().setClassResolver(new SRClassResolver(originalResolver));

        getDebugSettings().setAjaxDebugModeEnabled(false);
        // Sets the interval between checks for changed resource files to the longest Duration
        // Wicket supports.
        getResourceSettings().setResourcePollFrequency(Duration.MAXIMUM);

        // Pass in our copy of SRClassLoader to get it to load the JDBC jars.
        reloadJDBCClassLoader();

        // Read the http and https ports from gateway.xml
        File gatewayXml = new File(homePath + "gateway.xml");
        // Missing port keys keep the defaults and log a warning; a read failure logs an error and
        // keeps both defaults. The same gateway.xml file is read again by initContextProperties.
        try {
            PersistentProperties properties = new PersistentProperties(gatewayXml, "Catapult Properties");
            if (properties.containsKey("catapult.port")) {
                httpPort = Integer.parseInt(properties.getProperty("catapult.port"));
            } else {
                log.warn("Unable to read \"catapult.port\" gateway.xml property. Assuming http port is: " + httpPort);
            }

            if (properties.containsKey("catapult.sslport")) {
                httpsPort = Integer.parseInt(properties.getProperty("catapult.sslport"));
            } else {
                log.warn("Unable to read \"catapult.sslport\" gateway.xml property. Assuming https port is: " + httpsPort);
            }
        } catch (IOException e) {
            log.error("Could not read catapult port settings from gateway.xml:", e);
        }

        // Built after the ports are final. The SSLRequestMapper installed at the end of init uses
        // it.
        this.sslConfig = new HttpsConfig(httpPort, httpsPort);
        mountResources();
        mountPages();
        sessionToken = SecureRandomProvider.get().nextUUID();

        File sessionTokenFile = GatewayUtils.getSubFile(home, ".context.tmp");
        try {
            // Writes the UUID's bytes to .context.tmp. A failure only logs a warning and startup
            // continues.
            FileUtils.writeByteArrayToFile(sessionTokenFile, TypeUtilities.toByteArray(sessionToken));
        } catch (IOException ex) {
            log.warn("Unable to write temporary context token.", ex);
        }

        try {
            // On failure the state becomes FAULTED and init returns early. No executor exists
            // then, asyncInit never runs, and the Wicket i18n and SSL mapper setup below are
            // skipped.
            initContextProperties();
        } catch (IOException e) {
            log.error("Error during context startup while initializing context properties.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        try {
            // initBundleUtil can throw MissingResourceException when a replacement key is absent;
            // that faults the context the same way as a context-properties failure.
            initBundleUtil();
        } catch (MissingResourceException e) {
            log.error("Error during context startup while initializing resource bundle.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
            return;
        }

        // Auto backups stay on unless the property is exactly "false". A missing value or "FALSE"
        // both leave them on, because equals is case-sensitive.
        final boolean useAutoBackups =
            !"false".equals(getContextProperty("context.startup.useautobackups"));

        executor = new BasicExecutionEngine();
        // The map is created before asyncInit is scheduled, so createExecutionManager works during
        // startup.
        privateExecutors = Collections.synchronizedMap(new HashMap<String, BasicExecutionEngine>());

        // Any add, update or delete of a system properties record drops the cached copy, and the
        // next getSystemProperties call reloads it from the database.
        SystemPropertiesRecord.META.addRecordListener(new IRecordListener<SystemPropertiesRecord>() {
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
                synchronized (_sysPropsLock) {
                    _sysProps = null;
                }
            }
        });

        // Subsystem startup runs on the shared engine so that init returns to the container
        // quickly. The auto-backup flag is captured as a final local for this task.
        executor.executeOnce(new Runnable() {
            @Override
            public void run() {
                ContextStartup startupState = new ContextStartup();
                startupState.setContext(SRContext.this);
                startupState.setUseAutoBackups(useAutoBackups);
                asyncInit(startupState);
            }
        });

        // Needs baseBundle, so it must come after initBundleUtil.
        initWicketI18N();

        // Wraps whatever root mapper Wicket built, so every request passes through the scheme
        // check in SSLRequestMapper.
        setRootRequestMapper(new SSLRequestMapper(getRootRequestMapper(), this.sslConfig));

        // Before any remote poll succeeds, the latest known version is the local one.
        latestPlatformVersion = baseBundle.getPlatformVersion();
    }

    /**
     * Requires HTTPS only when the context is RUNNING and the UseSSL system property is set;
     * otherwise either scheme is allowed. System properties are read only once RUNNING because
     * they come from the local database, which is not available earlier.
     */
    private class SSLRequestMapper extends HttpsMapper {
        public SSLRequestMapper(IRequestMapper delegate, HttpsConfig sslConfig) {
            super(delegate, sslConfig);
        }

        @Override
        protected Scheme getDesiredSchemeFor(IRequestHandler handler) {
            if (getState() == ContextState.RUNNING && getSystemProperties().getBoolean(SystemPropertiesRecord.UseSSL))
                return Scheme.HTTPS;
            return Scheme.ANY;
        }
    }

    /**
     * Parses a flat array of id and version pairs, for example [id0, v0, id1, v1]. An odd length
     * is rejected. The first pair with a null or empty id is treated as the platform, and its
     * version is returned. A parse failure is logged, and scanning continues with later pairs. If
     * no platform version parses, an exception is thrown.
     */
    static class VersionResponseParser {
        private final Logger log = Logger.getLogger(getClass());

        public Version parseResponse(String[] response) throws Exception {
            if (response.length % 2 != 0) {
                throw new Exception(String.format("Invalid response (odd number of items): %s",
                                                  Arrays.toString(response)));
            }

            for (int i = 0; i < response.length; i += 2) {
                String moduleId = response[i];
                String versionString = response[i + 1];

                if (TypeUtilities.isNullOrEmpty(moduleId)) {
                    try {
                        Version version = Version.parse(versionString);
                        return version;
                    } catch (IllegalArgumentException e) {
                        if (moduleId.isEmpty()) {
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
     * Creates the hook list lazily under the instance lock, the same lock runShutdownHooks uses
     * when it takes the list.
     */
    @Override
    public void addShutdownHook(Thread thread) {
        synchronized (this) {
            if (shutdownHooks == null) {
                shutdownHooks = new ArrayList<Thread>();
            }

            shutdownHooks.add(thread);
        }
    }

    /**
     * Takes the list and sets it to null under the lock, so each registered hook runs at most
     * once. Hooks added afterwards go into a new list. Each hook is started as a daemon and joined
     * for at most 5000 ms before the next, so a stuck hook delays shutdown by about five seconds
     * and does not keep the JVM alive. A hook thread that was already started throws, and the
     * error is logged.
     */
    private void runShutdownHooks() {
        List<Thread> toRun;
        synchronized (this) {
            toRun = shutdownHooks;
            shutdownHooks = null;
        }
        if (toRun != null) for (Thread t : toRun) {
            try {
                t.setDaemon(true);
                t.start();
                t.join(5000);
            } catch (Exception e) {
                log.error("Unhandled error in shutdown hook '" + t.getName() + "'", e);
            }
        }
    }

    /**
     * Instantiate a new JDBC classloader with the context classloader as its parent.
     */
    public void reloadJDBCClassLoader() {
        // With the dev.env system property set to "true", only the first call builds a loader;
        // later reloads are skipped.
        if (jdbcClassloader != null && "true".equals(System.getProperty("dev.env"))) {
            return;
        }

        log.info("Reloading JDBC classloader.");
        if (jdbcClassloader != null) {
            // Drivers registered through the old loader are deregistered before it is replaced, so
            // they are not left registered alongside the new ones.
            deregisterJDBCDrivers();
        }

        // Parent is the SRClassLoader. Extracted classes go into a "jdbc" subdirectory of that
        // loader's temp directory.
        NonLockingURLClassLoader jdbcClassloader = new NonLockingURLClassLoader(classloader,
                BootstrapFileUtils.getSubDir(classloader.getTempDir(), "jdbc"), "jdbc");

        try {
            // Load a few of the core jars into the jdbc classloader, so that it can work
            jdbcClassloader.addSourceDirectory(BootstrapFileUtils.getSubDir(this.libDir, "core", "gateway"),
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            String name = pathname.getName().toLowerCase();
                            return (name.contains("commons-dbcp") || name.contains("jdbc-helper"));
                        }
                    });

            // and load all of the user jdbc jars.
            jdbcClassloader.addSourceDirectory(BootstrapFileUtils.getSubDir(this.userlibDir, "jdbc"));
        } catch (IOException e) {
            // Even after this error the loader is installed below, holding whatever sources were
            // added before the failure.
            log.fatal("Error loading JDBC classloader.");
        }

        this.jdbcClassloader = jdbcClassloader;
    }

    /**
     * The helper is loaded through the JDBC loader by name, so its deregisterDrivers static method
     * acts on the drivers that loader registered. Any reflective failure only logs a warning.
     */
    private void deregisterJDBCDrivers() {
        try {
            Class<?> cls = jdbcClassloader.loadClass("com.garvozo.ignition.jdbchelper.JDBCHelper");
            Method method = cls.getMethod("deregisterDrivers");
            method.invoke(null);
        } catch (Exception ex) {
            log.warn("Unable to unregister JDBC drivers.", ex);
        }
    }

    @Override
    public UUID getInstanceToken() {
        return sessionToken;
    }

    public WebApplication getWebApplication() {
        return this;
    }

    /**
     * Reference to the jQuery UI stylesheet packaged beside the Config page class.
     */
    public PackageResourceReference getJQueryUICSSReference() {
        return new PackageResourceReference(Config.class, "jquery_ui_css/smoothness.css");
    }

    private void mountResources() {
        mountResource("platform_logo.png",
                new PackageResourceReference(FlowstyleMain.class, "res/logo_platform_32x32.png"));
    }

    /**
     * Mount paths with ${...} segments take that part of the URL as a named page parameter, for
     * example "status/${tab}" for Status.
     */
    private void mountPages() {
        mountPage("login", SignIn.class);
        mountPage("waiting", ContextNotRunningPage.class);
        mountPage("home", FlowstyleMain.class);
        mountPage("license.html", LicensePage.class);
        mountPage("config/${path}", Config.class);
        mountPage("status/${tab}", Status.class);
        mountPage("applet/${handler}/${appName}", AppletPage.class);
    }

    /**
     * Runs on the shared engine. Any Throwable, including one raised by the redundancy manager's
     * startup, is logged, stored as faultReason, and moves the context to FAULTED.
     */
    private void asyncInit(ContextStartup startupState) {
        // an init method that runs asynchronously.
        try {
            redundancyManager = new RedundancyManagerImpl();
            redundancyManager.setup(this);

            File restoreDisabledFile = GatewayUtils.getSubFile(getHome(), RESTORE_DISABLED_FILENAME);
            File restoreFile = GatewayUtils.getSubFile(getHome(), RESTORE_FILENAME);
            File stateFile = GatewayUtils.getSubFile(getHome(), STATE_XFER_FILENAME);

            List<File> toCleanup = Arrays.asList(restoreDisabledFile, restoreFile, stateFile);

            File backupFile = null;

            boolean isStateTransfer = false;
            boolean startupDisabled = false;

            // Picks at most one backup. For example, if both the state-transfer file and the plain
            // restore file exist, the state file is used, and the finally block below still
            // deletes the plain one.
            if (stateFile.exists()) {
                isStateTransfer = true;
                startupDisabled = false;
                backupFile = stateFile;
            } else if (restoreDisabledFile.exists()) {
                isStateTransfer = false;
                startupDisabled = true;
                backupFile = restoreDisabledFile;
            } else if (restoreFile.exists()) {
                isStateTransfer = false;
                startupDisabled = false;
                backupFile = restoreFile;
            }

            try {
                if (backupFile != null) {
                    log.info(String.format("Restoring system due to %s...",
                                           isStateTransfer ?
                                                   "redundant state transfer" :
                                                   "user initiated restore"));

                    if (isStateTransfer) {
                        // A state transfer from a cluster peer turns off auto backups and marks
                        // the startup as coming from a cluster join.
                        startupState.setUseAutoBackups(false);
                        startupState.setStateFromClusterJoin(true);
                    }

                    ZipMap backup = new ZipMap(backupFile);

                    ZipMapFile backupInfoBytes = backup.get("backupinfo.xml");
                    // Without a usable backupinfo.xml entry the backup is ignored. Startup
                    // continues with no restore, and the file is still deleted.
                    if ((backupInfoBytes == null) || backupInfoBytes.isDirectory()) {
                        log.warn("Backup file missing backupinfo.xml. Ignoring.");
                    } else {
                        BackupRestoreDelegate.BackupInfo backupInfo =
                            BackupRestoreDelegate.BackupInfo.fromXML(new ByteArrayInputStream(backupInfoBytes.getBytes()));

                        // The restore is accepted if either side is a dev build or the backup's
                        // version is not newer than the running platform. A newer backup is only
                        // logged, and startup continues without it.
                        if (backupInfo.getVersion().isDev() || (BundleUtil.get().getPlatformVersion().isDev())
                                || (backupInfo.getVersion().compareTo(
                                        BundleUtil.get().getPlatformVersion()) <= 0)) {
                            startupState.setStartupDisabled(startupDisabled);
                            startupState.setBackupFile(backupFile);
                        } else {
                            log.error(String.format(
                                "Error during restore. Cannot restore backup from future version %s.",
                                backupInfo.getVersion()));
                        }
                    }
                }

                // Called whether or not a backup was accepted; startupState tells the redundancy
                // manager what to restore and whether to start disabled.
                redundancyManager.startup(startupState);
            } finally {
                // Runs even when startup throws, so a backup that failed or was rejected is not
                // retried on the next start.
                for (File file : toCleanup) {
                    if (file.exists() && !file.delete()) {
                        log.warn(String.format("Unable to remove backup file \"%s\", please delete manually.",
                                file.getPath()));
                    }
                }
            }
        } catch (Throwable e) {
            // log and record the exception.
            log.error("Error during context startup.", e);
            faultReason = e;
            setState(ContextState.FAULTED);
        }
    }

    /**
     * The bundle-backed loader is inserted at index 0, so Wicket asks baseBundle before its own
     * string loaders. Both overloads ignore the component or class, style and variation, and look
     * up only by locale and key.
     */
    private void initWicketI18N() {
        // load wicket i18n lookups from bundleutil before native translation.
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

        // load wicket native language templates from our lang pack jars, if we have them, otherwise fallback to default lookup.
        IResourceStreamLocator bundleUtilLocator = new ResourceStreamLocator() {
            // Looks first in the language-pack class loader, if one exists. If the pack has no
            // resource at that path, Wicket's default lookup for the class is used.
            @Override
            public IResourceStream locate(Class<?> clazz, String path) {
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

        getResourceSettings().getStringResourceLoaders().add(0, bundleUtilLoader);
        getResourceSettings().setResourceStreamLocator(bundleUtilLocator);
    }

    /**
     * Wicket calls this to obtain the application's converter locator.
     */
    protected IConverterLocator newConverterLocator() {
        return new SmartConverterLocator();
    }

    /**
     * Types implementing Localized get a new LocalizedObjectConverter on each request. All other
     * types go to a Wicket ConverterLocator that has overrides for Date, CDKey and ProfileStatus.
     */
    protected class SmartConverterLocator implements IConverterLocator {
        private ConverterLocator converterLocator = new ConverterLocator();

        public SmartConverterLocator() {
            // Dates are shown with a short date and medium time in the request locale; a null
            // locale falls back to the JVM default.
            converterLocator.set(Date.class, new DateConverter() {
                @Override
                public DateFormat getDateFormat(Locale locale) {
                    if (locale == null)
                        locale = Locale.getDefault();

                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale);
                }
            });

            // Text that the CDKey constructor rejects becomes a Wicket conversion exception
            // carrying the constructor's message, so form validation shows it.
            converterLocator.set(CDKey.class, new AbstractConverter() {
                @Override
                protected Class<?> getTargetType() {
                    return CDKey.class;
                }

                @Override
                public Object convertToObject(String value, Locale locale) {
                    try {
                        return new CDKey(value);
                    } catch (IllegalArgumentException ex) {
                        throw newConversionException(ex.getMessage(), value, locale);
                    }
                }
            });

            // One-way converter. It renders a status as bold HTML coloured by state (Errored red,
            // Good green, anything else gray), and parsing always yields null.
            converterLocator.set(ProfileStatus.class, new AbstractConverter<ProfileStatus>() {
                @Override
                public String convertToString(ProfileStatus value, Locale locale) {
                    ProfileStatus s = (ProfileStatus) value;
                    String color;
                    switch (s.getState()) {
                        case Errored:
                            color = "red";
                            break;
                        case Good:
                            color = "green";
                            break;
                        default:
                            color = "gray";
                            break;
                    }

                    return String.format("<strong style=\"color: %s;\">%s</strong>", color,
                            s.getMessage().toString(locale));
                }

                @Override
                public ProfileStatus convertToObject(String value, Locale locale)  {
                    return null;
                }

                @Override
                protected Class<ProfileStatus> getTargetType() {
                    return ProfileStatus.class;
                }
            });
        }

        @SuppressWarnings("unchecked")
        public <C> IConverter<C> getConverter(Class<C> type) {
            if (Localized.class.isAssignableFrom(type)) {
                return new LocalizedObjectConverter(type);
            } else {
                return converterLocator.getConverter(type);
            }
        }
    }

    /**
     * Holds the target class weakly so the converter does not keep a module's class loaded. Once
     * the class is collected, parsing throws, while formatting still works because it only needs
     * the value.
     */
    protected class LocalizedObjectConverter implements IConverter {

        private final WeakReference<Class<?>> clazz;

        public LocalizedObjectConverter(Class<?> c) {
            this.clazz = new WeakReference<Class<?>>(c);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object convertToObject(String value, Locale locale)  {
            Class<?> c = clazz.get();
            if (c != null) {
                return TypeUtilities.fromString(value, c, locale);
            } else {
                throw new RuntimeException("The target class type has been unloaded and no longer exists in memory.");
            }
        }

        @Override
        public String convertToString(Object value, Locale locale) {
            // A null value formats as null; any other value must be Localized and is rendered in
            // the given locale.
            return value == null ? null : ((Localized) value).toString(locale);
        }
    }

    /**
     * Creates every manager first, then sets them up, then starts them, so during setup the
     * getters on this context already return the constructed objects. An exception propagates to
     * the caller and stops the sequence at that point.
     */
    public void startupInternal(ContextStartup startupState) throws Exception {
        configMenuModel = new ConfigMenuModelImpl();

        moduleManager = new ModuleManagerImpl();
        moduleManager.init(startupState);
        // Every module lifecycle event rebuilds the expression function factory, so functions a
        // module contributes appear or vanish with it.
        moduleManager.addModuleObserver(new ModuleObserver() {
            @Override
            public void moduleStopped(GatewayModule module) {
                configureFunctionFactory(); // make functions from the module go away, if anything is using them.
            }

            @Override
            public void moduleStarted(GatewayModule module) {
                configureFunctionFactory(); // make functions available from the module.
            }

            @Override
            public void moduleRemoved(GatewayModule module) {
                configureFunctionFactory(); // drop functions of the removed module.
            }

            @Override
            public void moduleAdded(GatewayModule module) {
                configureFunctionFactory(); // let the new module's hook configure the functions.
            }
        });

        // The local database is set up before any other manager is constructed, because
        // initSysProps and getSystemProperties go through dbManager.
        dbManager = new LocalDBManagerImpl();
        dbManager.setup(startupState);

        datasourceManager = new DatasourceManagerImpl();
        gatewaySessionManager = new GatewaySessionManagerImpl();
        scheduleManager = new ScheduleManagerImpl();
        userSourceManager = new UserSourceManagerImpl();
        auditManager = new AuditManagerImpl();
        opcManager = new OPCManagerImpl();
        sqltManager = new SQLTagsManagerImpl();
        alarmManager = new AlarmManagerImpl();
        alertStorageManager = new AlertStorageManagerImpl();
        alertNotificationManager = new AlertNotificationManagerImpl();
        projectManager = new ProjectManagerImpl();
        imageManager = new ImageManagerImpl();
        historyManager = new HistoryManagerImpl();
        launchManager = new LaunchManagerImpl();
        moduleServicesManager = new ModuleServicesManagerImpl();
        scheduledBackupManager = new ScheduledBackupManager();
        multicastScheduler = new MulticastScheduler();
        clusterConsoleHandler = new ClusterConsoleProtocolHandler();
        progressManager = new GatewayProgressManagerImpl(this);
        scriptHintsManager = new ScriptHintsManager(this);
        translationManagerImpl = new TranslationManagerImpl(this);
        nativeLaunchManager = new NativeLaunchManagerImpl(this);
        fallbackSocketController = new FallbackSocketController(this);
        messageDispatchManager = new MessageDispatchManagerImpl(this);

        // Runs before the managers' setup calls, so the system properties row exists when they
        // read it.
        initSysProps(userSourceManager, projectManager);

        localizationManager.setup(this);

        // set up the managers
        moduleServicesManager.setup();
        // Setup order: user sources, schedules, audit, OPC, datasources, tags and history first,
        // then alerts, alarms, images and projects. Module services are set up above and the
        // module manager is set up last.
        userSourceManager.setup(this);
        scheduleManager.setup(this);
        auditManager.setup(this);
        opcManager.setup(this);
        datasourceManager.setup(this);
        sqltManager.setup(this);
        historyManager.setup(this);
        translationManagerImpl.setup();
        alertStorageManager.setup(this);
        alertNotificationManager.setup(this);
        alarmManager.setup(this);
        imageManager.setup(this);
        projectManager.setup(this);
        scriptHintsManager.setup();
        moduleManager.setup();

        // For a restore from the disabled backup file, everything in the local database is
        // disabled after setup and before any startup call.
        if (startupState.isStartupDisabled()) {
            log.info("Disabling gateway due to restore settings.");
            dbManager.disableEverything();
        }

        // Start order differs from setup order; for example, the datasource manager starts second,
        // ahead of user sources and tags.
        moduleServicesManager.startup();
        datasourceManager.startup();
        scheduleManager.startup();
        userSourceManager.startup();
        auditManager.startup();
        opcManager.startup();
        alertStorageManager.startup();
        alertNotificationManager.startup();
        alarmManager.startup();
        sqltManager.startup();
        imageManager.startup();
        projectManager.startup();
        historyManager.startup();
        gatewaySessionManager.startup(this);
        scheduledBackupManager.startup(this);
        multicastScheduler.startup(this);
        clusterConsoleHandler.startup(this);
        // The no-argument startup runs here; asyncInit already called the overload that took the
        // ContextStartup.
        redundancyManager.startup();
        fallbackSocketController.startup();

        // Uses getTagManager, so it must follow the tag manager's startup. The executor task
        // registered below refreshes these tags.
        perfStatusTags.start(getTagManager().getSystemTags());

        // Must run before initLanguageJars, which adds client language jars into systemJars.
        initSystemJars(); // Initializes systemJars and unpackedSystemJars
        // Zips the pylib folder and hashes it. An I/O error here propagates out of
        // startupInternal.
        initThirdPartyScriptModules();

        // Build up the language jar cache after the system jar cache is built.
        initLanguageJars();

        // start the platform module services
        initPlatformModuleServices();

        // register the core servlets
        addServlet("gateway", Gateway.class);
        // Each call throws if the MapServlet attribute is missing from the servlet context.
        addServlet("backup", BackupServlet.class);
        addServlet("images", ImageServlet.class);
        addServlet("launchmf", LaunchManifestServlet.class);
        addServlet("jar", JarDownloadServlet.class);
        addServlet("scriptModules", ScriptModuleDownloadServlet.class);
        addServlet("project", ProjectDownloadServlet.class);
        addServlet("translations",TranslationsDownloadServlet.class);
        addServlet("launchbin", LaunchJarServlet.class);
        addServlet("launch", LaunchWindowedJNLP.class);
        addServlet("launchfs", LaunchFullscreenJNLP.class);
        addServlet("gwinfo", GatewayInfoServlet.class);
        addServlet("projectlist", ProjectListServlet.class);
        addServlet("launchclient-info", LaunchJarInfoServlet.class);
        addServlet("nativelaunch", NativeLauncherServlet.class);
        // Registered after launchManager exists and before the modules start.
        getLaunchManager().addLaunchHandler("designer", new DesignerLaunchHandler(this));

        // start the modules
        moduleManager.startup();
        // Modules start only after platform services, servlets and launch handlers are in place.
        scriptHintsManager.startup();

        gatewaySessionManager.readSessions();

        // launch the perf monitor
        executor.register("Gateway", "Performance Monitor", new Runnable() {
            @Override
            public void run() {
                perfStatusTags.refresh();
            }
        }, 5, TimeUnit.SECONDS);

        // Log pruning runs as its own task on the shared engine. LogfileMaintenance does nothing
        // unless the context is RUNNING.
        executor.registerWithInitialDelay( "Gateway", "Logfile Cleanup", new LogfileMaintenance(), 2, TimeUnit.HOURS, 1);

        // Registered with a two-hour interval. A failed request or parse is logged at debug level
        // only, and the task tries again at the next interval.
        executor.register("Gateway", "LatestVersionPoll", new Runnable()
                          {
                              @Override
                              public void run()
                              {
                                  // The setting is checked on every run, so turning update
                                  // notifications on or off takes effect without a restart.
                                  if (!getSystemProperties().getBoolean(SystemPropertiesRecord.EnableUpdateNotifications)) {
                                      return;
                                  }

                                  String[] latestBuild = null;
                                  try {
                                      ActivationProxy proxy = new ActivationProxy(IA_ACTIVATION_WEBSERVICE_URL);
                                      latestBuild = proxy.latestBuild();
                                  } catch (Exception e) {
                                      // Problems retrieving the latest build info are not reported to the user;
                                      // the poll is tried again at the next interval.
                                      log.debug("Error retrieving latest build information.", e);
                                  }

                                  // latestPlatformVersion changes only when a response arrived and
                                  // parsed. Otherwise the previous value stays.
                                  if (latestBuild != null) {
                                      try {
                                          latestPlatformVersion = new VersionResponseParser().parseResponse(latestBuild);
                                      } catch (Exception e) {
                                          log.debug("Error parsing version response.", e);
                                      }
                                  }
                              }
                          }
                , 2, TimeUnit.HOURS);

        // Resolving the directory creates pylib if it is missing. The listener registers every
        // directory in the tree before the thread starts, and an I/O error there propagates out of
        // startupInternal.
        final Path pylibDir = getThirdPartyScriptModulesDir().toPath();
        final Thread scriptWatcher = new Thread(new ThirdPartyScriptModulesChangeListener(pylibDir), "PyLib_ScriptWatcher");
        // Daemon thread, so the blocking watch loop does not keep the JVM alive.
        scriptWatcher.setDaemon(true);
        scriptWatcher.start();

        ClockDriftDetector.start();

        // Reaching RUNNING clears stateMessage and lets SSLRequestMapper and getSystemMap read
        // live data.
        setState(ContextState.RUNNING);
    }

    /**
     * Builds a fresh ScriptManager rooted at the pylib path and registers the system.* modules,
     * sharing one doc provider. The same GatewaySystemUtilities object serves both system.util and
     * system.system.
     */
    public ScriptManager createScriptManager(String contextName) {
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();

        ScriptManager scriptManager = new ScriptManager(contextName, getThirdPartyScriptModulesPath());

        // system.tag module
        scriptManager.addScriptModule("system.tag", new GatewayTagUtilities(this, sqltManager), docProvider);
        // system.db module
        scriptManager.addScriptModule("system.db", new GatewayDBUtilities(this), docProvider);
        // system.net module
        scriptManager.addScriptModule("system.net", new GatewayNetUtilities(this), docProvider);
        // system.util module
        GatewaySystemUtilities gsys = new GatewaySystemUtilities(this, scriptManager, "");
        scriptManager.addScriptModule("system.util", gsys, docProvider);
        scriptManager.addScriptModule("system.system", gsys, docProvider);
        // system.alert module
        scriptManager.addScriptModule("system.alert", new GatewayAlertUtilities(this), docProvider);
        // system.alarm module
        scriptManager.addScriptModule("system.alarm", new GatewayAlarmUtilities(this), docProvider);
        // system.user module
        scriptManager.addScriptModule("system.user", new GatewayUserUtilities(this), docProvider);
        // system.opc module
        scriptManager.addScriptModule("system.opc", new GatewayOPCUtilities(), docProvider);
        // system.security
        scriptManager.addScriptModule("system.security", new GatewaySecurityUtilities(this), docProvider);

        // These add a second object under names already registered above; how the two combine is
        // decided by ScriptManager.addScriptModule.
        scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        scriptManager.addScriptModule("system.opc", new IALabsOPCFunctions(), docProvider);
        scriptManager.addScriptModule("system.tag", new IALabsTagFunctions(), docProvider);

        // Installed after all system.* modules are registered, using the project manager's global
        // project.
        ModuleLibrary moduleLib = new ModuleLibrary(null, projectManager.getGlobalProject(4));
        moduleLib.install(this, scriptManager);

        return scriptManager;
    }

    private String getThirdPartyScriptModulesPath() {
        // Built from the raw userlib.dir string. getThirdPartyScriptModulesDir builds the same
        // location from the File.
        return userlibDirPath + File.separator + "pylib";
    }

    // Platform services
    private void initPlatformModuleServices() {
        // One platform service is created. Each service's setup failure is logged, and the loop
        // moves on to the next service.
        services = Arrays.asList(new PlatformModuleService[] {
                new TTSEngineManagerImpl()
        });

        for (PlatformModuleService s : services) {
            try {
                s.setupService(this);
            } catch (Exception e) {
                log.error("Unexpected error starting platform service '" + s.getClass() +
                        "', service will not be available.", e);
            }
        }
        log.info("Platform module services initialized.");
    }

    private void shutdownPlatformModuleServices() {
        // services is null if startup never reached initPlatformModuleServices, and then no
        // service is stopped.
        if(services != null) {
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

    private void initSystemJars() {
        // Both maps are replaced on each call, so a later call drops jars that are no longer on
        // disk.
        this.systemJars = new HashMap<String, JarFile>();
        this.unpackedSystemJars = new HashMap<String, JarFile>();

        // Scans four core folders for pack200 jars, each folder with its own scope value.
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "launch"), systemJars, 7);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "common"), systemJars, 7);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "client"), systemJars, 6);
        initJarFolder(GatewayUtils.getSubDir(libDir, "core", "designer"), systemJars, 2);

        // launchclient.jar is not pack200 compressed, so it is kept with the unpacked jars.
        int launchclientScope = 7;
        try {
            // Resolved against the working directory. A missing file only disables native launcher
            // downloads, which look jars up through getUnpackedSystemJar.
            File launchclientJar = new File("lib/core/launch/launchclient.jar");
            if (launchclientJar.exists()) {
                JarFile jf = new JarFile(launchclientJar, launchclientScope);
                unpackedSystemJars.put(jf.getName(), jf);
            } else {
                log.warn("lib/core/launch/launchclient.jar is unavailable. Native Client Launcher executables will" +
                         " not be available.");
            }
        } catch (IOException ex) {
            log.error("Error initializing launchclient.jar ", ex);
        }
    }

    /**
     * Initializes the third party script modules by packing them up and calculating their hash.
     */
    private void initThirdPartyScriptModules() throws Exception {
        zipThirdPartyScriptModulesAndCalcHash();
    }

    /**
     * Packs up the contents of the thirdparty scriptModules directory and calculates a hash of the file.
     *
     * @throws Exception An exception will be thrown if there is issue calculating the hash.
     */
    private void zipThirdPartyScriptModulesAndCalcHash() throws Exception {
        // The hash is computed from the zip file just written, so packing must finish first.
        packThirdPartyScriptModules();

        thirdPartyScriptModulesHash = calcThirdPartyScriptModulesHash();
    }

    /**
     * Packs up the contents of the thirdparty scriptModules directory.
     *
     * @return The compressed zip file.
     */
    private File packThirdPartyScriptModules() throws IOException {
        // Overwrites the same fixed file name in the temp directory on each call.
        // calcThirdPartyScriptModulesHash reads that exact name.
        File pylibDir = getThirdPartyScriptModulesDir();

        ZipMap zipMap = new ZipMap();
        addDirToZip(pylibDir, pylibDir, zipMap);
        File tempFile = new File(getTempDir(), "pylib_compressed.zip");
        zipMap.writeToFile(tempFile);

        return tempFile;
    }

    private File getThirdPartyScriptModulesDir() {
        // Creates only the last directory level when pylib is missing; the result of mkdir is not
        // checked.
        File pylibDir = GatewayUtils.getSubDir(getUserlibDir(), "pylib");
        if (!pylibDir.exists() || !pylibDir.isDirectory()) {
            pylibDir.mkdir();
        }
        return pylibDir;
    }

    /**
     * Adds all the files from the given directory to the ZipMap,
     * recursively walking down the directory tree.
     *
     * @param root The root of the directory being zipped.
     * @param dir The current directory being added.
     * @param zipMap That object that the files will be added to.
     */
    private void addDirToZip(File root, File dir, ZipMap zipMap) {
        // Entry names are relative to root. For example, root /u/pylib and file
        // /u/pylib/pkg/mod.py give "pkg/mod.py". Directories produce no entries of their own, so
        // an empty folder adds nothing.
        File[] files = dir.listFiles();

        for (int i = 0 ; i < files.length ; i++) {
            if (files[i].isDirectory()) {
                addDirToZip(root, files[i], zipMap);
            } else {
                String relativePath = root.toURI().relativize(files[i].toURI()).getPath();
                zipMap.put(relativePath, files[i]);
            }
        }
    }

    /**
     * Calculates a hash of the client thirdparty scriptmodules zip file.
     *
     * @return The hash of the zip file.
     * @throws java.lang.Exception An error reading the zip file.
     */
    private String calcThirdPartyScriptModulesHash() throws Exception {
        // Guava's MD5 of the zip, as a hex string. It changes whenever the packed bytes change.
        File modulesZip = new File(getTempDir() + File.separator + "pylib_compressed.zip");
        return Files.hash(modulesZip, Hashing.md5()).toString();
    }

    private void initLanguageJars() {
        // first the client language locale pack jars, which are *in addition to* (read: as well as) the common ones.
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), 7);
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "client"), 6);
        initClientLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "designer"), 2);

        // now the gateway only language locale pack jars. common + gateway.
        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "common"), 7);
        initGatewayLanguageJars(GatewayUtils.getSubDir(userlibDir, "lang", "gateway"), 1);

        // tell bundleUtil what we support.
        BundleUtil.get().addSupportedLocales(getLocalizationManager().getLocalesForScope(1));
    }

    protected void initClientLanguageJars(File dir, int scope) {
        // collect them in a temp map first, so that only the language jars get registered as language packs.
        Map<String, JarFile> tempMap = new HashMap<String, JarFile>();
        initJarFolder(dir, tempMap, scope);

        for (Map.Entry<String, JarFile> e : tempMap.entrySet()) {
            // register the language pack for the given scope.
            getLocalizationManager().registerLanguagePack(e.getValue().getPack200Source(), scope);
            systemJars.put(e.getKey(), e.getValue()); // so that they can be downloaded when designers / clients come calling.
        }
    }

    protected void initGatewayLanguageJars(File dir, int scope) {
        // Picks up plain .jar files only. Each is registered as a language pack and added to
        // bundleUtil's lookup URLs. A file whose path cannot form a URL is skipped.
        List<URL> jarURLs = new ArrayList<URL>();
        if (dir != null) {
            File[] files = dir.listFiles(JARFILE_FILTER_NORMAL);
            if (files != null) {
                for (File file : files) {
                    try {
                        jarURLs.add(file.toURI().toURL());
                        getLocalizationManager().registerLanguagePack(file, scope);
                    } catch (MalformedURLException e) {
                        // skip files that can't be turned into a URL
                    }
                }

                BundleUtil.get().addExternalLookupLocations(jarURLs);
            }
        }
    }

    /**
     * Initializes all of the pack200 jar archives in the given folder.
     *
     * @param dir   The folder to search.
     * @param map   The map to insert them into if successful.
     * @param scope The scope of the jars.
     */
    private final void initJarFolder(File dir, Map<String, JarFile> map, int scope) {
        // A null folder logs a warning. listFiles returns null for a non-directory, which adds
        // nothing. A jar that fails to open is logged and skipped. Entries are keyed by jar name,
        // so a later file with the same name replaces an earlier one.
        if (dir != null) {
            File[] files = dir.listFiles(JARFILE_FILTER_PACK200);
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

    public void shutdownInternal(boolean wasActive) {
        final long start = System.currentTimeMillis();
        log.info("Ignition Gateway shutting down...");

        // Hooks run before any manager stops, so they still see the subsystems working.
        runShutdownHooks();

        // Managers in the order necessary for shutdown
        if (redundancyManager != null) {
            // Redundancy stops first and modules stop next, ahead of tags, OPC and the rest. Each
            // step is wrapped so one failing manager does not stop the others.
            try {
                redundancyManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down redundancy manager.", ex);
            }
        }

        if (moduleManager != null) {
            try {
                moduleManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down ModuleManager.", ex);
            }

            moduleManager = null;
        }

        if (sqltManager != null) {
            try {
                sqltManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down Tag Manager.", ex);
            }
        }

        if (opcManager != null) {
            try {
                opcManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down OPCManager.", ex);
            }
        }

        // Tags, OPC and launch are set to null only after both shutdown attempts above, whatever
        // their outcome.
        sqltManager = null;
        opcManager = null;
        launchManager = null;

        if (clusterConsoleHandler != null) {
            clusterConsoleHandler.shutdown();
        }

        if (scheduledBackupManager != null) {
            scheduledBackupManager.shutdown();
        }

        if (gatewaySessionManager != null) {
            try {
                gatewaySessionManager.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down GatewaySessionManager.", ex);
            }

            gatewaySessionManager = null;
        }

        if (projectManager != null) {
            // Project shutdown scripts run only if this node was active when shutdown began.
            boolean runShutdownScripts = wasActive;
            try {
                projectManager.shutdown(runShutdownScripts);
            } catch (Exception ex) {
                log.error("Error shutting down ProjectManager.", ex);
            }

            projectManager = null;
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

        if (this.alarmManager != null) {
            alarmManager.shutdown();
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

        if (moduleServicesManager != null) {
            // Platform services stop before the module services manager, the reverse of their
            // startup order.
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

        if (this.fallbackSocketController != null) {
            try {
                fallbackSocketController.shutdown();
            } catch (Exception ex) {
                log.error("Error shutting down FallbackSocketController.", ex);
            }
        }

        log.info("Ignition Gateway shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    public SRClassLoader getClassLoader() {
        return classloader;
    }

    public NonLockingURLClassLoader getModuleExportsClassLoader() {
        return moduleExportsClassLoader;
    }

    /*==================================================================================================================
     * Context Properties
     */

    /**
     * Loads the context properties from gateway.xml and upgrades them to the current version.
     */
    protected void initContextProperties() throws IOException {
        // Relies on homePath ending in a separator, which init guarantees.
        File propsMain = new File(getHomePath() + "gateway.xml");
        contextProperties = new PersistentProperties(propsMain, "Context Settings");
        upgradeProps();
    }

    /**
     * Upgrades step by step from the stored version, treating a missing or non-numeric value as 0.
     * From 0, the old useautobackup key is removed and useautobackups is set to "true", and the
     * delay is set to "2". From 2, only the delay is set. The version is then stamped as 3.
     */
    private void upgradeProps() {
        String verStr = contextProperties.getProperty("context.props.version");
        int version = 0;
        if (verStr != null) {
            try {
                version = Integer.parseInt(verStr);
            } catch (NumberFormatException ignored) {
            }
        }

        if (version < 2) {
            contextProperties.remove("context.startup.useautobackup");
            contextProperties.setProperty("context.startup.useautobackups", "true");
        }

        if (version < 3) {
            // Initialize the autobackup delay to 2
            contextProperties.setProperty("localdb.autobackup.delay", "2");
        }

        contextProperties.setProperty("context.props.version", "3");
    }

    /*==================================================================================================================
     * I18n
     */

    /**
     * Initializes {@link #baseBundle}.
     */
    protected void initBundleUtil() {
        baseBundle = BundleUtil.get();
        // bundleUtil is process-wide (BundleUtil.get()); this adds the gateway strings and three
        // abbreviation replacements taken from it.
        baseBundle.addCommonBundle("gateway");

        // Replacer for nice, non-abbreviated documentation.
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
     * A blank or missing value returns the default. "12" gives 12. "12x" fails to parse, logs a
     * warning and returns the default.
     */
    public int getContextPropertyAsInt(String key, int defaultValue) {
        String str = contextProperties.getProperty(key);

        if (StringUtils.isBlank(str)) {
            return defaultValue;
        }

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

    /**
     * Sets the state of the context (within the servlet context) and the state field of this object.
     *
     * @param newState the new ScadaRail context state
     */
    protected void setState(ContextState newState) {
        // Acts only on an actual change. It records the state name in the servlet context under
        // "contextState". RUNNING clears stateMessage; other states keep whatever message was last
        // set.
        if (state != newState) {
            log.info(this + " ContextState = " + newState);
            state = newState;
            getServletContext().setAttribute("contextState", newState.toString());
            if (newState == ContextState.RUNNING)
                stateMessage = null;
        }
    }

    @Override
    public ContextState getState() {
        return state;
    }

    /**
     * Restarts the JVM after a one second delay.
     */
    public void restart() {
        // shutdown runs one second later on the shared engine with doRestart set, and ends with
        // System.exit(2).
        log.info("Restarting JVM");
        // Restart.
        executor.executeOnce(new Runnable() {
            public void run() {
                shutdown("Restarting JVM now", true);
            }
        }, 1000);
    }

    /**
     * Activate this Ignition Gateway Server with the provided license file.
     *
     * @param license the license file
     * @throws IOException if something goes wrong with the IO.
     */
    public void activate(byte[] license) throws IOException {

        // Null or zero-length input is rejected before any file is touched. Otherwise license.ipl
        // in the home directory is overwritten, and the module manager re-checks the license.
        if (license == null || license.length < 1) {
            throw new IllegalArgumentException("License file cannot be empty.");
        } else {
            File licenseFile = GatewayUtils.getSubFile(home, "license.ipl");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(licenseFile);
                fos.write(license);
            } finally {
                IOUtils.closeQuietly(fos);
            }
            getModuleManager().checkLicense();
        }
    }

    /**
     * Unactivates the Gateway and sends the unactivation to the licensing servers.
     *
     * @return "SUCCESS" if the unactivation was accepted, "FAIL: ..." if it was refused, the Base64 encoded
     * unactivation notice if it couldn't be sent, null if the Gateway was not activated.
     */
    public String sendUnactivation() {
        // unactivate runs before anything is sent, so the local license is already removed even
        // when the licensing service cannot be reached.
        UnactivationNotice notice = unactivate();

        ActivationProxy proxy = new ActivationProxy(IA_ACTIVATION_WEBSERVICE_URL);
        String unactivationNoticeStr = null;
        if (notice != null) {
            try {
                ResponseCode response = proxy.unactivateKey(notice.toBase64());
                if (response.getCode() != ResponseCode.VALID_UNACTIVATION.getCode()) {
                    log.error(String.format("Could not unactivate. (%s: %s)",
                            response.getCode(),
                            response.getDesc()));
                    unactivationNoticeStr = String.format("FAIL: (%s: %s)",
                            response.getCode(),
                            response.getDesc());
                } else {
                    log.info("Unactivated successfully.");
                    unactivationNoticeStr = "SUCCESS";
                }
            } catch (Exception ex) {
                log.error("Unable to send unactivation to licensing servers. Download the activation file and " +
                                "submit manually.",
                        ex);
                unactivationNoticeStr = notice.toBase64();
            }
        }
        return unactivationNoticeStr;
    }

    /**
     * Generates the string for offline deactivation. Does not send the deactivation request
     * to the licensing servers.
     *
     * @return the Base64 encoded deactivation file string.
     */
    public String sendOfflineUnactivation() {
        String unactivateStr = null;
        // Same local unactivation as sendUnactivation, without contacting the service. Returns
        // null when no license was present.
        UnactivationNotice notice = unactivate();
        if (notice != null) {
            unactivateStr = notice.toBase64();
        }

        return unactivateStr;
    }

    /**
     * Clear the license away.
     *
     * @return the unactivation notice
     */
    public UnactivationNotice unactivate() {
        // Captures the CD key before the license is removed, because the notice is built from it
        // afterwards.
        License oldLicense = moduleManager.getLicense();
        CDKey key = (oldLicense == null) ? null : oldLicense.getCDKey();
        SystemHash hash = (oldLicense == null) ? null : oldLicense.getSystemHash();

        if (oldLicense != null) {
            moduleManager.resetTrial();
        }

        File licenseFile = GatewayUtils.getSubFile(home, "license.ipl");

        //We don't need to throw an exception if the file fails to delete. The user could still have the file open
        //or Java doesn't have permissions to delete.
        if (licenseFile.exists()) {
            licenseFile.delete();
        }

        // The license is re-checked after the file is gone, so modules see the unlicensed state.
        getModuleManager().checkLicense();
        if (oldLicense != null) {
            try {
                return new UnactivationNotice(
                    key,
                    SystemInfo.get().getSystemId(),
                    SystemInfo.get().getSystemDetails());
            } catch (Exception e) {
                String msg = "Error creating ActivationRequest.";
                log.error(msg, e);
            }
        }
        return null;
    }

    /**
     * Generates a data-only backup of the gateway into a temporary file.
     *
     * @return the absolute path of the gateway backup file if successfully generated,
     * "FAIL:..." if not
     */
    public String generateGatewayBackup() {
        // Writes a data-only backup to a temp file. On failure the result looks like "FAIL:" +
        // path + ":" + message. The path part is "null" when the temp file itself could not be
        // created.
        String backupFilePath = null;
        FileOutputStream fos = null;
        try {
            File backupFile = createTempFile("gatewayBackupTEMP", ".gwbk");
            backupFilePath = backupFile.getAbsolutePath();
            fos = new FileOutputStream(backupFile);
            if (backupFilePath != null) {
                BackupServlet.generateBackup(this, fos, BackupRestoreDelegate.BackupType.DATA_ONLY);
            }
        } catch (IOException e) {
            backupFilePath = "FAIL:" + backupFilePath + ":" + e.getMessage();
        } catch (Exception e) {
            backupFilePath = "FAIL:" + backupFilePath + ":" + e.getMessage();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        return backupFilePath;
    }

    /**
     * Restores a gateway backup at the specified file path.
     *
     * @param dataDir         The data directory for the Gateway.
     * @param gwbkPath        The file path of the gateway backup to be restored.
     * @param restoreDisabled 'true' if the user has requested the local db to be disabled;
     *                        'false' otherwise.
     * @return the status of the backup file that could or could not have been restored.
     */
    public String restoreBackup(String dataDir, String gwbkPath, boolean restoreDisabled) {
        // Refuses a backup from a newer version. An I/O error while checking returns a message
        // instead of throwing.
        BackupRestoreDelegate restoreDelegate = new BackupRestoreDelegate(this, dataDir, gwbkPath);

        boolean isValid = false;
        try {
            isValid = restoreDelegate.isValidVersion();
        } catch (IOException e) {
            return "Gateway backup not restored " + e.getMessage();
        }

        if (isValid) {
            restoreDelegate.setRestoreDisabled(restoreDisabled);
            return restoreDelegate.restore();
        } else {
            return "This backup was taken from a future Gateway version. It cannot be used in this Gateway.";
        }
    }

    /**
     * Generates an activation request file to be sent manually to activate the gateway.
     *
     * @param cdKeyStr the activation CD key to use; should not be null, its format should not be
     *                 considered valid unless {@link com.garvozo.ignition.common.licensing.CDKey#CDKey(String)}'s constructor
     *                 does not throw an {@link IllegalArgumentException}.
     * @return the activation request string if no exception occured; "FAIL:..." if anything else.
     */
    public String createOfflineActivation(String cdKeyStr) {
        // Any failure, such as a malformed key rejected by the CDKey constructor, comes back as
        // "FAIL:" followed by the exception message.
        String requestContent = null;
        try {
            CDKey cdKey = new CDKey(cdKeyStr);
            ActivationRequest request = new ActivationRequest(
                cdKey,
                SystemInfo.get().getSystemId(),
                SystemInfo.get().getSystemDetails()
                );
            requestContent = request.toBase64();
        } catch (Exception e) {
            requestContent = "FAIL:" + e.getMessage();
        }
        return requestContent;
    }

    /**
     * Add a servlet to the urlmap in Ignition. Note: the servletClass must exist in the Context's classloader, which,
     * very typically, means that it has been loaded by a platform module that is already running.
     */
    public void addServlet(String name, Class<? extends HttpServlet> servletClass) {
        // Servlets are registered through the MapServlet stored in the servlet context; without
        // it, this throws.
        MapServlet mapServlet = (MapServlet) getServletContext().getAttribute(MapServlet.CONTEXT_KEY);

        if (mapServlet == null) {
            throw new NullPointerException("Map servlet not available.");
        }

        mapServlet.addServlet(name, servletClass);
    }

    /**
     * Unlike addServlet, a missing MapServlet only logs a warning.
     */
    public void removeServlet(String name) {
        MapServlet mapServlet = (MapServlet) getServletContext().getAttribute(MapServlet.CONTEXT_KEY);

        if (mapServlet != null) {
            mapServlet.removeServlet(name);
        } else {
            log.warn("Trying to remove servlet \"" + name + "\", but map servlet is gone.");
        }
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return metrics;
    }

    @Override
    protected void onDestroy() {
        // Called by Wicket when the container stops the application. It shuts down without
        // restarting the JVM.
        super.onDestroy();
        log.debug(this + " onDestroy()");
        shutdown("Stopped by container.", false);
    }

    /**
     * Set by the first shutdown call so that later calls, such as onDestroy after restart, return
     * immediately.
     */
    private boolean isShutdown = false;

    /**
     * Shutdown Ignition.
     *
     * @param stopMessage the message to show
     * @param doRestart   determines whether it will attempt to restart the JVM.
     */
    public void shutdown(String stopMessage, boolean doRestart) {
        if (isShutdown) {
            log.debug("Shutdown() was attempted multiple times. Ignoring the second attempt.");
            return;
        }
        isShutdown = true;

        // The stop message is stored after STOPPING is set and is not cleared by STOPPED.
        setState(ContextState.STOPPING);
        stateMessage = stopMessage;

        try {
            // The redundancy manager's active flag is read before anything stops and decides
            // whether project shutdown scripts run.
            shutdownInternal(redundancyManager.isActive());
        } catch (Exception ex) {
            log.error("Error shutting down.", ex);
        } finally {
            // STOPPED is set even if shutdownInternal throws.
            setState(ContextState.STOPPED);
        }

        if (privateExecutors != null) {
            // The values are copied first, because each PrivateEngine.shutdown removes its own
            // entry from privateExecutors while this loop runs.
            List<ExecutionManager> execs = new ArrayList<ExecutionManager>(privateExecutors.values());
            for (ExecutionManager m : execs) {
                m.shutdown();
            }
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }

        ClockDriftDetector.stop();

        // Clears the static instance, then detaches and closes the binary appender installed in
        // init.
        instance = null;
        Logger.getRootLogger().removeAppender(binaryAppender);
        binaryAppender.close();

        if (doRestart) {
            // Only reached from restart; exit code 2 ends the JVM.
            System.exit(2);
        }
    }

    public BinaryAppender getBinaryAppender() {
        return binaryAppender;
    }

    public String getStateMessage() {
        return stateMessage;
    }

    /**
     * Creates a default admin user in the default db authentication source with
     * an 'admin' username and a 'password' password.
     */
    public void resetAdminPassword() {
        // Looks up the user source profile with id 0 and creates it if missing. It then finds or
        // creates the "admin" user, the "Administrator" role and the mapping between them, reusing
        // existing rows so repeated calls do not duplicate them.
        UserSourceProfileRecord authProfile = getPersistenceInterface().find(UserSourceProfileRecord.META, 0l);
        if (authProfile == null) {
            authProfile = getPersistenceInterface().createNew(UserSourceProfileRecord.META);
        }

        authProfile.setLong(UserSourceProfileRecord.Id, 0l);
        this.getPersistenceInterface().save(authProfile);

        InternalUserRecord user = getPersistenceInterface().queryOne(
                new SQuery<InternalUserRecord>(InternalUserRecord.META)
                        .eq(InternalUserRecord.ProfileId, authProfile.getId())
                        .eq(InternalUserRecord.Username, "admin"));

        if (user == null) {
            user = getPersistenceInterface().createNew(InternalUserRecord.META);
        }
        user.setLong(InternalUserRecord.ProfileId, authProfile.getId());
        user.setString(InternalUserRecord.Username, "admin");
        user.setPasswordSha256("password");
        getPersistenceInterface().save(user);

        InternalRoleRecord role = getPersistenceInterface().queryOne(
                new SQuery<InternalRoleRecord>(InternalRoleRecord.META)
                        .eq(InternalRoleRecord.ProfileId, authProfile.getId())
                        .eq(InternalRoleRecord.Rolename, "Administrator"));

        if (role == null) {
            role = getPersistenceInterface().createNew(InternalRoleRecord.META);
        }
        role.setString(InternalRoleRecord.Rolename, "Administrator");
        role.setLong(InternalRoleRecord.ProfileId, authProfile.getId());

        getPersistenceInterface().save(role);


        InternalUserRoleMapping mapping = getPersistenceInterface().queryOne(
                new SQuery<InternalUserRoleMapping>(InternalUserRoleMapping.META)
                        .eq(InternalUserRoleMapping.UserId, user.getUserId())
                        .eq(InternalUserRoleMapping.RoleId, role.getRoleId()));

        if (mapping == null) {
            mapping = getPersistenceInterface().createNew(InternalUserRoleMapping.META);
        }
        mapping.setLong(InternalUserRoleMapping.RoleId, role.getRoleId());
        mapping.setLong(InternalUserRoleMapping.UserId, user.getUserId());
        getPersistenceInterface().save(mapping);

        // Set the global designer/config role names to "Administrator"
        SystemPropertiesRecord properties = getSystemProperties();
        properties.setLong(SystemPropertiesRecord.SystemAuthProfileId, authProfile.getId());
        properties.setString(SystemPropertiesRecord.ConfigRoleName, "Administrator");
        properties.setString(SystemPropertiesRecord.DesignerRoleName, "Administrator");
        getPersistenceInterface().save(properties);
    }

    /*==================================================================================================================
     * Getters and Setters*/

    public Session newSession(Request request, Response response) {
        // Each Wicket session is an SRSession built from the request.
        return new SRSession(request);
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

    @Override
    public Object getModule(String id) {
        // An unknown id throws NullPointerException, and a module that is not RUNNING throws
        // IllegalArgumentException. Only then is the hook returned.
        GatewayModule module = moduleManager.getModule(id);
        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }

        ModuleState state = module.getState();
        if (state != ModuleState.RUNNING) {
            throw new IllegalArgumentException(String.format("Module %s is not running, it is: %s", id, state));
        }
        return module.getHook();
    }

    @Override
    public LicenseState getLicenseState(String id) {
        // Accepts a module that is LOADED as well as RUNNING, unlike getModule.
        GatewayModule module = moduleManager.getModule(id);
        if (module == null) {
            throw new NullPointerException(String.format("Module \"%s\" not found.", id));
        }

        ModuleState state = module.getState();
        if (state != ModuleState.RUNNING && state != ModuleState.LOADED) {
            throw new IllegalArgumentException(String.format("Module %s is not loaded, it is: %s", id, state));
        }

        return module.getInfo().getLicenseState();
    }

    public List<IHomepagePanelDescriptor> getHomepagePanels() {
        // Panels from module hooks come first, in module order. The three platform panels are
        // always appended at the end.
        List<IHomepagePanelDescriptor> panels = new ArrayList<IHomepagePanelDescriptor>();
        ModuleManager manager = getModuleManager();
        List<GatewayModule> gatewayModules = manager.getModules();
        for (GatewayModule module : gatewayModules) {
            // Catch modules right before they are deleted and the hook is removed.
            if (module.getHook() != null) {
                List<? extends IHomepagePanelDescriptor> list = module.getHook().getHomepagePanels();
                if (list != null) {
                    panels.addAll(list);
                }
            }
        }
        panels.add(NativeLauncherHomepagePanel.getDescriptor());
        panels.add(DatabaseHomepagePanel.getDescriptor());
        panels.add(JavaDetectionPanel.getDescriptor());
        return panels;
    }

    @Override
    public DBInterface getLocalDBInterface() {
        // dbManager is null until startupInternal, so these database accessors need startup to
        // have reached it.
        return dbManager.getLocaldbInterface();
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
        return dbManager;
    }

    @Override
    public GatewayProgressManager getProgressManager() {
        return progressManager;
    }

    @Override
    public String getContextName() {
        return getServletContext().getContextPath();
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public String toString() {
        return "Ignition[\"" + getContextName() + "\", state=" + state + "]";
    }

    public String getHomePath() {
        return homePath;
    }

    @Override
    public File getTempDir() {
        return tmpDir;
    }

    public File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix, tmpDir);
    }

    @Override
    public File getHome() {
        return home;
    }

    @Deprecated
    public BundleUtil getBundle() {
        return baseBundle;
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

    /**
     * Returns the global execution manager.
     */
    @Override
    public BasicExecutionEngine getExecutionManager() {
        return executor;
    }

    @Override
    public ExecutionManager createExecutionManager(String name, int threads) {
        synchronized (privateExecutors) {
            if (privateExecutors.containsKey(name)) {
                return privateExecutors.get(name);
            } else {
                BasicExecutionEngine engine = new PrivateEngine(threads, name);
                privateExecutors.put(name, engine);
                return engine;
            }
        }
    }

    public List<BasicExecutionEngine> getPrivateExecutionManagers() {
        // Returns a snapshot, so the caller's list does not change when engines are added or
        // removed.
        synchronized (privateExecutors) {
            return new ArrayList<BasicExecutionEngine>(privateExecutors.values());
        }
    }

    /**
     * An execution engine that unregisters itself upon shutdown.
     */
    private class PrivateEngine extends BasicExecutionEngine {
        PrivateEngine(int threadCount, String name) {
            super(threadCount, name);
        }

        @Override
        public void shutdown() {
            // Removing itself after shutdown lets a later createExecutionManager with the same
            // name build a fresh engine.
            super.shutdown();
            privateExecutors.remove(getName());
        }
    }

    /**
     * Creates a datasource based on the given configs all with the same classloaders that we use internally.
     * *Do not use this method if you do not know what you're doing*.
     *
     * @param props The DBCP specific datasource properties.
     */
    public javax.sql.DataSource createDataSource(Properties props) throws Exception {
        // The DBCP factory is loaded through the JDBC loader so it can see the user's driver jars.
        // A checked or runtime Exception thrown inside the factory is rethrown as itself; anything
        // else stays wrapped in InvocationTargetException.
        Class<?> factoryClazz = jdbcClassloader.loadClass("org.apache.commons.dbcp.BasicDataSourceFactory");
        Method createDataSource = factoryClazz.getMethod("createDataSource", Properties.class);
        try {
            DataSource ds = (DataSource) createDataSource.invoke(null, props);
            return ds;
        } catch (InvocationTargetException ex) {
            if (ex.getTargetException() instanceof Exception) {
                throw (Exception) ex.getTargetException();
            } else {
                throw ex;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuditManager getAuditManager() {
        return auditManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlarmManager getAlarmManager() {
        return alarmManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlertStorageManager getAlertStorageManager() {
        return alertStorageManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AlertNotificationManager getAlertNotificationManager() {
        return alertNotificationManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public UserSourceManager getUserSourceManager() {
        return userSourceManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScheduleManager getScheduleManager() {
        return scheduleManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DatasourceManagerImpl getDatasourceManager() {
        return datasourceManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OPCManagerImpl getOPCManager() {
        return opcManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LaunchManagerImpl getLaunchManager() {
        return launchManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SQLTagsManagerImpl getTagManager() {
        return sqltManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public long getContextStartTime() {
        return contextStartTime;
    }

    public String getThirdPartyScriptModulesHash() {
        return thirdPartyScriptModulesHash;
    }

    public ConfigMenuModel getConfigMenuModel() {
        return configMenuModel;
    }

    @Override
    public SystemPropertiesRecord getSystemProperties() {
        // Loads the row with id 0 on first use and returns the same object until the record
        // listener clears the cache. Callers that modify it share the change with every other
        // caller.
        synchronized (_sysPropsLock) {
            if (_sysProps == null) {
                _sysProps = dbManager.getPersistenceInterface().find(SystemPropertiesRecord.META, 0l);
            }

            return _sysProps;
        }
    }

    @Override
    public int getHttpPort() {
        return httpPort;
    }

    @Override
    public int getHttpsPort() {
        return httpsPort;
    }

    public String getArch() {
        return arch;
    }

    @Override
    public ProjectManagerImpl getProjectManager() {
        return projectManager;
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
    public ScriptManager getScriptManager() {
        return scriptHintsManager.getScriptManager();
    }

    @Override
    public SystemMap getSystemMap() {
        // Returns null unless the context is RUNNING and the redundancy manager has a map.
        // Otherwise the map is tagged with the architecture and annotated by the datasource, OPC,
        // session and module managers.
        SystemMap map = null;
        if (getState() == ContextState.RUNNING) {
            map = redundancyManager.getSystemMap();
            if (map != null) {
                map.setGatewayArch(arch);
                // Give these the chance to annotate the map;
                datasourceManager.updateSystemMap(map);
                opcManager.updateSystemMap(map);
                gatewaySessionManager.updateSystemMap(map);
                moduleManager.updateSystemMap(map);
            }
        }
        return map;
    }

    public List<SystemMap> getSystemMaps() throws Exception {
        final List<SystemMap> ret = new ArrayList<SystemMap>();

        // The peer's map is added only when a local map exists; when the local map is null, the
        // list is empty.
        SystemMap map = getSystemMap();
        if (map != null) {
            ret.add(map);

            map = getRedundancyManager().getPeerSystemMap();
            if (map != null) {
                ret.add(map);
            }
        }

        return ret;
    }

    /**
     * Create a new instance of the {@link XMLDeserializer}, and allow modules to configure on it.
     */
    @Override
    public XMLDeserializer createDeserializer() {
        // Tries each loaded module's class loader in order, and the first that loads the name
        // wins. Failures are not logged. If none succeeds, the default resolution runs.
        ClassNameResolver resolver = new ClassNameResolver() {
            @Override
            protected Class classForNameImpl(String name) throws ClassNotFoundException {
                if (moduleManager != null) {
                    List<ModuleManagerImpl.LoadedModule> modules = moduleManager.getLoadedModulesFull();
                    for (ModuleManagerImpl.LoadedModule module : modules) {
                        try {
                            return module.getClassloader().loadClass(name);
                        } catch (ClassNotFoundException ex) {
                            // dont log it.
                        }
                    }
                }

                return super.classForNameImpl(name);
            }
        };
        XMLDeserializer deserializer = new XMLDeserializer(resolver);
        // Module hooks add their aliases first; the resolver's defaults are added after them.
        if (moduleManager != null) {
            // Ask all of the modules to add their own aliases to the deserializer, if any.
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
     * Returns the function factory, building it first if necessary.
     */
    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        // Built on first request if no module event has built it yet.
        if (expressionFactory == null) {
            configureFunctionFactory();
        }

        return expressionFactory;
    }

    /**
     * Rebuilds the function factory, letting each module's hook configure it.
     */
    protected void configureFunctionFactory() {
        // A new factory layered over the shared default is built each time, and every module that
        // has a hook adds its functions. Modules without a hook contribute nothing.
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

    /**
     * Returns the pack200 system jars, keyed by name.
     */
    public Map<String, JarFile> getSystemJars() {
        return systemJars;
    }

    /**
     * Returns the system jar with the given name that is not pack200 compressed.
     *
     * @param name The name of the jar file.
     * @return the jar, or null if there is none.
     */
    public JarFile getUnpackedSystemJar(String name) {
        JarFile theJar = null;
        // Null before initSystemJars runs. An unknown name also gives null.
        if (unpackedSystemJars != null)
            theJar = unpackedSystemJars.get(name);
        return theJar;
    }

    @Override
    public ModuleServicesManager getModuleServicesManager() {
        return moduleServicesManager;
    }

    @Override
    public LicenseManager getLicenseManager() {
        // The module manager serves as the license manager.
        return moduleManager;
    }

    @Override
    public void setResponseConfigPanel(ConfigPanel responsePanel) {
        // Needs an active Wicket request cycle. It replaces the current response page with Config
        // wrapping the panel.
        RequestCycle.get().setResponsePage(new Config(responsePanel));
    }

    public void startActivation() {
        setResponseConfigPanel(new PurchaseOrActivatePage());
    }

    public ScriptHintsManager getScriptHintsManager() {
        return scriptHintsManager;
    }

    public String getLibDirPath() {
        return libDir.getPath();
    }

    /**
     * Tries Wicket's resolver first, and falls back to the module manager only on
     * ClassNotFoundException. If the module manager also returns null, the first exception is
     * rethrown.
     */
    private class SRClassResolver implements IClassResolver {

        IClassResolver originalResolver;

        SRClassResolver(IClassResolver originalResolver) {
            this.originalResolver = originalResolver;
        }

        @Override
        public Class<?> resolveClass(String className) throws ClassNotFoundException {

            Class clazz = null;

            try {
                clazz = originalResolver.resolveClass(className);
            } catch (ClassNotFoundException e) {
                clazz = moduleManager.resolveClass(className);
                if (clazz == null) {
                    throw e;
                }
            }

            return clazz;
        }

        @Override
        public Iterator<URL> getResources(String name) {
            // If Wicket's resolver finds any resource with that name, only those are returned.
            // Otherwise the module manager's resources are gathered, and an I/O error is wrapped
            // in a WicketRuntimeException.
            Iterator<URL> iter = originalResolver.getResources(name);

            if (iter.hasNext()) {
                return iter;
            }

            final Set<URL> collection = new HashSet<URL>();

            try {
                moduleManager.findResources(name, collection);
                return collection.iterator();
            } catch (IOException ex) {
                throw new WicketRuntimeException(ex);
            }
        }

        /**
         * {@inheritDoc}
         */
        public ClassLoader getClassLoader() {
            // Uses the thread's context class loader, or this class's loader when the thread has
            // none.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = SRContext.class.getClassLoader();
            }
            return loader;
        }
    }

    /**
     * Serializable holder that carries the requested locale.
     */
    public static class SystemMapRequest implements Serializable {

        Locale locale;

        public SystemMapRequest(Locale inLocale) {
            this.locale = inLocale;
        }

        public Locale getLocale() {
            return locale;
        }
    }

    /**
     * Returns a handle to the {@link PerformanceMonitor} for this context.
     **/
    @Override
    public PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    /**
     * Prunes files whose names contain ".log.html." and keeps the 20 most recent by modification
     * time. Sorting is ascending, so the oldest come first. With 25 such files, the first 5 are
     * deleted. Files that cannot be deleted are logged and counted as not deleted.
     */
    private class LogfileMaintenance implements Runnable, FileFilter, Comparator<File> {

        private final int MAX_FILES = 20;

        @Override
        public void run() {
            // Skipped while the context is starting or stopping.
            if (getState() == ContextState.RUNNING) {
                File logsDir = getLogsDir();
                if (!logsDir.exists()) {
                    Logger.getLogger(getClass()).error("No logs directory found.");
                    return;
                }

                File[] files = logsDir.listFiles(this);
                if (files.length > MAX_FILES) {
                    Arrays.sort(files, this);
                    int deleted = 0;
                    for (int i = 0; i < (files.length - MAX_FILES); i++) {
                        if (files[i].delete()) {
                            deleted++;
                        } else {
                            Logger.getLogger(getClass()).warn("Unable to delete old log file: " + files[i].getPath());
                        }
                    }
                    Logger.getLogger(getClass()).debug("Deleted " + deleted + " old log files.");
                }
            }
        }

        @Override
        public boolean accept(File f) {
            return f.isFile() && f.getName().contains(".log.html.");
        }

        @Override
        public int compare(File o1, File o2) {
            // Orders files oldest first by modification time; the run method relies on this order.
            return new Long(o1.lastModified()).compareTo(o2.lastModified());
        }
    }


    public File getLibDir() {
        return libDir;
    }

    @Override
    public File getUserlibDir() {
        return userlibDir;
    }

    public File getLogsDir() {
        return logsDir;
    }

    public File getEtcDir() {
        return etcDir;
    }

    /*==================================================================================================================
     * Other fields and private classes
     */

    private BinaryAppender binaryAppender;

    /**
     * performanceMonitor supplies the values that perfStatusTags publishes; metrics is returned by
     * getMetricRegistry.
     */
    PerformanceMonitor performanceMonitor = new PerformanceMonitor();
    PerformanceStatusTagManager perfStatusTags = new PerformanceStatusTagManager();
    MetricRegistry metrics = new MetricRegistry();

    /**
     * shutdownHooks is null whenever no hooks are pending; services stays null until
     * initPlatformModuleServices runs.
     */
    private Version latestPlatformVersion;
    private List<Thread> shutdownHooks;
    List<PlatformModuleService> services;

    /**
     * Publishes four system status tags. refresh runs every five seconds from the executor task
     * set up in startupInternal.
     */
    protected class PerformanceStatusTagManager extends AbstractGWSubStatusTagManager {

        private final String CPU = "Performance/CPU Usage";
        private final String MEM_USE = "Performance/Memory Usage";
        private final String MEM_MAX = "Performance/Max Memory";
        private final String MEM_UTIL = "Performance/Memory Utilization";

        @Override
        protected void setupTags() {
            cfg(CPU, DataType.Float8);
            cfg(MEM_USE, DataType.Int8);
            cfg(MEM_MAX, DataType.Int8);
            cfg(MEM_UTIL, DataType.Float8);
        }

        @Override
        public void refresh() {
            long curMem = getPerformanceMonitor().getCurrentMemoryUsage();
            long maxMem = getPerformanceMonitor().getMaxMemory();
            // Memory utilization is a ratio, not a percentage. For example, 512 MB used of a 2048
            // MB maximum gives 0.25.
            double memUtil = (double) curMem / (double) maxMem;

            val(CPU, getPerformanceMonitor().getCpuUsage());
            val(MEM_USE, curMem);
            val(MEM_MAX, maxMem);
            val(MEM_UTIL, memUtil);
        }
    }

    public NativeLibraryManager getNativeLibraryManager() {
        return moduleExportsClassLoader;
    }

    @Override
    public NativeLaunchManager getNativeLaunchManager() {
        return nativeLaunchManager;
    }

    /**
     * Creates the user-source and project tables first, because the default system properties row
     * refers to them. It then brings the SystemPropertiesRecord schema up to date and builds a
     * default row with id 0. Only a new database gets the freshly created auth profile id. Finally
     * the row is handed to ensureRecordExists.
     */
    private void initSysProps(UserSourceManagerImpl userSourceManager, ProjectManagerImpl projectManager)
            throws Exception {
        // Need to ensure that tables exist before inserting system.properties row
        long newProfileId = userSourceManager.createTable(this);
        projectManager.createTable(this);

        getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{SystemPropertiesRecord.META});

        SystemPropertiesRecord defaultSystemProps = getLocalPersistenceInterface().createNew(SystemPropertiesRecord.META);
        defaultSystemProps.setLong(SystemPropertiesRecord.Id, 0l);

        if (getSchemaUpdater().isNewDatabase()) {
            defaultSystemProps.setLong(SystemPropertiesRecord.SystemAuthProfileId, newProfileId);
        }

        getSchemaUpdater().ensureRecordExists(defaultSystemProps);
    }

    @Override
    public MessageDispatchManager getMessageDispatchManager() {
        return messageDispatchManager;
    }

    /**
     * Called from a field initializer during construction, so an override runs before any subclass
     * fields are set.
     */
    protected Logger getLogger() {
        return Logger.getLogger(SRContext.class);
    }

    /**
     * A handler to be run when a file in the PyLib is changed on the filesystem.
     */
    @SuppressWarnings("unchecked")
    private class ThirdPartyScriptModulesChangeListener implements Runnable {
        /**
         * keys maps each watch key to its directory, because events carry only the entry name
         * relative to that directory. The timer's single thread runs the debounced broadcast
         * tasks.
         */
        WatchService watcher;
        Timer countdown;
        TimerTask broadcast;
        HashMap<WatchKey, Path> keys;


        /**
         * Prepare to listen for changes to files or folders in the given directory.
         *
         * @param dir The dir to watch.
         * @throws java.io.IOException If we cannot access the directory.
         */
        ThirdPartyScriptModulesChangeListener(Path dir) throws IOException {
            watcher = FileSystems.getDefault().newWatchService();
            keys = new HashMap<WatchKey, Path>();
            // Daemon timer, so a pending broadcast does not keep the JVM alive.
            countdown = new Timer("PyFile_ChangeNotifier", true);
            registerAll(dir);
        }

        /**
         * Register the given directory, and all its sub-directories, with the
         * WatchService.
         */
        private void registerAll(final Path start) throws IOException {
            // register directory and sub-directories
            java.nio.file.Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
                // Called for every directory in the tree, including the starting one, so changes
                // anywhere under pylib are reported.
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                    throws IOException
                {
                    register(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        }

        private void register(Path dir) throws IOException {
            // Each directory is watched for entries being created, deleted or modified.
            WatchKey key = dir.register(watcher,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
            keys.put(key, dir);
        }

        @Override
        public void run() {
            // Blocks until some directory has events. An interrupt ends the thread.
            while(true) {
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException x) {
                    return;
                }

                Path dir = keys.get(key);
                // A key not in the map is skipped without being reset.
                if (dir == null) {
                    continue;
                }

                for (WatchEvent<?> event: key.pollEvents()) {
                    WatchEvent.Kind kind = event.kind();

                    // skip overflow events
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    // Context for directory entry event is the file name of entry
                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
                    Path name = ev.context();
                    Path child = dir.resolve(name);

                    // if directory is created, then register it and its sub-directories
                    try {
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                            // A newly created directory and everything below it are registered, so
                            // later changes inside it are also seen. Symbolic links are not
                            // followed.
                            if (java.nio.file.Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                                registerAll(child);
                            }
                        }
                        //Wait for ~2 seconds for additional file change events
                        //before updating modules, so that a burst of changes
                        //results in a single update.
                        if(broadcast != null) {
                            broadcast.cancel();
                        }
                        broadcast = new TimerTask() {

                            // Re-zips and re-hashes pylib, notifies gateway sessions, clears the
                            // script manager's third-party modules, then posts
                            // ExternalScriptsChangedEvent. Errors are printed to standard error.
                            public void run() {
                                try {
                                    zipThirdPartyScriptModulesAndCalcHash();

                                    getGatewaySessionManager()
                                            .sendNotification(
                                                    6, "",
                                                    "ScriptModulesChanged",
                                                    null
                                            );

                                    getScriptManager().clearThirdPartyModules();

                                    getEventBus().post(new ExternalScriptsChangedEvent());
                                } catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        countdown.schedule(broadcast, 2000);
                    } catch (Exception x) {
                    }
                }

                // reset key and remove from set if directory no longer accessible
                boolean valid = key.reset();
                // An invalid key means its directory is gone, so the key is dropped. When no
                // watched directory remains, the loop ends and the thread exits.
                if (!valid) {
                    keys.remove(key);

                    // all directories are inaccessible
                    if (keys.isEmpty()) {
                        break;
                    }
                }
            }
        }
    }
}
