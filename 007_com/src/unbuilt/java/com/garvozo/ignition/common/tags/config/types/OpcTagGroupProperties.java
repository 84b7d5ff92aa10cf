package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;

/**
 * Declares OPC tag-group settings as descriptive properties in one fixed category, with keys built
 * by prefixing each name with PROP_NAME_BASE. values() passes this class and Property.class to
 * PropertyUtils.values. register adds four of the six declared properties to a model.
 */
public class OpcTagGroupProperties {

    private static final String CATEGORY = "Tags.TagGroups.Opc.Category";
    private static final String PROP_NAME_BASE = "Tags.TagGroups.Opc.";

    /**
     * The key comes out as "Tags.TagGroups.Opc.opcRate", and the default rate is 1000.
     */
    public static final Property<Integer> OpcRateMS = new BasicDescriptiveProperty<>("opcRate",
            PROP_NAME_BASE + "opcRate", CATEGORY, Integer.class, 1000);
    public static final Property<OpcDataMode> OPC_DATA_MODE = new BasicDescriptiveProperty<>("opcDataMode",
            PROP_NAME_BASE + "opcDataMode", CATEGORY, OpcDataMode.class, OpcDataMode.Subscribed);

    /**
     * Defaults to null rather than an empty string; neither this property nor OpcRateMS is passed
     * to register.
     */
    public static final Property<String> SubscriptionName = new BasicDescriptiveProperty<>("opcSubName",
            PROP_NAME_BASE + "opcSubName", CATEGORY, String.class, null);

    public static final Property<Boolean> ReadAfterWrite = new BasicDescriptiveProperty<>("readAfterWrite",
            PROP_NAME_BASE + "readAfterWrite", CATEGORY, Boolean.class, false);

    public static final Property<Boolean> OptimisticWrites = new BasicDescriptiveProperty<>("optWrites",
            PROP_NAME_BASE + "optWrites", CATEGORY, Boolean.class, false);

    /**
     * The default is 60_000, which is 60 seconds when read in the milliseconds that the name
     * states.
     */
    public static final Property <Integer> OptimisticWriteTimeoutMS = new BasicDescriptiveProperty<>("optWriteTimeout",
            PROP_NAME_BASE + "optWriteTimeout", CATEGORY, Integer.class, 60_000);

    public static Property<?>[] values() {
        return PropertyUtils.values(OpcTagGroupProperties.class, Property.class);
    }

    public static void register(MutableConfigurationPropertyModel model) {
        model.addProperties(OpcTagGroupProperties.OPC_DATA_MODE,
                OpcTagGroupProperties.ReadAfterWrite,
                OpcTagGroupProperties.OptimisticWrites,
                OpcTagGroupProperties.OptimisticWriteTimeoutMS);
    }

}
