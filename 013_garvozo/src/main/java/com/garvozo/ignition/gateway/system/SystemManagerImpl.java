/*
 * Builds the gateway's directory layout from system properties and hands it out as one shared
 * instance. `fromSystemProperties` picks each directory from its own property, or else a fixed
 * child name under the base directory. `get()` returns the instance built once at class
 * initialisation. The getters return the stored files as they are, except `getTempDir`, which
 * creates its directory on demand.
 */
package com.garvozo.ignition.gateway.system;

import com.garvozo.ignition.common.SystemProps;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Function;

public class SystemManagerImpl implements SystemManager {

    /**
     * Built during class initialisation, so later changes to the system properties do not reach
     * `get()`.
     */
    private static final SystemManagerImpl INSTANCE = fromSystemProperties();

    private final File base;
    private final File data;
    private final File lib;
    private final File userLib;
    private final File logs;
    private final File temp;
    private final File local;

    public SystemManagerImpl(
        File base,
        File data,
        File lib,
        File userLib,
        File logs,
        File temp,
        File local
    ) {

        this.base = base;
        this.data = data;
        this.lib = lib;
        this.userLib = userLib;
        this.logs = logs;
        this.temp = temp;
        this.local = local;
    }

    public static SystemManagerImpl get() {
        return INSTANCE;
    }

    public File getBaseDir() {
        return base;
    }

    @Override
    public File getDataDir() {
        return data;
    }

    @Override
    public File getLibDir() {
        return lib;
    }

    @Override
    public File getUserLibDir() {
        return userLib;
    }

    @Override
    public File getLogsDir() {
        return logs;
    }

    @Override
    @Deprecated(since = "8.3.0", forRemoval = true)
    public File getLocalDir() {
        return local;
    }

    /**
     * Creates the directory and any missing parents each time it is absent, so callers can write
     * into it without checking. The result of `mkdirs` is not looked at, and the same file is
     * returned either way.
     */
    @Override
    public File getTempDir() {
        if (!temp.exists()) {
            temp.mkdirs();
        }
        return temp;
    }

    /**
     * Each directory property wins when set; otherwise the directory falls back to a child of the
     * base. For example, with no properties set and `user.dir` = /srv/gw, the base is /srv/gw,
     * data is "data" and local is "data/local". A logs property of /var/log/gw stays /var/log/gw.
     */
    public static SystemManagerImpl fromSystemProperties() {
        String baseDir = SystemProps.GATEWAY_BASE_DIRECTORY.getValueOrNull();
        Path pathToBaseDir = (baseDir == null) ?
            Path.of(System.getProperty("user.dir"))
            : Path.of(baseDir);

        var dataDir = SystemProps.GATEWAY_DATA_DIRECTORY.getValueOrNull();
        var pathToDataDir = (dataDir == null) ?
            pathToBaseDir.resolve("data")
            : Path.of(dataDir);

        var libDir = SystemProps.GATEWAY_LIB_DIRECTORY.getValueOrNull();
        var pathToLibDir = (libDir == null) ?
            pathToBaseDir.resolve("lib")
            : Path.of(libDir);

        var userLibDir = SystemProps.GATEWAY_USER_LIB_DIRECTORY.getValueOrNull();
        var pathToUserLibDir = (userLibDir == null) ?
            pathToBaseDir.resolve("user-lib")
            : Path.of(userLibDir);

        var logsDir = SystemProps.GATEWAY_LOGS_DIRECTORY.getValueOrNull();
        var pathToLogsDir = (logsDir == null) ?
            pathToBaseDir.resolve("logs")
            : Path.of(logsDir);

        var tempDir = SystemProps.GATEWAY_TEMP_DIRECTORY.getValueOrNull();
        var pathToTempDir = (tempDir == null) ?
            pathToBaseDir.resolve("temp")
            : Path.of(tempDir);

        // Unlike the other defaults, local falls back under the data directory, so a custom data
        // directory also moves local.
        var localDir = SystemProps.GATEWAY_LOCAL_DIRECTORY.getValueOrNull();
        var pathToLocalDir = (localDir == null) ?
            pathToDataDir.resolve("local")
            : Path.of(localDir);

        // Paths inside the base become relative to it, for example /srv/gw/lib becomes "lib".
        // Other paths are kept as given. `Path.startsWith` compares whole name elements, so
        // /srv/gw2 is not treated as inside /srv/gw.
        Function<Path,File> toRelativeFile = path ->
            path.startsWith(pathToBaseDir) ?
            pathToBaseDir.relativize(path).toFile() : path.toFile();

        return new SystemManagerImpl(
            pathToBaseDir.toFile(),
            toRelativeFile.apply(pathToDataDir),
            toRelativeFile.apply(pathToLibDir),
            toRelativeFile.apply(pathToUserLibDir),
            toRelativeFile.apply(pathToLogsDir),
            toRelativeFile.apply(pathToTempDir),
            toRelativeFile.apply(pathToLocalDir)
        );
    }

}
