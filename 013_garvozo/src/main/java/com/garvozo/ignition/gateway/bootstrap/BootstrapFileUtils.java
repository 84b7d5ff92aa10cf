package com.garvozo.ignition.gateway.bootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * File helpers used while the gateway sets up its class loaders and temp folder, before the rest of
 * the gateway's utilities are available.
 */
public final class BootstrapFileUtils {

    private BootstrapFileUtils() {
    }

    /**
     * The folder reached from {@code base} through the named sub-folders, such as
     * {@code getSubDir(libDir, "core", "gateway")}. The folder is not created.
     */
    public static File getSubDir(File base, String... subDirs) {
        // With no sub-folders, base itself is returned.
        File dir = base;
        for (String subDir : subDirs) {
            dir = new File(dir, subDir);
        }
        return dir;
    }

    /**
     * Copies the stream into the file, replacing the file if it exists, and closes the stream.
     */
    public static void copyFile(InputStream in, File dest) throws IOException {
        // try-with-resources closes the stream even when creating folders or copying fails.
        try (in) {
            // Made absolute first, so that a bare name such as "a.jar" still has a parent, the
            // working directory; getParentFile would give null otherwise.
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null) {
                Files.createDirectories(parent.toPath());
            }
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes everything inside the folder, keeping the folder itself.
     */
    public static void cleanDirectory(File dir) throws IOException {
        // Fails with an exception when the folder does not exist or is not a folder.
        FileUtils.cleanDirectory(dir);
    }
}
