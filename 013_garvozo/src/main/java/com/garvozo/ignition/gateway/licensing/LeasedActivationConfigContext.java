/*
 * Stores the leased activation config as config.json in the context's data directory, using the
 * context's Gson. getConfig returns empty when the file is missing (debug log), when reading or
 * parsing fails (error log), or when the JSON parses to null. setConfig with null deletes the
 * file; otherwise it creates the directory and writes the JSON to the file.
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

import org.jspecify.annotations.Nullable;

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
        try (BufferedReader reader = Files.newBufferedReader(pathToConfig, StandardCharsets.UTF_8)) {
            leasedActivationStrategyConfig = gson.fromJson(reader, LeasedActivationStrategyConfig.class);
        } catch (FileNotFoundException | NoSuchFileException e) {
            log.debugf("Unable to read leased activation config from '%s'", pathToConfig, e);
            return Optional.empty();
        } catch (Exception e) {
            log.errorf("Unable to read leased activation config from '%s'", pathToConfig, e);
            return Optional.empty();
        }
        return Optional.ofNullable(leasedActivationStrategyConfig);
    }

    default void setConfig(@Nullable LeasedActivationStrategyConfig config) throws Exception {
        Path pathToConfig = getPathToConfigFile();
        if (config == null) {
            // Clearing the config removes the file, and a later getConfig then returns empty.
            Files.deleteIfExists(pathToConfig);
            return;
        }
        Path pathToDataDir = getPathToDataDir();
        // The writer cannot create a file in a directory that does not exist, so the directory is
        // made first.
        Files.createDirectories(pathToDataDir);
        Gson gson = getGson();
        // Default writer options create the file or truncate an existing one, so the old config is
        // replaced rather than appended to.
        try (BufferedWriter writer = Files.newBufferedWriter(pathToConfig, StandardCharsets.UTF_8)) {
            gson.toJson(config, LeasedActivationStrategyConfig.class, writer);
            writer.flush();
        }
    }
}
