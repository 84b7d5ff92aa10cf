/*
 * Creates a Windows desktop shortcut that starts the launcher executable for one application
 * config. createWindowsShortcut refuses on other systems with an error modal, otherwise runs
 * createWindowsLegacyShortcut on a SimpleService and reports success or failure through alerts and
 * log entries. The worker builds the link with JShellLink, giving it the icon, the working
 * directory and arguments that carry the data directory, the application name and an optional
 * config override.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.SuccessAlert;

import java.io.File;
import java.io.IOException;

import net.jimmc.jshortcut.JShellLink;

public final class ShortcutUtil {
    @SuppressWarnings("SpellCheckingInspection")
    private static final String APP_HOME_KEY = "app.home";
    /**
     * The limit includes the "..." suffix, so a 300-character description becomes its first 257
     * characters plus "...", 260 in all.
     */
    private static final int MAX_DESCRIPTION_LENGTH_WINDOWS = 260;
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(ShortcutUtil.class);

    private ShortcutUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    public static void createWindowsShortcut(BaseApplicationConfig bean) {
        if (!OS.isWindows()) {
            new ErrorModal("Shortcut Creation Failed", "A desktop shortcut can only be created on Windows");
            return;
        }

        // The task returns null because only success or failure matters. All handlers are
        // registered before start() so none of them can be missed.
        SimpleService<File> create = new SimpleService<>(() -> {
            createWindowsLegacyShortcut(bean, new File(BaseLauncher.APP_HOME));
            return null;
        });

        create.setOnSucceeded(event -> {
            new SuccessAlert("Shortcut Created", "A desktop shortcut has been created");
            LOGGER.debugf("shortcut created");
        });
        create.setOnCancelled(event -> LOGGER.errorf("Could not create shortcut"));
        create.setOnFailed(event -> {
            new ErrorModal("Shortcut Creation Failed", "A desktop shortcut was not created");
            if (event.getSource().getException() != null) {
                LOGGER.errorf("Could not create shortcut", event.getSource().getException());
            } else {
                LOGGER.errorf("Could not create shortcut");
            }
        });

        create.start();
    }

    /**
     * Throws IOException when the launcher executable is missing or the link cannot be saved,
     * which sends the service down its failure path.
     */
    private static void createWindowsLegacyShortcut(BaseApplicationConfig bean, File dataDir) throws IOException {
        LOGGER.debugf("Making a windows desktop shortcut");
        File icon = ImageUtil.convertOrDefaultIcon(
            bean.getImagePath(),
            bean.getGatewayInfo().getPlatformEdition(),
            FileUtils.child(dataDir, "images")
        );

        JShellLink link = new JShellLink();
        File execFile = new File(BaseLauncher.LAUNCHER_EXEC_WINDOWS);
        LOGGER.tracef("exec: %s", execFile.getAbsolutePath());
        LOGGER.tracef("execProp: %s", System.getProperty("launch4j.exefile"));

        if (!execFile.exists()) {
            LOGGER.warnf("No launcher executable found! Shortcuts cannot be created.");
            throw new IOException("No launcher executable found: " + execFile.getAbsolutePath());
        } else {
            String currentPath = execFile.getParent();
            link.setWorkingDirectory(currentPath);
            link.setFolder(JShellLink.getDirectory("desktop"));
            // The icon is set only when conversion produced a file that exists; otherwise the link
            // keeps its default icon.
            if (icon != null && icon.exists()) {
                link.setIconLocation(icon.getAbsolutePath());
            }

            // Spaces are encoded as %20 because the arguments are separated by spaces, so "C:\My
            // Data" becomes "C:\My%20Data".
            String linkArgs = "-D" + APP_HOME_KEY + "=" + dataDir.getAbsolutePath().replace(" ", "%20") + " ";
            linkArgs += "-Dapplication=" + bean.getName().replace(" ", "%20");

            // The config override is added only when it is set, not blank and points at an
            // existing file. Its path is quoted.
            if (!(BaseLauncher.OVERRIDDEN_JSON_CONFIG == null || BaseLauncher.OVERRIDDEN_JSON_CONFIG.isBlank())) {
                File file = new File(BaseLauncher.OVERRIDDEN_JSON_CONFIG);
                if (file.exists()) {
                    linkArgs += String.format(" config.json=\"%s\"", file.getAbsolutePath());
                }
            }

            // The application name is sanitized because it becomes the shortcut's file name.
            link.setName(FileUtils.sanitizeFileName(bean.getName()));
            link.setArguments(linkArgs);
            link.setPath(execFile.getAbsolutePath());
            // Truncate the description so that it fits the Windows length limit, including the ellipsis
            if (bean.getDescription().length() > MAX_DESCRIPTION_LENGTH_WINDOWS - 3) {
                link.setDescription(
                    bean.getDescription().substring(0, MAX_DESCRIPTION_LENGTH_WINDOWS - 3) + "..."
                );
            } else {
                link.setDescription(bean.getDescription());
            }

            //noinspection OverlyBroadCatchBlock
            try {
                // Any Throwable from saving is wrapped in an IOException, so the service's failure
                // handler receives it as the exception.
                link.save();
            } catch (Throwable t) {
                throw new IOException("Could not create shortcut", t);
            }
        }
    }
}
