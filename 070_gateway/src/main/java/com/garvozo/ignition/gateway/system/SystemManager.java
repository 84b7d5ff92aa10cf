/*
 * Exposes the gateway's managed directories: implementers supply the base, data, lib, user-lib,
 * logs and temp directories, and the default methods derive the config, local config and transient
 * paths from the data directory. Module-specific paths join the module id to an absolute parent
 * through SecurePathUtils.resolvePath.
 */
package com.garvozo.ignition.gateway.system;

import com.garvozo.ignition.common.util.SecurePathUtils;

import java.io.File;
import java.nio.file.Path;

/**
 * System manager allows modules to access system-managed directories.  For example,
 * this is used to access the root, data, config, user-lib, lib, and temp directories.
 */
public interface SystemManager {
    File getBaseDir();

    File getDataDir();

    File getLibDir();

    File getUserLibDir();

    File getLogsDir();

    File getTempDir();

    @Deprecated(since = "8.3.0", forRemoval = true)
    File getLocalDir();

    /**
     * The config directory is the "config" child of the data directory, so a data directory of
     * data gives data/config.
     */
    default Path getConfigDir() {
        return getDataDir().toPath().resolve("config");
    }

    /**
     * The platform's own directories reuse the per-module methods with the fixed id shown.
     */
    default Path getPlatformConfigDir() {
        return getModuleConfigDir("ignition");
    }

    default Path getPlatformConfigLocalDir() {
        return getModuleConfigLocalDir("ignition");
    }

    default Path getPlatformTransientDir() {
        return getModuleTransientDir("ignition");
    }

    default Path getModuleConfigDir(final String moduleId) {
        final Path pathToConfigDir = getConfigDir().toAbsolutePath();
        return SecurePathUtils.resolvePath(pathToConfigDir, moduleId);
    }

    default Path getModuleConfigLocalDir(final String moduleId) {
        // Local config sits one level deeper than shared module config, giving
        // config/local/moduleId.
        final Path pathToConfigDir = getConfigDir().resolve("local").toAbsolutePath();
        return SecurePathUtils.resolvePath(pathToConfigDir, moduleId);
    }

    default Path getModuleTransientDir(final String moduleId) {
        // Transient module data lives under data/var rather than under config, giving
        // data/var/moduleId.
        final Path pathToTransientDir = getDataDir().toPath().resolve("var").toAbsolutePath();
        return SecurePathUtils.resolvePath(pathToTransientDir, moduleId);
    }
}
