// Stand-in for the engine's error when another engine holds the user data directory.
package com.teamdev.jxbrowser.engine;

import java.nio.file.Path;

/**
 * Another engine, in this process or another, uses the user data directory.
 */
public final class UserDataDirectoryAlreadyInUseException extends RuntimeException {
    public UserDataDirectoryAlreadyInUseException(Path directory) {
        super("The user data directory is already in use: " + directory);
    }
}
