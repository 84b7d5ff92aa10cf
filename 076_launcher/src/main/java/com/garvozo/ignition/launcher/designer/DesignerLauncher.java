/*
 * Entry point for the Designer launcher. A static initializer fills the shared launcher settings
 * (file names, download paths, icons, logger and bundle). The constructor then loads the saved
 * configuration, applies command-line overrides, hands the result to DesignerLauncherApplication
 * and launches it. Configuration comes from the JSON file, else the legacy launch.xml, else a
 * fresh default, and save writes it back. The static stop and save share the overridden flag set
 * during construction, so a launch aimed at one application by its arguments exits without saving.
 * The file-association and deep-link hooks turn shortcut files and URIs into
 * DesignerApplicationBean instances.
 */
package com.garvozo.ignition.launcher.designer;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.ExportUtil;
import com.garvozo.ignition.launcher.common.utils.ImageUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.model.DesignerLaunchData;
import com.garvozo.ignition.launcher.designer.ui.DesignerLauncherApplication;
import com.garvozo.ignition.launcher.designer.utils.DeepLinkUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.ResourceBundle;

public class DesignerLauncher extends Launcher<DesignerApplicationBean, DesignerLauncherBean> {

    public static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(DesignerLauncher.class);

    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launcherdesigner");

    /**
     * Set once in the constructor from handleArgsOverrides; stop reads it to skip saving when the
     * arguments targeted a specific application.
     */
    private static boolean overridden = false;

    static {
        // These static fields belong to the base launcher classes and are set here, during class
        // initialization, before main constructs an instance that reads them.
        LAUNCH_JSON = "designer-launcher.json";
        LAUNCHER_SH = "designerlauncher.sh";
        LAUNCHER_NAME = LAUNCHER_EXEC_MAC = "Designer Launcher";
        DEEP_LINK_SCHEME_AND_EXT = "designer";
        LAUNCHER_EXEC_LINUX = "DesignerLauncher";
        LOGFILE_NAME = "designerlauncher.log";
        CONFIG_DIR = "designer";
        // System.getProperty returns null when the process was started without this property.
        LAUNCHER_EXEC_WINDOWS = System.getProperty("launch4j.exefile");
        LAUNCHER_LEGACY_DOWNLOAD_PATH = "/web/designer-launchers";
        LAUNCHER_DOWNLOAD_PATH = "/app/home/designer/download";
        DEFAULT_LAUNCHER_ICON = "Designer Launcher";
        DEFAULT_APPLICATION_ICON = "DesignerIcon";
        REDUNDANCY_SUPPORTED = false;
        // Redirects the base class's logging to this launcher's logger.
        BaseLauncher.LOGGER = LOGGER;
        LAUNCHER_BUNDLE = BUNDLE;
    }

    public static void main(String[] args) {
        new DesignerLauncher(args);
    }

    DesignerLauncher(String[] args) {
        super(args);
        DesignerLauncherBean launchConfigBean = null;

        // Load order is the JSON config (which may be an overridden path), else the legacy
        // launch.xml, else the fresh default created below.
        File launchFile = new File(getJsonConfigPath());
        File legacyLaunchFile = new File(APP_HOME + "launch.xml");
        if (launchFile.exists()) {
            try {
                launchConfigBean = JsonUtils.readObject(launchFile, DesignerLauncherBean.class);
                // A file that parses but lacks the global section is discarded: clearing the
                // override makes getJsonConfigPath point back at the default file, which is read
                // instead.
                if (launchConfigBean != null && launchConfigBean.getGlobalLaunchConfigBean() == null) {
                    LOGGER.errorf("Global launch config settings not found in '%s'. The default file '%s' will be used " +
                        "instead.", launchFile.getAbsolutePath(), APP_HOME + LAUNCH_JSON);
                    setOverriddenJsonConfig(null); // override as null to get the default file
                    launchFile = new File(getJsonConfigPath());
                    launchConfigBean = JsonUtils.readObject(launchFile, DesignerLauncherBean.class);
                }
            }
            catch (IOException e) {
                // On a read failure launchConfigBean stays null and the fallback below supplies a
                // default bean.
                LOGGER.warnf("failed to load launch configs from %s.", launchFile.getAbsolutePath());
            }
        }
        else if (legacyLaunchFile.exists()) {
            try {
                launchConfigBean = new DesignerLauncherBean(XMLUtil.convertToBean(
                    legacyLaunchFile,
                    new GlobalLaunchConfigBean()));
            }
            catch (IOException e) {
                LOGGER.warnf("failed to load legacy launch configs from %s. continuing with a clean configuration",
                    legacyLaunchFile.getAbsolutePath());
            }
        }


        // Also catches a reloaded default file that still lacks a global section, so later code
        // can call getGlobalLaunchConfigBean without a null check.
        if (launchConfigBean == null || launchConfigBean.getGlobalLaunchConfigBean() == null) {
            launchConfigBean = new DesignerLauncherBean(new GlobalLaunchConfigBean());
        }

        // Applied before the info message below, so that message is already filtered by the
        // configured level.
        LOGGER.setRootLoggerLevel(launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());

        // The data directory is always the application home, whatever the file held.
        launchConfigBean.setDataDir(APP_HOME);

        LOGGER.infof("Set initial logging level to %s", launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());

        // True when the arguments named a target application; that choice then takes precedence
        // over the configured default application.
        overridden = handleArgsOverrides(launchConfigBean, args, LOGGER);
        DesignerApplicationBean app = null;
        if (overridden) {
            app = launchConfigBean.getOverrideTargetedApplication();
        }
        else if (!"".equals(launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication())) {
            app = launchConfigBean.getApplicationConfig(
                launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());
            LOGGER.debugf("Default Application %s specified. Attempting launch",
                launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());
        }

        // A targeted launch whose application no longer exists is recorded as a pre-launch error
        // and logged.
        if (overridden) {
            if (app != null) {
                DesignerLauncherApplication.setShortcutLaunchBean(app);
            }
            else {
                DesignerLauncherApplication.addPreLaunchError("Launch Error", "Specified Designer no longer exists.", true);
                LOGGER.warnf("Specified Designer no longer exists.");
            }
        }
        // The config bean reaches the application through static state, so it must be set before
        // launch.
        DesignerLauncherApplication.setLauncherConfigBean(launchConfigBean);
        DesignerLauncherApplication.launch(DesignerLauncherApplication.class, args);
        DesignerLauncherApplication.setUserAgentStylesheet(null);
    }

    public static void stop(DesignerLauncherBean configBean) throws IOException {
        // Targeted launches exit without saving, so settings changed during them never reach the
        // config file.
        if (overridden) {
            System.exit(0);
        }
        save(configBean);
        System.exit(0);
    }

    /**
     * Writes the whole bean to the current JSON path, creating the file first if needed; a failed
     * write is only logged, while an IOException from creating the file propagates.
     */
    public static void save(DesignerLauncherBean configBean) throws IOException {
        File launchFile = new File(getJsonConfigPath());
        if (!launchFile.exists()) {
            launchFile.createNewFile();
        }

        if (!JsonUtils.writeAllProps(launchFile, configBean)) {
            LOGGER.errorf("Unable to write properties to json file");
        }
    }


    /**
     * Exports a shortcut named after the application with the deep-link extension, e.g. an
     * application "Plant" becomes "Plant.designer", carrying its launch data and converted icon.
     */
    public static void sendToDesktop(DesignerApplicationBean applicationConfig) {
        ExportUtil.export(
            DesignerLaunchData.from(applicationConfig),
            applicationConfig.getName() + "." + DEEP_LINK_SCHEME_AND_EXT,
            ImageUtil.convertImage(applicationConfig)
        );
    }

    @Override
    protected Optional<DesignerApplicationBean> handleFileAssociation(URI fileURI) {
        Optional<DesignerApplicationBean> parsed = super.handleFileAssociation(fileURI);

        // The icon update runs on a daemon thread so shortcut handling returns at once and the
        // thread cannot keep the JVM alive.
        if (parsed.isPresent()) {
            File shortcutFile = new File(fileURI);
            DesignerApplicationBean applicationBean = parsed.get();

            Thread updateIconThread = new Thread(
                null,
                () -> ExportUtil.setIcon(shortcutFile, ImageUtil.convertImage(applicationBean)),
                "shortcut-icon-update"
            );
            updateIconThread.setDaemon(true);
            updateIconThread.start();
        }

        return parsed;
    }

    @Override
    protected Optional<DesignerApplicationBean> parseFileAssociationJson(File file) throws IOException, JsonParseException, StringUtils.PatternConformanceException {
        // A file that reads as null yields an empty Optional instead of an exception.
        DesignerLaunchData data = JsonUtils.readObject(file, DesignerLaunchData.class);
        if (data != null) {
            return Optional.of(data.toDesignerApplicationBean());
        }
        return Optional.empty();
    }

    @Override
    protected Optional<DesignerApplicationBean> parseDeepLinkLaunch(URI uri) {
        // Deep-link URIs are parsed entirely by DeepLinkUtil.
        return DeepLinkUtil.parse(uri);
    }

}
