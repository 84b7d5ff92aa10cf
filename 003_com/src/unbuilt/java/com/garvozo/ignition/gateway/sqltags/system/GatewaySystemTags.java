package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.Date;

/**
 * Manages the system tags of the gateway provider.
 */
public interface GatewaySystemTags {
    /**
     * @return True if the system tag manager is currently running. False otherwise.
     */
    public boolean isRunning();

    /**
     * Update the latest value of the given tag to the given value & quality. Timestamp will be set automatically.
     * @param path The path to the tag to be updated. The gateway provider of this tag must match the default source string returned by getProviderName.
     * @param value The new value for the tag at the given path.
     * @param quality A quality code to set for the tag value. Note: The QualityCodes Started, Error and Config Error work specifically with specific system tags.
     */
     default void updateValue(String path, Object value, QualityCode quality) {
        // The timestamp is taken when this method is called, not when the value was produced.
        updateValue(path, value, quality, new Date());
    }

    /**
     * Update the latest value of the given tag to the given value & quality.
     * @param path The path to the tag to be updated. The gateway provider of this tag must match the default source string returned by getProviderName.
     * @param value The new value for the tag at the given path.
     * @param quality A quality code to set for the tag value. Note: The QualityCodes Started, Error and Config Error work specifically with specific system tags.
     * @param timestamp The timestamp of the value being updated.
     */
    void updateValue(String path, Object value, QualityCode quality, Date timestamp);

    /**
     * Configure (or create a new) tag at the given path.
     * @param path The path of the target tag. The gateway provider of this tag must match the default source string returned by getProviderName.
     * @param configProps A set of DataType & Metadata properties to associate with this tag.
     * @see WellKnownTagProps
     */
    void configureTag(String path, BoundPropertySet configProps);

    /**
     * Configure (or create a new) tag at the given path. This uses basic default configuration for the tag.
     * @param path The path of the target tag. The gateway provider of this tag must match the default source string returned by getProviderName.
     * @param type The {@link DataType} of the tag. This will determine the type of value the tag accepts.
     */
    default void configureTag(String path, DataType type) {
        // Only the data type is set; every other property keeps its default.
        configureTag(path, new BasicBoundPropertySet(new PropertyValue<>(WellKnownTagProps.DataType, type)));
    }

    /**
     * Remove the tag at the given path.
     * @param path The path of the given tag. The gateway provider of this tag must match the default source string returned by getProviderName.
     */
    void removeTag(String path);
}
