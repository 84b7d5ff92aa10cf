/*
 * Defines tag history properties in the "history" category and registers in a configuration model
 * how they depend on each other. Each property is made by desc. register adds legacy aliases and
 * ties HistoryEnabled to atomic tags. It places the provider and deadband settings under
 * HistoryEnabled and attaches the mode-specific properties to each SampleMode.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Arrays;
import java.util.Set;

public class TagHistoryProps {

    public static final String CAT_HISTORY = "history";

    /**
     * Both keys come from WellKnownTagProps: propertyKey(name) for the property and
     * categoryKey(CAT_HISTORY) for its category.
     */
    protected static <T> DescriptiveProperty<T> desc(String name, Class<T> clazz, T defaultVal) {
        return new BasicDescriptiveProperty<>(name,
            WellKnownTagProps.propertyKey(name),
            WellKnownTagProps.categoryKey(CAT_HISTORY),
            clazz,
            defaultVal);
    }

    /* Historical Tag Information, only used if HistoryEnabled */
    public static final Property<Boolean> HistoryEnabled = desc("historyEnabled", Boolean.class, false);
    public static final Property<String> HistoryProvider = desc("historyProvider", String.class, "");

    public static final Property<SampleMode> HistorySampleMode = desc("sampleMode", SampleMode.class, SampleMode.OnChange);

    /**
     * The rate and its units are read together, and register makes them dependants only of the
     * Periodic sample mode.
     */
    public static final Property<Integer> HistorySampleRate = desc("historySampleRate", Integer.class, 0);
    public static final Property<TimeUnits> HistorySampleRateUnits = desc("historySampleRateUnits", TimeUnits.class, TimeUnits.SEC);

    public static final Property<Double> HistoricalDeadband = desc("historicalDeadband", Double.class, 0.01);
    public static final Property<DeadbandMode> HistoricalDeadbandMode = desc("historicalDeadbandMode", DeadbandMode.class, DeadbandMode.Absolute);

    /**
     * register narrows the allowed values to Auto, Analog_Compressed and Discrete.
     */
    public static final Property<InterpolationMode> HistoricalDeadbandStyle = desc("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto);

    // Only used with tag group sampling
    public static final Property<String> HistoricalTagGroup = desc("historyTagGroup", String.class, "Default Historical");

    /**
     * Max age and its units are registered as dependants of all three sample modes: OnChange,
     * Periodic and TagGroup.
     */
    public static final Property<Integer> HistoryMaxAge = desc("historyMaxAge", Integer.class, 0);
    public static final Property<TimeUnits> HistoryMaxAgeUnits = desc("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);

    // Only used with on-change sampling
    public static final Property<Integer> HistoryTimeDeadband = desc("historyTimeDeadband", Integer.class, 1);
    public static final Property<TimeUnits> HistoryTimeDeadbandUnits = desc("historyTimeDeadbandUnits", TimeUnits.class, TimeUnits.SEC);

    /**
     * Delegates to PropertyUtils.values with this class and Property.class. VALUES reads the
     * result once, when the class initializes.
     */
    public static Property<?>[] values() {
        return PropertyUtils.values(TagHistoryProps.class, Property.class);
    }

    /**
     * This line must stay below every Property field. Static initializers run in source order, so
     * a field declared after this line would still be null when values() reads it.
     */
    public static Set<Property<?>> VALUES = Sets.newHashSet(values());

    /**
     * GROUP_VALUES and AGE_PROPERTIES hold the same four properties listed in different orders. As
     * HashSets, their iteration order does not follow the listing.
     */
    public static Set<Property<?>> GROUP_VALUES = Sets.newHashSet(
        HistoryTimeDeadband,
        HistoryTimeDeadbandUnits,
        HistoryMaxAge,
        HistoryMaxAgeUnits
    );

    public static Set<Property<?>> AGE_PROPERTIES = Sets.newHashSet(
        HistoryMaxAge,
        HistoryMaxAgeUnits,
        HistoryTimeDeadband,
        HistoryTimeDeadbandUnits);


    /**
     * Makes any passed properties depend on TagType being AtomicTag, the same rule register
     * applies to HistoryEnabled.
     */
    protected static void addTagTypeDependants(MutableConfigurationPropertyModel model, Property<?>... props) {
        model.addDependantProperties(WellKnownTagProps.TagType, TagObjectType.AtomicTag, props);
    }

    public static void register(MutableConfigurationPropertyModel model) {
        // Registers the old names PrimaryHistoryProvider, HistoricalScanclass and
        // InterpolationMode as aliases of the current property names.
        TagPropertyDirectory.getInstance().registerAlias("PrimaryHistoryProvider", HistoryProvider.getName());
        TagPropertyDirectory.getInstance().registerAlias("HistoricalScanclass", HistoricalTagGroup.getName());
        TagPropertyDirectory.getInstance().registerAlias("InterpolationMode", HistoricalDeadbandStyle.getName());

        model.addDependantProperties(WellKnownTagProps.TagType, TagObjectType.AtomicTag, HistoryEnabled);
        model.addDependantProperties(HistoryEnabled, true, HistoryProvider, HistoricalDeadbandStyle, HistoricalDeadbandMode, HistoricalDeadband, HistorySampleMode);

        model.setAllowedValues(HistoricalDeadbandStyle, Arrays.asList(InterpolationMode.Auto, InterpolationMode.Analog_Compressed, InterpolationMode.Discrete));

        model.addDependantProperties(HistorySampleMode, SampleMode.OnChange, HistoryTimeDeadband, HistoryTimeDeadbandUnits);
        // Adds max age and its units for OnChange through the List overload of
        // addDependantProperties instead of varargs.
        model.addDependantProperties(HistorySampleMode, SampleMode.OnChange, Arrays.asList(new Property[]{HistoryMaxAge, HistoryMaxAgeUnits}));
        model.addDependantProperties(HistorySampleMode, SampleMode.Periodic, HistorySampleRate, HistorySampleRateUnits, HistoryMaxAge, HistoryMaxAgeUnits);
        model.addDependantProperties(HistorySampleMode, SampleMode.TagGroup, HistoricalTagGroup, HistoryMaxAge, HistoryMaxAgeUnits);

        model.setResourceValueSource(HistoricalTagGroup, "taggroups");
    }

    /**
     * Adds only the four age and time-deadband properties, the same members as GROUP_VALUES, to
     * the given model.
     */
    public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
        model.addProperties(HistoryTimeDeadband, HistoryTimeDeadbandUnits, HistoryMaxAge, HistoryMaxAgeUnits);
    }

}
