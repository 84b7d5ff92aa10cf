/*
 * Provides logging, Gson and the data directory for leased activation. From that directory it
 * derives the path of a cached activation response and can delete it. Any failure to delete is
 * logged at debug level only.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;

import java.nio.file.Files;
import java.nio.file.Path;

public interface LeasedActivationContext {
    LoggerEx getLog();
    Gson getGson();
    Path getPathToDataDir();

    default Path getPathToCacheFile() {
        Path pathToDataDir = getPathToDataDir();
        return pathToDataDir.resolve(".cached-response");
    }

    default void deleteCachedActivationResponse() {
        LoggerEx log = getLog();

        Path pathToCacheFile = getPathToCacheFile();
        try {
            // Files.delete throws when the file is absent, so a missing cache ends up only in the
            // debug log.
            Files.delete(pathToCacheFile);
        } catch (Exception e) {
            log.debug("Unable to delete cached activation response", e);
        }
    }
}
