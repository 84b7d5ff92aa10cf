package com.garvozo.catapult.util;

import com.garvozo.ignition.common.util.FileNamingHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers of the web server and the control utility.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Removes the characters that may not stand in a file name (control characters and
     * {@code " * / : < > ? \ |}) and runs of periods.
     */
    public static String stripIllegalCharacters(String fileName) {
        return FileNamingHelper.stripIllegalCharacters(fileName);
    }

    /**
     * Copies {@code source} to {@code dest}, replacing {@code dest} if it exists and keeping the
     * source's last-modified time.
     */
    public static void copyFile(File source, File dest) throws IOException {
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            Files.createDirectories(parent.toPath());
        }
        Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Makes sure {@code file} exists: when it is missing and {@code cleanFile} (its pristine
     * "_clean" copy) exists, the clean copy is copied into its place. A failed copy is left for the
     * reader of the file to report.
     */
    public static void ensureFileExists(File file, File cleanFile) {
        if (!file.exists() && cleanFile.exists()) {
            try {
                copyFile(cleanFile, file);
            } catch (IOException ignored) {
                // the reader of the file reports it missing
            }
        }
    }

    public static void ensureFileExists(String path, String cleanPath) {
        ensureFileExists(new File(path), new File(cleanPath));
    }
}
