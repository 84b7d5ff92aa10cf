/*
 * Shared startup logic for a launcher. It resolves a data folder (APP_HOME) from an app.home
 * argument, a launcher.properties file or OS-specific locations, records an optional config.json
 * override, and applies arguments to a launcher config bean. A file URI or deep-link URI argument
 * is routed to subclass parsers that return an application config. Parse failures are recorded
 * through BaseLauncherApplication.addPreLaunchError and return an empty result rather than
 * throwing. The constructor reads the static LAUNCH_JSON, LOGFILE_NAME and LOGGER, and
 * handleArgsOverrides reads DEEP_LINK_SCHEME_AND_EXT, so these statics must be assigned before an
 * instance is built or the arguments are processed.
 */
package com.garvozo.ignition.launcher.common.launch.base;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.d13n.LaunchLoggerLogger;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.security.d13n.CompositeClassRejectListFilter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

/**
 * T is the per-application config, U the global config, and V the launcher config that holds both;
 * subclasses supply the three parsers at the bottom of the class.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class BaseLauncher<
    T extends BaseApplicationConfig,
    U extends BaseGlobalConfig,
    V extends BaseLauncherConfig<T, U>> {

    public final static String SYSTEM_DATA_FOLDER = "clientlauncher-data";

    // The three candidate folders are resolved once, when the class loads, against the working
    // directory at that moment: one level up, the directory itself, and three levels up.
    private final static String LOCAL_DATA_FOLDER = new File("..").getAbsolutePath() + File.separator + SYSTEM_DATA_FOLDER;
    private final static String WINDOWS_LOCAL_DATA_FOLDER = new File(".").getAbsolutePath() + File.separator + SYSTEM_DATA_FOLDER;
    private final static String MAC_LOCAL_DATA_FOLDER = new File("../../..").getAbsolutePath() + File.separator + SYSTEM_DATA_FOLDER;
    public final static String LEGACY_LAUNCH_XML = "launch.xml";

    // Loaded during class initialisation, so a missing "launchercommon" bundle fails class loading
    // before any launcher code runs.
    public static final ResourceBundle COMMON_BUNDLE = ResourceBundle.getBundle("launchercommon");

    //system settings
    public static String APP_HOME = ".";
    // Null until assigned; the constructor passes this value to setAndGetAppHome as the launch
    // file name to search for.
    public static String LAUNCH_JSON;

    public static String LAUNCHER_SH;
    public static String LAUNCHER_NAME;
    public static String DEEP_LINK_SCHEME_AND_EXT;
    public static String LAUNCHER_EXEC_MAC;
    public static String LAUNCHER_EXEC_LINUX;
    public static String LAUNCHER_EXEC_WINDOWS;
    public static String LAUNCHER_LEGACY_DOWNLOAD_PATH;
    public static String LAUNCHER_DOWNLOAD_PATH;
    public static String LOGFILE_NAME;
    public static String CONFIG_DIR;

    public static boolean REDUNDANCY_SUPPORTED;

    public static ResourceBundle LAUNCHER_BUNDLE;
    public static String OVERRIDDEN_JSON_CONFIG;

    public static LaunchLogger LOGGER;

    public static String DEFAULT_LAUNCHER_ICON;
    public static String DEFAULT_APPLICATION_ICON;

    // The launcher.version system property wins; otherwise the manifest Implementation-Version is
    // used, and "dev" when the package has none.
    public static final String VERSION = System.getProperty("launcher.version",
            BaseLauncher.class.getPackage().getImplementationVersion() == null ? "dev" :
                    BaseLauncher.class.getPackage().getImplementationVersion());

    // Looks up LAUNCHER_BUNDLE first so a launcher can override common text, then COMMON_BUNDLE; a
    // key found in neither comes back wrapped in markers, e.g. "Foo" gives "¿Foo?".
    public static String bundleGet(String key) {
        String value;
        if (LAUNCHER_BUNDLE != null && LAUNCHER_BUNDLE.containsKey(key)) {
            value = LAUNCHER_BUNDLE.getString(key);
        } else if (COMMON_BUNDLE.containsKey(key)) {
            value = COMMON_BUNDLE.getString(key);
        } else {
            value = String.format("¿%s?", key);
        }
        return value;
    }

    // Missing keys return the marker unformatted; a value whose pattern does not fit the supplied
    // values (IllegalFormatException) also falls back to the marker instead of throwing.
    public static String bundleGetFormatted(String key, Object... values) {
        String keyValue = bundleGet(key);
        if (String.format("¿%s?", key).equals(keyValue)) {
            return keyValue;
        }
        try {
            return String.format(keyValue, values);
        } catch (IllegalFormatException e) {
            return String.format("¿%s?", key);
        }
    }

    protected String setAndGetAppHome(String[] args, String launchJson) {
        // Accepts "app.home=..." with or without a leading -D, from the command line or
        // launcher.properties; a null logger means a properties read failure is silently skipped.
        Optional<String> appHomeProp = addPropFileArguments(args, null).stream().filter(a -> a.matches("^(-D)?app\\.home=.*")).findFirst();
        if (appHomeProp.isPresent()) {
            String appHome = appHomeProp.get();
            // Only the text between the first and second '=' is kept, and %20 becomes a space,
            // e.g. "-Dapp.home=/opt/my%20data" gives "/opt/my data".
            setLaunchAndApp(LAUNCH_JSON, appHome.split("=")[1].replace("%20", " "));
            return APP_HOME;
        } else {
            return setAppHome(launchJson);
        }
    }

    // Each of the three local folders is chosen only when the launch JSON already exists in it.
    // The checks run in this order: Windows "." folder, then ".." on any OS, then Mac "../../..".
    // Failing all of these, a folder is picked from the user home.
    private String setAppHome(String launchJson) {

        File localLaunchFile = new File(LOCAL_DATA_FOLDER, launchJson);
        File windowsLocalLaunchFile = new File(WINDOWS_LOCAL_DATA_FOLDER, launchJson);
        File macLocalLaunchFile = new File(MAC_LOCAL_DATA_FOLDER, launchJson);
        File appHome;

        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (os.contains("win") && windowsLocalLaunchFile.exists()) {
            appHome = new File(WINDOWS_LOCAL_DATA_FOLDER);
        } else if (localLaunchFile.exists()) {
            appHome = new File(LOCAL_DATA_FOLDER);
        } else if (os.contains("os x") && macLocalLaunchFile.exists()) {
            appHome = new File(MAC_LOCAL_DATA_FOLDER);
        } else {
            String userHomeString = System.getProperty("user.home");
            // On Windows, fall back to USERPROFILE when user.home holds an unexpanded variable
            if (userHomeString.contains("%") && os.contains("win")) {
                userHomeString = System.getenv("USERPROFILE");
            }
            File home = new File(userHomeString);
            if (home.exists() && home.isDirectory()) {
                // On Mac, prefer an existing data folder directly in the home path
                if (os.contains("mac") && new File(userHomeString, SYSTEM_DATA_FOLDER).exists()) {
                    appHome = new File(userHomeString, SYSTEM_DATA_FOLDER);
                } else {
                    appHome = LaunchUtil.getRedirectedCacheDir().resolve(SYSTEM_DATA_FOLDER).toFile();
                    // make sure the directory exists
                    if (!appHome.exists()) {
                        appHome.mkdirs();
                    }
                }
            } else {
                // A missing or non-directory home leaves nowhere to store data, so startup is
                // aborted.
                throw new RuntimeException(String.format("FATAL - home directory at %s is not usable.", userHomeString));
            }
        }
        setLaunchAndApp(launchJson, appHome.getPath());
        return APP_HOME;
    }

    // Appending the separator lets callers build paths by plain concatenation, as
    // getJsonConfigPath does with APP_HOME + LAUNCH_JSON.
    protected synchronized static void setLaunchAndApp(String launchJson, String appHome) {
        LAUNCH_JSON = launchJson;
        APP_HOME = (appHome + File.separator);
    }

    // Unlike app.home, the key must start the argument, so "-Dconfig.json=..." is not matched.
    // When no argument matches, OVERRIDDEN_JSON_CONFIG keeps its previous value.
    protected void findOverrideJsonConfigPath(String[] args) {
        String configJson = "";
        Optional<String> configJsonProp = addPropFileArguments(args, null).stream().filter(a -> a.matches("^config\\.json=.*")).findFirst();
        if (configJsonProp.isPresent()) {
            configJson = configJsonProp.get().split("=")[1].replace("%20", " ");
            setOverriddenJsonConfig(configJson);
        }
    }

    protected synchronized static void setOverriddenJsonConfig(String configPath) {
        OVERRIDDEN_JSON_CONFIG = configPath;
    }

    // A null or blank override is ignored and the default path under APP_HOME is returned.
    public static String getJsonConfigPath() {
        if (OVERRIDDEN_JSON_CONFIG != null && !OVERRIDDEN_JSON_CONFIG.isBlank())
            return OVERRIDDEN_JSON_CONFIG;
        return APP_HOME + LAUNCH_JSON;
    }

    // Returns a new mutable list: the given arguments first, then each line of
    // ../Resources/launcher.properties, relative to the working directory. A read failure only
    // logs when a logger is given, and the command-line arguments are still returned.
    private static List<String> addPropFileArguments(String[] arguments, LaunchLogger logger) {
        List<String> args = new ArrayList<>(Arrays.asList(arguments));

        File newConfig = new File ( ".." + File.separator +  "Resources" + File.separator + "launcher.properties" );

        if (newConfig.exists()) {
            try {
                args.addAll(FileUtils.readLines(newConfig, StandardCharsets.UTF_8));
            } catch ( IOException e ) {
                if (logger != null) {
                    logger.errorf("Unable to read launcher.properties file. Launching normally");
                }
            }
        }

        return args;
    }

    // Returns true when an application override was chosen. For file or deep-link URIs this is
    // only when a config was parsed; for application= arguments it is always true. Precedence: a
    // URI argument, then any application= argument, then the global settings.
    protected boolean handleArgsOverrides(V launcherBean, String[] arguments, LaunchLogger logger) {
        boolean applicationOverrideExists = false;
        List<String> args = addPropFileArguments( arguments, logger);

        // Set log level before the general processing
        args.forEach( arg -> {
            // Matched anywhere in any argument. Level.valueOf throws IllegalArgumentException for
            // an unknown level name, and nothing here catches it.
            if ( arg.contains("logger.level=") ) {
                LaunchLogger.Level level = LaunchLogger.Level.valueOf(arg.split("=")[1].toUpperCase(Locale.ROOT));
                LOGGER.infof("Updating logging level to %s", level);
                logger.setRootLoggerLevel(level);
            }
        });


        // Only the real command-line arguments are scanned for a URI, not lines from
        // launcher.properties; the first one that StringUtils.uriOf can parse is taken.
        Optional<URI> firstUriArgument =
                Arrays.stream( arguments )
                        .map(StringUtils::uriOf)
                        .flatMap(Optional::stream)
                        .findFirst();

        // A URI without a scheme skips this branch and falls through to the application= and
        // global checks below.
        if (firstUriArgument.isPresent() && firstUriArgument.get().getScheme() != null) {
            URI uri = firstUriArgument.get();
            String scheme = uri.getScheme();
            if ( "file".equalsIgnoreCase( scheme ) ) {
                Optional<T> appBean = handleFileAssociation(uri);
                if (appBean.isPresent()) {
                    launcherBean.setOverrideTargetedApplication(appBean.get());
                    applicationOverrideExists = true;
                }
            } else if ( DEEP_LINK_SCHEME_AND_EXT.equalsIgnoreCase( scheme )) {
                Optional<T> appBean = handleDeepLink(uri);
                if (appBean.isPresent()) {
                    launcherBean.setOverrideTargetedApplication(appBean.get());
                    applicationOverrideExists = true;
                }
            } else {
                // An unsupported scheme sets no override, so the method returns false after
                // recording the error.
                BaseLauncherApplication.addPreLaunchError("Incompatible DeepLink Scheme", String.format("The supplied deeplink scheme '%s' is not supported", scheme),true);
            }
        } else if (args.stream().anyMatch(arg -> arg.contains("application="))) {
            // Gets the combined list, so application= entries from launcher.properties are
            // processed as well.
            handleApplicationOverrides(launcherBean, args.toArray(new String[0]), logger);
            applicationOverrideExists = true;
        } else {
            U globalConfig = launcherBean.getGlobalLaunchConfigBean();

            Map<String, Consumer<String>> overrides = new HashMap<>();
            overrides.put("lock.configuration", (val) -> globalConfig.setLockConfiguration(Boolean.parseBoolean(val)));
            overrides.put("multicast.address", globalConfig::setMulticastAddress);
            overrides.put("multicast.port", (val) -> globalConfig.setMulticastReceivePort(Integer.parseInt(val)));

            // Strips a leading -D in place, then splits on '='. Exactly two parts are required, so
            // "multicast.port=5000" calls setMulticastReceivePort(5000), while "a=b=c" or "flag"
            // is logged as unsplittable. Unknown keys go to ignore, and a non-numeric
            // multicast.port throws NumberFormatException.
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i).startsWith("-D")) {
                    args.set(i, args.get(i).substring(2));
                }
                logger.debugf("arg[%d]:%s", i, args.get(i));
                String[] arg = args.get(i).split("=");
                if (arg.length == 2) {
                    overrides.getOrDefault(arg[0], BaseLauncher::ignore).accept(arg[1]);
                } else {
                    logger.infof("unsplittable argument '%s' found. Arguments should be in the form of KEY=VALUE", args.get(i));
                }
            }
        }

        return applicationOverrideExists;
    }

    // new File(URI) throws IllegalArgumentException for URIs that do not map to a local file.
    // Every failure, including a missing or unreadable file, records a pre-launch error and
    // returns empty. The narrower catches must stay ahead of the final Exception catch.
    protected Optional<T> handleFileAssociation( URI fileURI ) {
        try {
            File file = new File(fileURI);
            if (file.exists() && file.canRead()) {
                return parseFileAssociationJson( file );
            } else {
                BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.Missing.Header"), BaseLauncher.bundleGet("Shortcut.Missing.Message"), true);
            }
        } catch (IllegalArgumentException e) {
            LOGGER.warnf("File association URI parsing error", e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.FilePathError.Header"), BaseLauncher.bundleGetFormatted("Shortcut.FilePathError.Message", fileURI), true);
        } catch ( IOException e) {
            // Rebuilding the File is safe here because the same construction already succeeded
            // before the read failed.
            File f = new File(fileURI);
            LOGGER.warnf("Unable to access/read the shortcut file '%s'", f, e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.ReadError.Header"), BaseLauncher.bundleGetFormatted("Shortcut.ReadError.Message", f.getName()), true);
        } catch (JsonParseException e) {
            File f = new File(fileURI);
            LOGGER.warnf("Unable to parse the shortcut file '%s'", f, e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.Invalid.Header"), BaseLauncher.bundleGetFormatted("Shortcut.Invalid.Message", f.getName()), true);
        } catch (StringUtils.PatternConformanceException e) {
            LOGGER.errorf("File Association field error", e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.FieldError.Header"), BaseLauncher.bundleGet("Shortcut.FieldError.Message"), true);
        } catch (Exception e) {
            LOGGER.errorf("Shortcut launch error", e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Shortcut.LaunchError.Header"), BaseLauncher.bundleGet("Shortcut.LaunchError.Message"), true);
        }
        return Optional.empty();
    }

    // Mirrors handleFileAssociation: each exception type maps to its own bundle message pair, and
    // any failure yields an empty result.
    protected Optional<T> handleDeepLink(URI deepLink) {
        try {
            return parseDeepLinkLaunch(deepLink);
        } catch (GatewayAddress.GatewayAddressFormatException e) {
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Deeplink.Invalid.Header"), BaseLauncher.bundleGetFormatted("Deeplink.Invalid.Message", deepLink.toString()), true);
        } catch (StringUtils.PatternConformanceException e) {
            LOGGER.errorf("Field conformance error", e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Deeplink.FieldError.Header"), BaseLauncher.bundleGet("Deeplink.FieldError.Message"), true);
        } catch (Exception e) {
            LOGGER.errorf("DeepLink launch error", e);
            BaseLauncherApplication.addPreLaunchError(BaseLauncher.bundleGet("Deeplink.LaunchError.Header"), BaseLauncher.bundleGet("Deeplink.LaunchError.Message"), true);
        }
        return Optional.empty();
    }


    // abstracted handlers to be implemented by subclasses

    protected abstract void handleApplicationOverrides(V launcherBean, String[] arguments, LaunchLogger logger);

    // The declared exceptions are those handleFileAssociation turns into specific user messages;
    // anything else gets the generic launch-error message.
    protected abstract Optional<T> parseFileAssociationJson( File f ) throws IOException, JsonParseException, StringUtils.PatternConformanceException;

    // GatewayAddressFormatException and PatternConformanceException get dedicated messages in
    // handleDeepLink; other exceptions fall to the generic one.
    protected abstract Optional<T> parseDeepLinkLaunch(URI deepLink) throws GatewayAddress.GatewayAddressFormatException, StringUtils.PatternConformanceException;


    //helpers
    protected static void ignore(Object ignored) { }

    // Logs the argument at warning level with an "Unknown argument supplied" prefix.
    protected static void logIncorrectArg(Object arg, LaunchLogger logger) {
        logger.warnf( String.format( "Unknown argument supplied: %s" , arg ) );
    }

    // Order matters: app home, then config override, then log file location, then the class
    // reject-list filter, which reads from under the app home.
    protected BaseLauncher(
        String[] args
    ) {

        // Installed first so that any uncaught exception during the remaining setup is still
        // logged.
        Thread.setDefaultUncaughtExceptionHandler(new LaunchLogger.RuntimeExceptionLogger());

        // App home must be set before the log file location is set
        String appHomePath = setAndGetAppHome(args, LAUNCH_JSON);
        // Runs after app home is resolved, but only records the path; getJsonConfigPath decides
        // later between it and APP_HOME + LAUNCH_JSON.
        findOverrideJsonConfigPath(args);

        // LOGGER must already be assigned or this line throws NullPointerException.
        LOGGER.setLogFileLocation(APP_HOME + LOGFILE_NAME);

        LaunchLogger logger = LaunchLogger.newBuilder().build("launcher.CompositeClassRejectListFilter");

        // Boolean.getBoolean reads the system property
        // "launcher.CompositeClassRejectListFilter.debug"; when it is "true", both this logger and
        // the root logger drop to DEBUG.
        if (Boolean.getBoolean(String.format("%s.debug", logger.getName()))) {
            logger.setLoggerLevel(LaunchLogger.Level.DEBUG);
            logger.setRootLoggerLevel(LaunchLogger.Level.DEBUG);
        }

        LaunchLoggerLogger llLogger = new LaunchLoggerLogger(logger);
        // A per-user reject list is read from d13n/class-reject-list under the resolved app home,
        // e.g. "<app home>/d13n/class-reject-list".
        Path pathToUserRejectList = Path.of(appHomePath).resolve("d13n").resolve("class-reject-list");
        CompositeClassRejectListFilter.initialize(llLogger, pathToUserRejectList);
    }
}
