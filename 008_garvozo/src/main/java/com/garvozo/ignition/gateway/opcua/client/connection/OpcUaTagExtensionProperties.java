/*
 * Declares two OPC UA tag-group settings, a queue size and a publishing interval, as typed
 * properties under one shared category, and adds both to a configuration model on request.
 */
package com.garvozo.ignition.gateway.opcua.client.connection;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.LocalizedString;

public class OpcUaTagExtensionProperties {
    private static final String CATEGORY = "OPC UA";

    public static final Property<Integer> QueueSize =
        desc("opcua.queueSize", Integer.class, "Queue Size", 1);

    public static final Property<Double> PublishingIntervalMs =
        desc("opcua.publishingIntervalMS", Double.class, "Publishing Interval (ms)", -1.0);

    public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
        // Registers the publishing interval ahead of the queue size, the reverse of the order they
        // are declared in.
        model.addProperties(Lists.newArrayList(PublishingIntervalMs, QueueSize));
    }

    /**
     * Builds each property with raw, untranslated strings for both the display name and the
     * category, and passes null for the argument between the category and the type.
     */
    private static <T> Property<T> desc(String id, Class<T> type, String displayName, T defaultValue) {
        return new BasicDescriptiveProperty<T>(
            id, LocalizedString.createRaw(displayName), LocalizedString.createRaw(CATEGORY),
            null, type, defaultValue);
    }
}
