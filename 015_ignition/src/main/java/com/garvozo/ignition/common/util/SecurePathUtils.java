package com.garvozo.ignition.common.util;

import java.nio.file.Path;

/**
 * Resolves untrusted relative paths (zip entry names, resource names, ...) against a base directory without letting
 * them escape it, e.g. through "..", an absolute path or a different root.
 */
public final class SecurePathUtils {

    private SecurePathUtils() {
    }

    /**
     * Resolves the joined parts against the base directory.
     *
     * @return the normalized resolved path, which lies within the base directory
     * @throws IllegalArgumentException if the result would lie outside the base directory
     */
    public static Path resolvePath(Path baseDir, String first, String... more) {
        // The parts are joined with the base directory's file system, so separators and rules
        // match the base.
        return resolvePath(baseDir, baseDir.getFileSystem().getPath(first, more));
    }

    /**
     * Resolves the relative path against the base directory.
     *
     * @return the normalized resolved path, which lies within the base directory
     * @throws IllegalArgumentException if the path is absolute or the result would lie outside the base directory
     */
    public static Path resolvePath(Path baseDir, Path relative) {
        // Some paths have a root without being absolute, e.g. "\dir" or "C:dir" on Windows; both
        // are refused.
        if (relative.isAbsolute() || relative.getRoot() != null) {
            throw new IllegalArgumentException("Path must be relative: " + relative);
        }
        // The base is normalized too, so the prefix check compares paths of the same form.
        Path base = baseDir.toAbsolutePath().normalize();
        Path resolved = base.resolve(relative).normalize();
        // Path.startsWith compares whole name elements, so "/data2/x" is not inside "/data".
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Path escapes " + base + ": " + relative);
        }
        return resolved;
    }
}
