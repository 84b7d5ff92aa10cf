package com.garvozo.ignition.gateway.auth.token;

import java.util.List;
import java.util.Objects;

/**
 * A {@link AuthTokenManager.Config} implementation that reads its properties from System properties. The system
 * properties are expected to be in the form of {@code ignition.{USER_TYPE}.{PROPERTY_NAME}}. For example, {@code
 * ignition.web.userAuthTokenRecordRetentionLimit}. The following are the supported property names:
 *
 * <ul>
 *   <li>userAuthTokenRecordRetentionLimit</li>
 *   <li>anonymousAuthTokenRecordRetentionLimit</li>
 *   <li>authTokenRecordsMaintenanceRateMillis</li>
 *   <li>authTokenRecordsCleanerRateMillis</li>
 *   <li>authTokenRecordsTouchBatchCoolDownMillis</li>
 *   <li>authTokenRecordsPersistenceBatchCoolDownMillis</li>
 * </ul>
 *
 * <p>The defaults will only be used if a property is not set or cannot be parsed.</p>
 *
 * @param types the list of user types
 */
public record SystemPropertiesConfig(List<String> types) implements AuthTokenManager.Config {
    /**
     * Constructs a new system properties config.
     *
     * @param type the {@link #types()}
     */
    public SystemPropertiesConfig(String type) {
        // Single-type convenience; List.of also rejects null, but the explicit check gives a
        // clearer message.
        this(
            List.of(Objects.requireNonNull(
                type,
                "type cannot be null")));
    }

    /**
     * Constructs a new system properties config.
     *
     * @param types the {@link #types()}
     */
    public SystemPropertiesConfig(List<String> types) {
        // Defensive immutable copy; List.copyOf also throws if any element is null.
        this.types =
            List.copyOf(Objects.requireNonNull(
                types,
                "types cannot be null"));
    }

    /**
     * Gets an integer value from the system properties.
     *
     * <p>The system properties are expected to be in the form of {@code ignition.{USER_TYPE}.{PROPERTY_NAME}}. For
     * example, {@code ignition.web.userAuthTokenRecordRetentionLimit}.</p>
     *
     * <p>Each type in {@link #types} will be tried to see if a valid value was provided for the property name.</p>
     *
     * @param suffix the suffix of the property name, to be prefixed with {@code ignition.{USER_TYPE}.}
     * @param defaultValue the default value to return if no property is set or none could be parsed
     *
     * @return the first valid value found, or the default
     */
    private int getProperty(String suffix, int defaultValue) {
        // Types are tried in list order, and the first one with a value that parses wins. For
        // types ["a","b"], if ignition.a.X is "abc" and ignition.b.X is "5", the result is 5.
        for (String type : types) {
            String propertyName = String.format("ignition.%s.%s", type, suffix);
            String propertyValue = System.getProperty(propertyName);
            if (propertyValue != null) {
                try {
                    // Only the number format is checked; zero or negative values are returned
                    // unchanged.
                    return Integer.parseInt(propertyValue);
                } catch (NumberFormatException e) {
                    // continue if we can't parse the value
                }
            }
        }
        return defaultValue;
    }

    @Override
    public int getUserAuthTokenRecordRetentionLimit() {
        return getProperty("userAuthTokenRecordRetentionLimit", 10);
    }

    @Override
    public int getAnonymousAuthTokenRecordRetentionLimit() {
        return getProperty("anonymousAuthTokenRecordRetentionLimit", 1000);
    }

    @Override
    public int getAuthTokenRecordsMaintenanceRateMillis() {
        // Five minutes: 5 * 60 * 1000 = 300000 ms.
        return getProperty("authTokenRecordsMaintenanceRateMillis", 5 * 60 * 1_000);
    }

    @Override
    public int getAuthTokenRecordsCleanerRateMillis() {
        // One minute, or 60000 ms.
        return getProperty("authTokenRecordsCleanerRateMillis", 60 * 1_000);
    }

    @Override
    public int getAuthTokenRecordsTouchBatchCoolDownMillis() {
        // Ten seconds, or 10000 ms.
        return getProperty("authTokenRecordsTouchBatchCoolDownMillis", 10 * 1_000);
    }

    @Override
    public int getAuthTokenRecordsPersistenceBatchCoolDownMillis() {
        return getProperty("authTokenRecordsPersistenceBatchCoolDownMillis", 100);
    }
}
