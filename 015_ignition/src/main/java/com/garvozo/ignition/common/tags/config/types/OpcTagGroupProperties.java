/*
 * Declares the settings of an OPC tag group as static Property constants. Each is built from a
 * short key, a full name under the shared Tags.TagGroups.Opc. prefix, one category, usually a
 * description key, a value type and a default. values() hands this class to PropertyUtils to list
 * its Property fields, and register adds the data-mode and write-handling settings to a mutable
 * configuration model.
 */
package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;

public class OpcTagGroupProperties {

    private static final String CATEGORY = "Tags.TagGroups.Opc.Category";
    private static final String PROP_NAME_BASE = "Tags.TagGroups.Opc.";

    /**
     * Defaults to 1000 milliseconds; its description key comes out as
     * tags.group.opc.editing.description.opcRate.
     */
    public static final Property<Integer> OpcRateMS = new BasicDescriptiveProperty<>(
            "opcRate",
            PROP_NAME_BASE + "opcRate",
            CATEGORY,
            description("opcRate"),

            Integer.class,
            1000);

    public static final Property<OpcDataMode> OPC_DATA_MODE =
            new BasicDescriptiveProperty<>(
                    "opcDataMode",
                    PROP_NAME_BASE + "opcDataMode",
                    CATEGORY,
                    description("opcDataMode"),
                    OpcDataMode.class,
                    OpcDataMode.Subscribed);

    /**
     * Built without a description key, unlike the other settings here, and its default is null.
     */
    public static final Property<String> SubscriptionName =
            new BasicDescriptiveProperty<>(
                    "opcSubName",
                    PROP_NAME_BASE + "opcSubName",
                    CATEGORY,
                    String.class,
                    null);

    public static final Property<Boolean> ReadAfterWrite =
            new BasicDescriptiveProperty<>(
                    "readAfterWrite",
                    PROP_NAME_BASE + "readAfterWrite",
                    CATEGORY,
                    description("readAfterWrite"),
                    Boolean.class,
                    false);

    public static final Property<Boolean> OptimisticWrites =
            new BasicDescriptiveProperty<>(
                    "optWrites",
                    PROP_NAME_BASE + "optWrites",
                    CATEGORY,
                    description("optWrites"),
                    Boolean.class,
                    false);

    /**
     * The default is 60 * 1000 = 60000 milliseconds, one minute.
     */
    public static final Property<Integer> OptimisticWriteTimeoutMS =
            new BasicDescriptiveProperty<>(
                    "optWriteTimeout",
                    PROP_NAME_BASE + "optWriteTimeout",
                    CATEGORY,
                    description("optWriteTimeout"),
                    Integer.class,
                    60 * 1000);

    /**
     * @return all of the declared properties that this class contains
     */
    public static Property<?>[] values() {
        return PropertyUtils.values(OpcTagGroupProperties.class, Property.class);
    }

    public static void register(MutableConfigurationPropertyModel model) {
        // Adds four of the declared constants to the model: data mode, read-after-write,
        // optimistic writes and the optimistic write timeout.
        model.addProperties(
            OPC_DATA_MODE,
            ReadAfterWrite,
            OptimisticWrites,
            OptimisticWriteTimeoutMS
        );
    }

    private static String description(String prop) {
        // Only builds a lookup key, so "optWrites" gives
        // tags.group.opc.editing.description.optWrites; the description text itself is not
        // resolved here.
        return "tags.group.opc.editing.description." + prop;
    }

}
