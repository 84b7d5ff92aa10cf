/*
 * Starts the Vision client launcher and manages its saved settings. The constructor loads the
 * settings, fixes the log level, applies command-line overrides and picks the client to open. It
 * then hands the settings to the launcher window. `stop` and `save` write the settings back to the
 * JSON launch file. The overridden parse hooks turn shortcut files and deep-link URIs into client
 * entries, using `VisionClientShortcutData` and `DeepLinkUtil`. The static `overridden` flag links
 * the constructor's argument handling to `stop`.
 */
package com.garvozo.ignition.launcher.client;

import com.google.gson.JsonParseException;
import com.garvozo.ignition.launcher.client.config.VisionClientApplicationBean;
import com.garvozo.ignition.launcher.client.config.VisionLauncherBean;
import com.garvozo.ignition.launcher.client.model.VisionClientShortcutData;
import com.garvozo.ignition.launcher.client.ui.VisionLauncherApplication;
import com.garvozo.ignition.launcher.client.utils.DeepLinkUtil;
import com.garvozo.ignition.launcher.common.config.java.GlobalLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.ExportUtil;
import com.garvozo.ignition.launcher.common.utils.ImageUtil;
import com.garvozo.ignition.launcher.common.utils.JsonUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.common.utils.StringUtils;
import com.garvozo.ignition.launcher.common.utils.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.ResourceBundle;

public class ClientLauncher extends Launcher<VisionClientApplicationBean, VisionLauncherBean> {

    public final static LaunchLogger LOGGER = LaunchLogger.newBuilder()
            .build(ClientLauncher.class);
    /**
     * The three literals join into the bundle base name "launchervisionclient".
     */
    public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launcher" + "vision" + "client");
    /**
     * Set once by the constructor from the argument overrides, then read by `stop` to decide
     * whether settings are saved on exit.
     */
    private static boolean overridden = false;

    static {
        LAUNCH_JSON = "vision-client-launcher.json";
        LAUNCHER_SH = "visionclientlauncher.sh";
        LAUNCHER_EXEC_LINUX = "VisionClientLauncher";
        LAUNCHER_EXEC_MAC = "Vision Client Launcher";
        LAUNCHER_NAME = LAUNCHER_EXEC_MAC;
        DEEP_LINK_SCHEME_AND_EXT = "vision";
        LOGFILE_NAME = "visionclientlauncher.log";
        CONFIG_DIR = "vision";
        LAUNCHER_EXEC_WINDOWS = System.getProperty("launch4j.exefile");
        LAUNCHER_LEGACY_DOWNLOAD_PATH = "/web/client-launchers";
        LAUNCHER_DOWNLOAD_PATH = "/app/home/vision/download";
        DEFAULT_LAUNCHER_ICON = "Vision Client Launcher";
        DEFAULT_APPLICATION_ICON = "VisionIcon";
        REDUNDANCY_SUPPORTED = true;
        BaseLauncher.LOGGER = LOGGER;
        LAUNCHER_BUNDLE = BUNDLE;
    }

    public static void main(String[] args) {
        new ClientLauncher(args);
    }

    ClientLauncher(String[] args) {
        super(args);

        VisionLauncherBean launchConfigBean = null;

        // The JSON file takes priority, and `launch.xml` under `APP_HOME` is read only when no
        // JSON file exists.
        File launchFile = new File(getJsonConfigPath());
        File legacyLaunchFile = new File(APP_HOME + "launch.xml");
        if (launchFile.exists()) {
            try {
                launchConfigBean = JsonUtils.readObject(launchFile, VisionLauncherBean.class);
                // A file that parses but lacks the global section is dropped. The override path is
                // cleared, and the path from `getJsonConfigPath` is read a second time.
                if (launchConfigBean != null && launchConfigBean.getGlobalLaunchConfigBean() == null) {
                    LOGGER.errorf("Global launch config settings not found in '%s'. The default file '%s' will be used instead.",
                            launchFile.getAbsolutePath(), APP_HOME + LAUNCH_JSON);
                    setOverriddenJsonConfig(null);
                    launchFile = new File(getJsonConfigPath());
                    launchConfigBean = JsonUtils.readObject(launchFile, VisionLauncherBean.class);
                }
            } catch (IOException e) {
                // A read failure falls through to the clean default below.
                LOGGER.warnf("failed to load launch configs from %s.", launchFile.getAbsolutePath());
            }
        } else if (legacyLaunchFile.exists()) {
            try {
                // The legacy XML fills only the global settings, so the new bean starts without
                // any saved client entries.
                launchConfigBean = new VisionLauncherBean(
                        XMLUtil.convertToBean(legacyLaunchFile, new GlobalLaunchConfigBean())
                );
            } catch (IOException e) {
                LOGGER.warnf("failed to load legacy launch configs from %s. continuing with a clean configuration",
                        legacyLaunchFile.getAbsolutePath());
            }
        }

        // This covers no config file, an unreadable one, a JSON read that yielded null, or a
        // config still lacking its global section.
        if (launchConfigBean == null || launchConfigBean.getGlobalLaunchConfigBean() == null) {
            launchConfigBean = new VisionLauncherBean(new GlobalLaunchConfigBean());
        }

        // The level is applied before the override handling below, so later steps log at the
        // configured level.
        LOGGER.setRootLoggerLevel(launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());
        LOGGER.infof("Set initial logging level to %s",
            launchConfigBean.getGlobalLaunchConfigBean().getLoggerLevel());

        // The data directory is always forced to `APP_HOME`, whatever the loaded file held.
        launchConfigBean.setDataDir(APP_HOME);

        // When overrides apply, the targeted entry wins over any configured default application.
        overridden = handleArgsOverrides(launchConfigBean, args, LOGGER);

        VisionClientApplicationBean app = null;
        if (overridden) {
            app = launchConfigBean.getOverrideTargetedApplication();
        } else if (!"".equals(launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication())) {
            // The lookup uses the default application's name and may return null. A null result
            // leaves `app` empty, and the launcher then opens without a preselected client.
            app = launchConfigBean.getApplicationConfig(launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());
            LOGGER.debugf("Default Application %s specified. Attempting launch", launchConfigBean.getGlobalLaunchConfigBean().getDefaultApplication());
        }
        // This is only an error on the override path. A missing default application is silently
        // tolerated.
        if (overridden) {
            if (app != null) {
                VisionLauncherApplication.setShortcutLaunchBean(app);
            } else {
                //Launching this application via shortcut when a gateway or project no longer exists.
                BaseLauncherApplication.addPreLaunchError("Launch Error", "Specified Vision Client no longer exists.", true);
                LOGGER.warnf("Specified Vision Client no longer exists.");
            }
        }

        // The config bean is set before `launch`, so the application can read it when it starts.
        VisionLauncherApplication.setLauncherConfigBean(launchConfigBean);
        VisionLauncherApplication.launch(VisionLauncherApplication.class, args);
        VisionLauncherApplication.setUserAgentStylesheet(null);
    }

    /**
     * When a launch came from overrides, the process exits without writing the settings back.
     * Otherwise it saves first, and a failed write stops the exit by throwing `IOException`.
     */
    public static void stop(VisionLauncherBean configBean) throws IOException {
        if (overridden) {
            System.exit(0);
        }
        save(configBean);
        System.exit(0);
    }

    /**
     * A missing file is created before the write. A write that reports failure is only logged, so
     * callers are not told about it.
     */
    public static void save(VisionLauncherBean configBean) throws IOException {
        File launchFile = new File(getJsonConfigPath());
        if (!launchFile.exists()) {
            launchFile.createNewFile();
        }
        if (!JsonUtils.writeAllProps(launchFile, configBean)) {
            LOGGER.errorf("Unable to write properties to json file");
        }
    }

    /**
     * The shortcut name is the client name plus the deep-link extension. For example, a client
     * named "Plant" is exported as "Plant.vision" with the client's converted icon.
     */
    public static void sendToDesktop(VisionClientApplicationBean applicationBean) {
        ExportUtil.export(VisionClientShortcutData.from(applicationBean), applicationBean.getName() + "." + DEEP_LINK_SCHEME_AND_EXT, ImageUtil.convertImage(applicationBean));
    }

    @Override
    protected Optional<VisionClientApplicationBean> handleFileAssociation(URI fileURI) {
        // The parent does the parsing, and this override only adds an icon refresh when a client
        // was found.
        Optional<VisionClientApplicationBean> parsed = super.handleFileAssociation(fileURI);

        if (parsed.isPresent()) {
            File shortcutFile = new File(fileURI);
            VisionClientApplicationBean applicationBean = parsed.get();
            // The icon is converted and set on a daemon thread named "shortcut-icon-update". The
            // parsed result returns without waiting, and the thread cannot keep the JVM alive.
            Thread updateIconThread = new Thread(null,
                    () -> ExportUtil.setIcon(shortcutFile, ImageUtil.convertImage(applicationBean)),
                    "shortcut-icon-update");
            updateIconThread.setDaemon(true);
            updateIconThread.start();
        }
        return parsed;
    }

    @Override
    protected Optional<VisionClientApplicationBean> parseFileAssociationJson(File file) throws IOException, JsonParseException, StringUtils.PatternConformanceException {
        // A file that reads as null gives an empty result rather than an error. Parse failures
        // propagate as the declared exceptions.
        VisionClientShortcutData data = JsonUtils.readObject(file, VisionClientShortcutData.class);

        if (data != null) {
            return Optional.of(data.toApplicationBean());
        }

        return Optional.empty();
    }

    @Override
    protected Optional<VisionClientApplicationBean> parseDeepLinkLaunch(URI uri) throws StringUtils.PatternConformanceException {
        return DeepLinkUtil.parse(uri);
    }
}
