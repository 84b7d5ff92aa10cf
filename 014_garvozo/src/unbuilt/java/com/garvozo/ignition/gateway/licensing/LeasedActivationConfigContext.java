/*
 * Adds load and save of a JSON config file, config.json in the data directory, on top of the base
 * context. getConfig parses the file with Gson and returns empty if anything fails. A missing file
 * is logged at debug level and any other failure at error level. setConfig writes the config, or
 * deletes the file when given null, so a later getConfig then returns empty.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Optional;

import javax.annotation.Nullable;

public interface LeasedActivationConfigContext extends LeasedActivationContext {
    String CONFIG_FILE_NAME = "config.json";

    default Path getPathToConfigFile() {
        Path pathToDataDir = getPathToDataDir();
        return pathToDataDir.resolve(CONFIG_FILE_NAME);
    }

    default Optional<LeasedActivationStrategyConfig> getConfig() {
        Path pathToConfig = getPathToConfigFile();
        Gson gson = getGson();
        LoggerEx log = getLog();

        LeasedActivationStrategyConfig leasedActivationStrategyConfig;
        // The reader is closed by try-with-resources, even when parsing throws.
        try (BufferedReader reader = Files.newBufferedReader(pathToConfig, StandardCharsets.UTF_8)) {
            leasedActivationStrategyConfig = gson.fromJson(reader, LeasedActivationStrategyConfig.class);
        } catch (FileNotFoundException | NoSuchFileException e) {
            log.debugf("Unable to read leased activation config from '%s'", pathToConfig, e);
            return Optional.empty();
        } catch (Exception e) {
            log.errorf("Unable to read leased activation config from '%s'", pathToConfig, e);
            return Optional.empty();
        }

        // A null parse result also gives empty.
        return Optional.ofNullable(leasedActivationStrategyConfig);
    }

    default void setConfig(@Nullable LeasedActivationStrategyConfig config) throws Exception {
        Path pathToConfig = getPathToConfigFile();

        // Null removes the file. If the file is already absent, nothing happens.
        if (config == null) {
            Files.deleteIfExists(pathToConfig);
        } else {
            Path pathToDataDir = getPathToDataDir();
            // The data directory is created first so that the first save can create the file.
            Files.createDirectories(pathToDataDir);

            Gson gson = getGson();
            // Opened with the default options, which truncate an existing file. Write errors reach
            // the caller, unlike read errors in getConfig.
            try (BufferedWriter writer = Files.newBufferedWriter(pathToConfig, StandardCharsets.UTF_8)) {
                gson.toJson(config, LeasedActivationStrategyConfig.class, writer);
                writer.flush();
            }
        }
    }
}
