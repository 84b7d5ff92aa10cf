package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class EnvironmentVariable {

    private final String name;
    private final String nameFile;
    private final Pattern pattern;
    private final String defaultValue;
    private final String value;
    private boolean foundInEnv;
    private boolean defaultValueUsed;
    private final Map<String, String> substitutionMap;

    private final static LoggerEx LOG = new LoggerEx.Builder().build(EnvironmentVariable.class);

    EnvironmentVariable(String name, Pattern pattern, String defaultValue, Map<String, String> substitutionMap) {
        this.name = name;
        // The companion key always appends "_FILE", e.g. "DB_HOST" reads a path from
        // "DB_HOST_FILE".
        this.nameFile = name + "_FILE"; // dictate that the nameFile key string will always follow this convention
        this.pattern = pattern;
        this.defaultValue = defaultValue;
        this.substitutionMap = substitutionMap;

        // Resolution happens once, at construction; later changes to the environment or the file
        // are never seen. Substitution runs after the pattern check, so a replacement value is not
        // validated against the pattern.
        value = substitute(resolve());
    }

    public String getName() {
        return name;
    }
    public String getNameFile() {
        return nameFile;
    }

    public @Nullable String getValue() {
        return value;
    }

    public boolean isFoundInEnv() {
        return foundInEnv;
    }

    public boolean isDefaultValueUsed() {
        return defaultValueUsed;
    }

    public static Builder newEnvVar(String envKey) {
        return new EnvironmentVariable.Builder(envKey);
    }

    public static class Builder {
        public final String key;
        private Pattern pattern;
        private String defaultValue;
        private final Map<String, String> substitutionMap = new HashMap<>();

        /**
         * Environment value key.
         * @param envKey The value key
         */
        public Builder(String envKey) {
            this.key = envKey;
        }

        /**
         * Expected pattern for value, if does not match the value will be ignored.
         * @param expectedPattern The expected pattern for the value to be used, or null to accept any value
         * @return this
         */
        public Builder pattern(Pattern expectedPattern) {
            this.pattern = expectedPattern;
            return this;
        }

        /**
         * Default value used when absent or unable to parse the environment variable.
         * @param defaultValue default value used when absent or unable to parse
         * @return this
         */
        public Builder defaultValue(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        /**
         * Substitution for environment value. e.g. "localhost" => "host.docker.internal"
         * @param originalValue     original value that may be in the environment value
         * @param replacementValue  replacement value used when original value is in environment value
         * @return this
         */
        public Builder substitution(String originalValue, String replacementValue) {
            substitutionMap.put(originalValue, replacementValue);
            return this;
        }

        public EnvironmentVariable build() {
            return new EnvironmentVariable(key, pattern, defaultValue, substitutionMap);
        }
    }

    /**
     * Grouping helper for any environment variables that share a pattern the key must match
     * @param envKeyPattern Pattern that will match the key of registered environment variables
     * @return bulk builder
     */
    public static BulkBuilder newEnvVars(Pattern envKeyPattern) {
        return new BulkBuilder(envKeyPattern);
    }

    public static class BulkBuilder {
        private final Pattern keyPattern;
        /**
         * No-op default so build() works when withCustom is never called.
         */
        private Consumer<Builder> builderFunction = builder -> {};

        public BulkBuilder(Pattern envKeyPattern) {
            this.keyPattern = envKeyPattern;
        }

        /**
         * Custom builder method for dynamically setting options based on the environment key
         * @param builderFunction builder function (dynamic setup call of the environment key)
         * @return this
         */
        public BulkBuilder withCustom(Consumer<Builder> builderFunction) {
            this.builderFunction = builderFunction;
            return this;
        }

        /**
         * Discovery of the environment variables based on the pattern
         * @return environment variables found based on the pattern
         */
        public List<EnvironmentVariable> build() {
            // Scans the whole process environment; order follows the map's key set, so the result
            // order is not stable. find() matches anywhere in the key, not the whole key.
            return System.getenv().keySet()
                .stream()
                .filter(key -> keyPattern.matcher(key).find())
                .map(key -> {
                    Builder b = newEnvVar(key);
                    builderFunction.accept(b);
                    return b.build();
                }).collect(Collectors.toList());
        }
    }

    private String substitute(String originalValue) {
        // Only an exact whole-value match is replaced; a value merely containing the original
        // string is left as is.
        return substitutionMap.getOrDefault(originalValue, originalValue);
    }

    private String resolve() {
        // The _FILE form takes precedence: if it names a readable file, the plain variable is
        // never consulted.
        String envValue = resolveEnvVarFile();
        envValue = envValue != null ? envValue : System.getenv(this.name);
        if (envValue == null) {
            foundInEnv = false;
            defaultValueUsed = true;
            return defaultValue;
        }

        foundInEnv = true;
        // find() accepts a partial match; anchor the pattern to require the whole value to match.
        // foundInEnv stays true even when the default is then used.
        if (pattern != null && !pattern.matcher(envValue).find()) {
            LOG.warnf("Unable to parse %s value with expected pattern, using default value.", name, defaultValue);
            defaultValueUsed = true;
            return defaultValue;
        }
        defaultValueUsed = false;
        return envValue;
    }

    private String resolveEnvVarFile() {
        String envValue = System.getenv(this.nameFile);
        if (envValue != null) {
            // Only the first line is used, trimmed; an empty file yields null and falls back to
            // the plain variable. A read failure also falls back rather than failing.
            try (BufferedReader br = Files.newBufferedReader(Path.of(envValue))) {
                String line = br.readLine();
                envValue = line != null ? line.trim() : null;
            } catch (IOException e) {
                LOG.warnf("Unable to process target file for resolving environment variable '%s': %s", nameFile, e.toString());
                envValue = null;
            }
        }
        return envValue;
    }
}
