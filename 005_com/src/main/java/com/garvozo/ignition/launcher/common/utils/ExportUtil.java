package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.SuccessAlert;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jspecify.annotations.Nullable;

public final class ExportUtil {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(ExportUtil.class);

    /**
     * Attempts to export the object to a file called {@code fileName} in the userHome/Desktop directory. An alert
     * will be displayed indicating success or failure.
     *
     * @param customIcon A file containing the icon to set on the exported file. May be null, in which case
     *                   no custom icon is set.
     */
    public static <T> Future<File> export(T object, String fileName, @Nullable File customIcon) {
        // The returned future completes with the file on success and exceptionally on failure.
        CompletableFuture<File> exportFuture = new CompletableFuture<>();
        SimpleService<File> create = new SimpleService<>(
            () -> exportObjectToJson(object, fileName, customIcon)
        );

        // The alert classes are constructed only for their side effect of showing themselves; the
        // reference is discarded.
        create.setOnSucceeded(event -> {
            SuccessAlert ignored = new SuccessAlert("Desktop Export Complete", String.format("%s has been exported to the Desktop", fileName));
            exportFuture.complete((File) event.getSource().getValue());
        });
        create.setOnFailed(event -> {
            ErrorModal ignored = new ErrorModal("Desktop Export Failed", String.format("%s could not be exported to the Desktop", fileName));
            if (event.getSource().getException() != null) {
                // The exception is passed as an extra argument so the logger can record the cause
                // alongside the formatted message.
                LOGGER.errorf("Could not export %s to Desktop", fileName, event.getSource().getException());
            } else {
                LOGGER.errorf("Could not export %s to Desktop", fileName);
            }
            exportFuture.completeExceptionally(event.getSource().getException() != null
                ? event.getSource().getException()
                : new IOException(String.format("Could not export %s to Desktop", fileName)));
        });

        create.start();
        return exportFuture;
    }

    /**
     * Exports the provided object as a JSON file
     *
     * @param object     The object to be exported
     * @param fileName   file name to used for the export. The file will be stored on the desktop, or in the
     *                   user home if there is no desktop directory.
     *                   If there is an existing file in the target directory with the same name,
     *                   it will be overwritten.
     * @param customIcon A file containing the icon to set on the exported file. May be null, in which case
     *                   no custom icon is set.
     * @return a {@link File} object referencing the created export
     * @throws IOException if the target file cannot be created
     */
    public static <T> File exportObjectToJson(T object, String fileName, @Nullable File customIcon) throws IOException {
        // Sanitizing replaces path separators and other reserved characters, so the name cannot
        // escape the target directory.
        String sanitizedFileName = FileUtils.sanitizeFileName(fileName);
        File userHome = new File(System.getProperty("user.home"));
        File desktopFolder = new File(userHome, "Desktop");
        File exportFile = new File(desktopFolder, sanitizedFileName);
        // Falls back to the user home when there is no Desktop folder; the returned file reflects
        // whichever location was used.
        if (!desktopFolder.exists()) {
            LOGGER.errorf("Desktop folder does not exist! Exporting %s in user home", fileName);
            exportFile = new File(userHome, sanitizedFileName);
        }
        // An existing file is kept and overwritten by the JSON write; a false result only matters
        // when the file was absent and still could not be created.
        if (!exportFile.exists()) {
            if (!exportFile.createNewFile()) {
                throw new IOException("Unable to create target file");
            }
        }

        exportToFile(object, exportFile, customIcon);
        return exportFile;
    }

    /**
     * Helper static method that exports an object as a JSON file and then tries to set its custom icon.
     *
     * @param object     The object to be exported
     * @param file       The file to export the object to
     * @param customIcon A file containing the icon to set on the exported file. May be null, in which case
     *                   no custom icon is set.
     */
    public static <T> void exportToFile(T object, File file, @Nullable File customIcon) {
        JsonUtils.writeAllProps(file, object);
        // The icon step runs only after the JSON is written, so an icon failure never loses the
        // export itself.
        if (null != customIcon && customIcon.exists()) {
            if (!setIcon(file, customIcon)) {
                LOGGER.warnf("Unable to set the exports icon. falling back to default");
            }
        }
    }

    /**
     * Sets the icon of the given file on macOS and Linux. Other platforms are left untouched.
     *
     * @param file       The file whose icon is set
     * @param customIcon A file containing the icon to use. May be null, in which case nothing is done.
     * @return true if the icon was set or the platform needs no icon update, false otherwise
     */
    public static boolean setIcon(File file, @Nullable File customIcon) {
        // Platforms other than macOS and Linux report true, since they need no icon update; a
        // missing icon reports false.
        if (null != customIcon && customIcon.exists()) {
            if (OS.isMacOS()) {
                return setIconMac(file, customIcon);
            } else if (OS.isLinux()) {
                return setIconNix(file, customIcon);
            } else {
                return true;
            }
        } else {
            LOGGER.warnf("Empty custom icon, skipping setIcon");
            return false;
        }
    }

    private static boolean setIconMac(File file, File iconFile) {
        File iconUtilScript = new File(System.getProperty("mac.dir"), "iconutil.scpt");

        if (!iconUtilScript.exists()) {
            LOGGER.warnf("Unable to find iconutil.script in %s", iconUtilScript.getAbsolutePath());
            return false;
        }
        // The executable bit is set only when it is missing, and failure to set it aborts before
        // any shell is started.
        if (!iconUtilScript.canExecute() && !iconUtilScript.setExecutable(true)) {
            LOGGER.warnf("Unable to execute iconutil.script in %s", iconUtilScript.getAbsolutePath());
            return false;
        }

        String shell = "/bin/sh";
        String shellCommand = "-c";
        // Every path is single-quoted because the command runs through sh -c; spaces or quotes in
        // user paths would otherwise split or break the command line.
        String command = String.join(
            " ",
            "osascript",
            shellQuote(iconUtilScript.getAbsolutePath()),
            shellQuote(iconFile.getAbsolutePath()),
            shellQuote(file.getAbsolutePath())
        );

        return runExportIconUpdateInShell(shell, shellCommand, command);
    }

    // Wraps a value in single quotes for the shell, escaping any single quotes it contains
    private static String shellQuote(String value) {
        // Example: it's becomes 'it'\''s', closing the quote, adding an escaped quote, and
        // reopening.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static boolean setIconNix(File file, File iconFile) {
        File iconUtilScript = new File(System.getenv("APP_DIR"), "app/iconutil.sh");
        
        if (!iconUtilScript.exists()) {
            return false;
        }

        if (!iconUtilScript.setExecutable(true)) {
            return false;
        }

        // The script and paths go to the process as separate arguments with no shell in between,
        // so no quoting is needed here.
        return runExportIconUpdateInShell(
            iconUtilScript.getAbsolutePath(),
            iconFile.getAbsolutePath(),
            file.getAbsolutePath()
        );
    }

    private static boolean runExportIconUpdateInShell(String... command) {
        CompletableFuture<Boolean> success = new CompletableFuture<>();
        new ExternalProcess(command).execute(
            true,
            err -> {
                LOGGER.warnf("Exception encountered when setting icon", err);
                success.completeExceptionally(new Exception(err));
            },
            () -> success.complete(true)
        );

        try {
            // Waits at most 5 seconds, although ExternalProcess itself sleeps 1.5 seconds before
            // reporting, so a normal result arrives well inside the limit.
            return Boolean.TRUE.equals(success.get(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            LOGGER.warnf("Export icon replacement thread interrupted. Default icon will be used");
        } catch (ExecutionException e) {
            LOGGER.warnf("Export icon replacement thread encountered an exception. Default icon will be used", e);
        } catch (TimeoutException e) {
            LOGGER.warnf("Export icon replacement thread timed out. Default icon will be used");
        }

        return false;
    }

    private ExportUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
