// Stand-in for the engine's file helpers.
package com.teamdev.jxbrowser.internal;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File helpers.
 */
public final class Files {

    private Files() {
    }

    /**
     * Creates the directory and its missing parents.
     */
    public static void createDirs(Path directory) throws DirectoryCreationException {
        if (directory == null) {
            return;
        }
        try {
            java.nio.file.Files.createDirectories(directory);
        } catch (IOException | SecurityException e) {
            throw new DirectoryCreationException(directory, e);
        }
    }
}
