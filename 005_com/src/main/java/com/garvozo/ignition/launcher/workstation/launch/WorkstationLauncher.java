/*
 * Starts the Perspective Workstation desktop launcher. A static block fills the shared
 * BaseLauncher settings. The constructor then sets JxBrowser system properties, loads or defaults
 * the JSON launch configuration, applies command-line overrides, and hands the configuration to
 * the JavaFX WorkstationApplication. Overrides from the deprecated application= argument, shortcut
 * files and deep links are parsed through the overridden hooks below. The static overridden flag,
 * set during construction, later tells stop whether to write the configuration.
 */
package com.garvozo.ignition.launcher.workstation.launch;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.utils.ExportUtil;
import com.garvozo.ignition.launcher.common.utils.GatewayAddress;
import com.garvozo.ignition.launcher.common.utils.ImageUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.OS;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.workstation.model.WorkstationApplicationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationBean;
import com.garvozo.ignition.launcher.workstation.model.WorkstationGlobalConfig;
import com.garvozo.ignition.launcher.workstation.model.WorkstationShortcutData;
import com.garvozo.ignition.launcher.workstation.ui.WorkstationApplication;
import com.garvozo.ignition.launcher.workstation.utils.DeepLinkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

public class WorkstationLauncher extends BaseLauncher<WorkstationApplicationBean, WorkstationGlobalConfig, WorkstationBean> {

    public static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(WorkstationLauncher.class);
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("workstation");
    /**
     * Read from the system property ignition.timeout, so -Dignition.timeout=30 gives 30; when the
     * property is absent or not numeric, Integer.getInteger yields 10.
     */
    public static final int TIMEOUT = Integer.getInteger("ignition.timeout", 10);
    public static final Version ORIGINATION_PLATFORM_VERSION = new Version(8, 1, 0, 0);

    static {
        LAUNCH_JSON = "workstation.json";
        LAUNCHER_SH = "perspectiveworkstation.sh";
        LAUNCHER_EXEC_LINUX = "Perspective Workstation";
        LAUNCHER_EXEC_MAC = "Perspective Workstation";
        LAUNCHER_NAME = "Perspective Workstation";
        DEEP_LINK_SCHEME_AND_EXT = "perspective";
        LOGFILE_NAME = "workstation.log";
        CONFIG_DIR = "workstation";
        LAUNCHER_EXEC_WINDOWS = System.getProperty("launch4j.exefile");
        LAUNCHER_LEGACY_DOWNLOAD_PATH = "/web/perspective-workstation";
        LAUNCHER_DOWNLOAD_PATH = "/app/home/perspective/download";
        DEFAULT_LAUNCHER_ICON = "Workstation";
        DEFAULT_APPLICATION_ICON = "launcher";
        REDUNDANCY_SUPPORTED = true;
        BaseLauncher.LOGGER = LOGGER;
        LAUNCHER_BUNDLE = WorkstationLauncher.BUNDLE;
    }

    /**
     * Set by the constructor from handleArgsOverrides; when true, stop exits without writing the
     * configuration.
     */
    private static boolean overridden = false;

    /**
     * Holds "ERR" until the constructor replaces it with the configuration's UUID.
     */
    public static String DEVICE_IDENTIFIER = "ERR";

    /**
     * Replaced by setDebugPort when a debugPort override falls in the accepted range.
     */
    public static int DEBUG_PORT = 9224;

    public static void main(String[] args) {
        new WorkstationLauncher(args);
    }

    WorkstationLauncher(String[] args) {
        super(args);
        WorkstationBean launchConfigBean = null;

        //log jxBrowser internals before they are initialized
        if (System.getProperty("ignition.jxBrowser.logLevel") != null) {
            System.setProperty("jxbrowser.logging.file",
                    LaunchUtil.getRedirectedCacheDir()
                            .resolve("clientlauncher-data")
                            .resolve("workstation-browser.log")
                            .toAbsolutePath()
                            .toString()
            );
        }

        // Configure touch screen mode on Linux
        if (OS.isLinux()) {
            String legacyProp = "jxbrowser.linux.touch.screen";
            String modernProp = "jxbrowser.linux.touch.screen.mode.enabled";

            // Check for the legacy property and migrate it if it exists
            String legacyValue = System.getProperty(legacyProp);
            // Migration example: -Djxbrowser.linux.touch.screen=false becomes
            // jxbrowser.linux.touch.screen.mode.enabled=false and the legacy key is cleared, so
            // the check below leaves it false instead of forcing true.
            if (legacyValue != null) {
                System.clearProperty(legacyProp);
                System.setProperty(modernProp, legacyValue);
            }

            // Enable touch mode unless it has been explicitly configured
            String modernValue = System.getProperty(modernProp);
            if (modernValue == null) {
                System.setProperty(modernProp, "true");
            }
        }

        File launchFile = new File(getJsonConfigPath());
        // A missing file is not treated as an error; only a failed read is logged.
        if (launchFile.exists()) {
            try {
                launchConfigBean = JsonUtils.readObject(launchFile, WorkstationBean.class);
            } catch (IOException e) {
                LOGGER.warnf("failed to load launch configs from %s.", launchFile.getAbsolutePath());
            }
        }
        // A missing or unreadable config file, or one without its global section, falls back to
        // defaults rather than aborting startup.
        if (launchConfigBean == null || launchConfigBean.getGlobalLaunchConfigBean() == null) {
            launchConfigBean = new WorkstationBean(new WorkstationGlobalConfig());
        }

        //assign device identifier
        DEVICE_IDENTIFIER = launchConfigBean.getUuid();

        //attempt to get logging level from global launch configuration settings
        LOGGER.setRootLoggerLevel(launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());
        LOGGER.infof("Set initial logging level to %s", launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());

        launchConfigBean.setDataDir(APP_HOME);

        //apply launch argument overrides to the configuration
        overridden = handleArgsOverrides(launchConfigBean, args, LOGGER);

        // In an override launch, the bean comes from the override slot that
        // handleApplicationOverrides fills; otherwise a non-empty default application name is
        // looked up by name.
        WorkstationApplicationBean app = null;
        if (overridden) {
            app = launchConfigBean.getOverrideTargetedApplication();
        } else if (!"".equals(launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication())) {
            app = launchConfigBean.getApplicationConfig(launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());

            //attempt default application launch
            LOGGER.debugf("Default Application %s specified. Attempting launch",
                    launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());
        }

        // A failed override lookup does not stop startup; the error is passed to
        // WorkstationApplication through addPreLaunchError, and launching continues.
        if (overridden) {
            if (app != null) {
                WorkstationApplication.setShortcutLaunchBean(app);
            } else {
                WorkstationApplication.addPreLaunchError("Launch Error", "Specified Workstation project no longer exists.", true);
                LOGGER.warnf("Specified Workstation no longer exists.");
            }
        }

        // Must run before the launch below, because the JavaFX system properties set by
        // enableOnScreenKeyboard are read when the toolkit starts.
        if (launchConfigBean.isUseVirtualKeyboard()) {
            enableOnScreenKeyboard();
        }

        // Handed over statically, because JavaFX constructs the WorkstationApplication instance
        // itself during launch.
        WorkstationApplication.setLauncherConfigBean(launchConfigBean);

        //launch the application
        WorkstationApplication.launch(WorkstationApplication.class, args);

        //reset the userAgentStylesheet once the application has exited
        WorkstationApplication.setUserAgentStylesheet(null);
    }

    /**
     * Does not return normally: both paths end in System.exit(0). Only the non-override path
     * writes the configuration first, and an IOException from save propagates before that exit is
     * reached.
     */
    public static void stop(WorkstationBean configBean) throws IOException {
        if (overridden) {
            //do not save the configuration when launched with overrides
            System.exit(0);
        }
        //save configuration to file
        save(configBean);
        System.exit(0);
    }

    //ensure use of onscreen keyboard
    private static void enableOnScreenKeyboard() {
        System.setProperty("com.sun.javafx.isEmbedded", "true");
        System.setProperty("com.sun.javafx.touch", "true");
        // Keeps a virtualKeyboard value already given on the command line and uses "native" only
        // when none is set.
        System.setProperty("com.sun.javafx.virtualKeyboard", System.getProperty("com.sun.javafx.virtualKeyboard", "native"));
    }

    /**
     * Creates the config file if it is absent, then writes the bean's properties as JSON; a false
     * result from writeAllProps is logged, not thrown.
     */
    public static void save(WorkstationBean configBean) throws IOException {
        File launchFile = new File(getJsonConfigPath());
        if (!launchFile.exists()) {
            launchFile.createNewFile();
        }

        if (!JsonUtils.writeAllProps(launchFile, configBean)) {
            LOGGER.errorf("Unable to write properties to json file");
        }
    }

    /**
     * The first argument matching application=..., with or without -D, names the project; for
     * example, -Dapplication=Plant%20Floor yields "Plant Floor", with only %20 decoded. When that
     * name is found in the configuration, the bean goes into the override slot and every other
     * argument is passed to applyOverrides; otherwise only a warning is logged.
     */
    @Override
    protected void handleApplicationOverrides(WorkstationBean launcherBean, String[] args, LaunchLogger logger) {
        logger.warnf("Using deprecated shortcut format. please create new shortcuts");
        //get application name override
        String application = Arrays.stream(args).filter(arg -> arg.matches("^(-D)?application=.*"))
                .findFirst().orElse("");
        //extract the application name from the argument
        if(application.startsWith("-D")){
            application = application.substring(2).split("=")[1].replace("%20", " ");
        } else {
            application = application.split("=")[1].replace("%20", " ");
        }

        //search the project list for the specified project
        WorkstationApplicationBean bean;
        bean = launcherBean.getApplicationConfig(application);

        if (bean != null) {
            //place into application override spot
            logger.debugf("Application %s launch override found", application);
            launcherBean.setOverrideTargetedApplication(bean);
            String[] sortedArgs = Arrays.stream(args).filter(arg -> !arg.matches("^(-D)?application=.*")).toArray(String[]::new);
            applyOverrides(bean, sortedArgs, logger);
        } else {
            //print out error message
            logger.warnf("Application %s launch override not found", application);
        }
    }

    public static void sendToDesktop(WorkstationApplicationBean applicationBean) {
        String fileName = applicationBean.getName() + "." + DEEP_LINK_SCHEME_AND_EXT;
        ExportUtil.export(WorkstationShortcutData.from(applicationBean), fileName, ImageUtil.convertImage(applicationBean));
    }

    @Override
    protected Optional<WorkstationApplicationBean> handleFileAssociation(URI fileURI) {
        // Parsing is left to the base class. When it yields an application, the shortcut file's
        // icon is refreshed on a daemon thread, so this method returns at once and the thread
        // cannot keep the JVM running.
        Optional<WorkstationApplicationBean> parsed = super.handleFileAssociation(fileURI);
        if (parsed.isPresent()) {
            File shortcutFile = new File(fileURI);
            WorkstationApplicationBean applicationBean = parsed.get();

            Thread updateIconThread = new Thread(null, () -> {
                ExportUtil.setIcon(shortcutFile, ImageUtil.convertImage(applicationBean));
            }, "shortcut-icon-update");
            updateIconThread.setDaemon(true);
            updateIconThread.start();
        }
        return parsed;
    }

    @Override
    protected Optional<WorkstationApplicationBean> parseFileAssociationJson(File file) throws IOException, JsonParseException, StringUtils.PatternConformanceException {
        // When JsonUtils returns null for the file, the result is empty rather than an error.
        WorkstationShortcutData data = JsonUtils.readObject(file, WorkstationShortcutData.class);
        if (data != null) {
            return Optional.of(data.toApplicationBean());
        }
        return Optional.empty();
    }

    @Override
    protected Optional<WorkstationApplicationBean> parseDeepLinkLaunch(URI uri) throws GatewayAddress.GatewayAddressFormatException, StringUtils.PatternConformanceException {
        return DeepLinkUtil.parse(uri);
    }

    /**
     * Routes each key=value argument, with an optional -D prefix, to a setter; for example,
     * "-Dtimeout=30" becomes "timeout=30" and calls setTimeout(30). Arguments that do not split
     * into exactly two parts, such as "a=b=c" or "flag", are skipped, and unknown keys go to
     * ignore. A non-numeric timeout or retries value throws NumberFormatException out of this
     * method.
     */
    private void applyOverrides(WorkstationApplicationBean bean, String[] args, LaunchLogger logger) {
        Map<String, Consumer<String>> overrides = Map.of(
                "launch.mode", val -> bean.setLaunchMode(WorkstationApplicationBean.LaunchMode.parse(val)),
                "browser.tab.mode", val -> bean.setBrowserTabMode(WorkstationApplicationBean.BrowserTabMode.parse(val)),
                "timeout", val -> bean.setTimeout(Integer.parseInt(val)),
                "retries", val -> bean.setRetries(Integer.parseInt(val)),
                "debugPort", this::setDebugPort,
                "devTools", this::setDevTools
        );


        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-D")) {
                // Rewrites the element in place; the array received here is the filtered copy
                // built in handleApplicationOverrides.
                args[i] = args[i].substring(2);
            }

            logger.debugf("arg[%d]:%s", i, args[i]);
            String[] arg = args[i].split("=");

            if (arg.length == 2) {
                overrides.getOrDefault(arg[0], value -> ignore(value)).accept(arg[1]);
            }
        }
    }

    private void setDebugPort(String port) {
        try {
            int portNum = Integer.parseInt(port);
            // Accepts 1 through 65534; "9222" sets DEBUG_PORT and turns on
            // ignition.jxBrowser.debug, while "0" or "70000" changes nothing and logs nothing.
            if (portNum > 0 && portNum < 0xFFFF) {
                DEBUG_PORT = portNum;
                System.setProperty("ignition.jxBrowser.debug", Boolean.TRUE.toString());
                LOGGER.infof("Setting default debugging port to %d", portNum);
            }
        } catch (NumberFormatException e) {
            LOGGER.warnf("Default debugging port found but '%s' is invalid", port);
        }
    }

    private void setDevTools(String value) {
        System.setProperty("ignition.jxBrowser.devTools", Boolean.TRUE.toString());
    }
}
