package com.garvozo.ignition.client.launch.util;

import java.nio.file.Path;

/**
 * Resolves entry names of downloaded archives (runtime, pylib) against their target directory,
 * refusing names that would land outside it ("zip slip"). The bootstrap's own copy: the launch
 * classes run before the gateway's jars are on the classpath.
 */
public final class SecurePathUtils {

    private SecurePathUtils() {
    }

    /**
     * Resolves the relative name against the base directory.
     *
     * @return the normalized resolved path, which lies within the base directory
     * @throws IllegalArgumentException if the name is absolute or the result would lie outside the base directory
     */
    public static Path resolvePath(Path baseDir, String name) {
        Path relative = baseDir.getFileSystem().getPath(name);
        if (relative.isAbsolute() || relative.getRoot() != null) {
            throw new IllegalArgumentException("Path must be relative: " + name);
        }
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(relative).normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path escapes " + base + ": " + name);
        }
        return resolved;
    }
}
