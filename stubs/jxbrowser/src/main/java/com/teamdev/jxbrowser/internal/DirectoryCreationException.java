// Stand-in for the engine's error when a directory cannot be created.
package com.teamdev.jxbrowser.internal;

import java.nio.file.Path;

/**
 * A directory could not be created.
 */
public class DirectoryCreationException extends Exception {
    public DirectoryCreationException(Path directory, Throwable cause) {
        super("Unable to create the directory " + directory, cause);
    }
}
