/*
 * Supplies the logger, Gson and data directory for leased activation, and places one cached
 * activation response file per license key in that directory.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurePathUtils;

import java.nio.file.Files;
import java.nio.file.Path;

public interface LeasedActivationContext {

    LoggerEx getLog();

    Gson getGson();

    Path getPathToDataDir();

    default Path getPathToCacheFile(String licenseKey) {
        Path pathToDataDir = getPathToDataDir().toAbsolutePath();
        // For key ABC this resolves .cached-response-ABC against the absolute data directory.
        return SecurePathUtils.resolvePath(pathToDataDir, "." + String.format("cached-response-%s", licenseKey));
    }

    default void deleteCachedActivationResponse(String licenseKey) {
        LoggerEx log = getLog();
        Path pathToCacheFile = getPathToCacheFile(licenseKey);
        try {
            // Files.delete throws when the file is missing; every failure is only logged at debug,
            // so deleting an absent cache is harmless.
            Files.delete(pathToCacheFile);
        } catch (Exception e) {
            log.debug("Unable to delete cached activation response", e);
        }
    }
}
