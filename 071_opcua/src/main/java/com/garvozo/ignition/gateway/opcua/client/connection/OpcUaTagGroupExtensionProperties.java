/*
 * Declares four OPC UA tag group settings as typed properties with defaults, all in one shared
 * category, and registers them together into a mutable configuration property model through
 * registerTagGroupProps.
 */
package com.garvozo.ignition.gateway.opcua.client.connection;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.List;

public class OpcUaTagGroupExtensionProperties {

    /**
     * Category label shared by every property built by newDescriptiveProperty, passed as raw text
     * rather than as a lookup key.
     */
    private static final String CATEGORY = "OPC UA";


    public static final Property<Integer> QUEUE_SIZE = newDescriptiveProperty(
        "opcua.queueSize",
        Integer.class,
        "Queue Size",
        1
    );

    public static final Property<Double> PUBLISHING_INTERVAL_MS = newDescriptiveProperty(
        "opcua.publishingIntervalMS",
        Double.class,
        "Publishing Interval (ms)",
        -1.0
    );

    public static final Property<Double> SAMPLING_INTERVAL_MS = newDescriptiveProperty(
        "opcua.samplingIntervalMS",
        Double.class,
        "Sampling Interval (ms)",
        -1.0
    );

    public static final Property<Boolean> INCLUDE_TIMESTAMP_ONLY_CHANGES = newDescriptiveProperty(
        "opcua.includeTimestampOnlyChanges",
        Boolean.class,
        "Include Timestamp-Only Changes",
        false
    );

    /**
     * Immutable list handed to the model in this order, which differs from the order the fields
     * are declared in.
     */
    private static final List<Property<?>> PROPERTIES = List.of(
        PUBLISHING_INTERVAL_MS,
        SAMPLING_INTERVAL_MS,
        QUEUE_SIZE,
        INCLUDE_TIMESTAMP_ONLY_CHANGES
    );

    /**
     * Adds all four properties from PROPERTIES to the given model in one call.
     */
    public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
        model.addProperties(PROPERTIES);
    }

    private static <T> Property<T> newDescriptiveProperty(
        String id,
        Class<T> type,
        String displayName,
        T defaultValue
    ) {
        // Only the description is a localization key: the id is appended to a fixed prefix, so
        // QUEUE_SIZE yields "opcua.tags.group.editing.description.opcua.queueSize", with no format
        // arguments.
        return new BasicDescriptiveProperty<>(
            id,
            LocalizedString.createRaw(displayName),
            LocalizedString.createRaw(CATEGORY),
            new LocalizedString("opcua.tags.group.editing.description." + id, new Object[0]),
            type,
            defaultValue
        );
    }
}
