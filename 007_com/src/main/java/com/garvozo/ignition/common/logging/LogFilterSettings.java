/*
 * Declares the logging controls: per-logger levels, per MDC key/value levels and value filters,
 * and a readout of the property levels as key → value → level. LoggingManagerImpl implements it.
 */
package com.garvozo.ignition.common.logging;

import java.util.Map;

public interface LogFilterSettings {

    public void setLevel(String logger, Level level);

    public void setPropertyLevel(String key, String value, Level level);

    public void clearPropertyLevel(String key, String value);

    public void clearPropertyLevels();

    public Map<String, Map<String, Level>> propertyFilterSettings();

    public void addPropertyFilter(String key, String value);

    void removePropertyFilter(String key, String value);
}
