/*
 * Defines the tag history configuration properties and records in a
 * MutableConfigurationPropertyModel how they depend on each other. Each property comes from desc,
 * which derives its display, category and description keys from the name through
 * WellKnownTagProps, all under the "history" category. register chains the dependencies: TagType
 * equal to AtomicTag exposes HistoryEnabled, HistoryEnabled true exposes HistorySampleMode among
 * others, and each sample mode exposes its own rate, deadband or group settings.
 * TagPropertyDirectory registers this class last, so its names replace any earlier entry with the
 * same lowercase name.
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
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.Arrays;
import java.util.Set;

public class TagHistoryProps {

   public final static String CAT_HISTORY = "history";

   /**
    * Every property here goes through this helper, so the name string is both the directory lookup
    * key and the base of the three resource keys; renaming one changes all four.
    */
   protected static <T> DescriptiveProperty<T> desc(String name, Class<T> clazz, T defaultVal) {
      return new BasicDescriptiveProperty<T>(name,
              WellKnownTagProps.propertyKey(name),
              WellKnownTagProps.categoryKey(CAT_HISTORY),
              WellKnownTagProps.descriptionKey(name),
              clazz, defaultVal);
   }

   public static final Property<Boolean> HistoryEnabled = desc("historyEnabled", Boolean.class, false);

   public static final Property<String> HistoryProvider = desc("historyProvider", String.class, "");
   /**
    * The name is "sampleMode", not "historySampleMode"; its default OnChange is one of the three
    * modes register attaches dependants to.
    */
   public static final Property<SampleMode> HistorySampleMode =
            desc("sampleMode", SampleMode.class, SampleMode.OnChange);
   public static final Property<Integer> HistorySampleRate = desc("historySampleRate", Integer.class, 0);
   public static final Property<TimeUnits> HistorySampleRateUnits =
            desc("historySampleRateUnits", TimeUnits.class, TimeUnits.SEC);

   public static final Property<Double> HistoricalDeadband = desc("historicalDeadband", Double.class, 0.01D);
   public static final Property<DeadbandMode> HistoricalDeadbandMode =
            desc("historicalDeadbandMode", DeadbandMode.class, DeadbandMode.Absolute);

   public static final Property<InterpolationMode> HistoricalDeadbandStyle =
            desc("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto);

   /**
    * Named "historyTagGroup"; register points its value source at the "taggroups" resource and
    * lists it only under the TagGroup sample mode.
    */
   public static final Property<String> HistoricalTagGroup =
            desc("historyTagGroup", String.class, "Default Historical");

   public static final Property<Integer> HistoryMaxAge = desc("historyMaxAge", Integer.class, 0);
   public static final Property<TimeUnits> HistoryMaxAgeUnits =
            desc("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);
   public static final Property<Integer> HistoryTimeDeadband = desc("historyTimeDeadband", Integer.class, 1);
   public static final Property<TimeUnits> HistoryTimeDeadbandUnits =
            desc("historyTimeDeadbandUnits", TimeUnits.class, TimeUnits.SEC);

   public static final Property<Boolean> IncludeMetadata = desc("includeMetadata", Boolean.class, false);

   public static Property<?>[] values() { return PropertyUtils.values(TagHistoryProps.class, Property.class); }

   /**
    * Built once at class initialization, after every property field above is assigned, so it holds
    * what values() returned then; the field is not final and the set is mutable.
    */
   public static Set<Property<?>> VALUES = Sets.<Property<?>>newHashSet(TagHistoryProps.values());

   /**
    * Holds the same four properties as AGE_PROPERTIES, listed in another order, which a HashSet
    * does not keep anyway.
    */
   public static Set<Property<?>> GROUP_VALUES =
            Sets.<Property<?>>newHashSet(HistoryTimeDeadband, HistoryTimeDeadbandUnits,
                                         HistoryMaxAge, HistoryMaxAgeUnits);

   public static Set<Property<?>> AGE_PROPERTIES =
            Sets.<Property<?>>newHashSet(HistoryMaxAge, HistoryMaxAgeUnits,
                                         HistoryTimeDeadband, HistoryTimeDeadbandUnits);

   protected static void addAtomicTagDependants(MutableConfigurationPropertyModel model, Property<?>... props) {
      model.addDependantProperties(WellKnownTagProps.TagType, TagObjectType.AtomicTag, props);
   }

   public static void register(MutableConfigurationPropertyModel model) {
      model.addDependantProperties(WellKnownTagProps.TagType, TagObjectType.AtomicTag, HistoryEnabled);

      // HistorySampleMode is in this list, so the sample-mode dependants below sit behind a chain:
      // TagType AtomicTag, then HistoryEnabled true, then the chosen mode.
      model.addDependantProperties(HistoryEnabled, Boolean.TRUE,
              HistoryProvider, IncludeMetadata,
              HistoricalDeadbandStyle, HistoricalDeadbandMode, HistoricalDeadband, HistorySampleMode);

      model.setAllowedValues(HistoricalDeadbandStyle, Arrays.asList(
              InterpolationMode.Auto,
              InterpolationMode.Analog_Compressed,
              InterpolationMode.Discrete
      ));

      // OnChange gets dependants from two calls, the second through the list overload; together
      // they attach the time deadband, max age and both units.
      model.addDependantProperties(HistorySampleMode, SampleMode.OnChange,
              HistoryTimeDeadband, HistoryTimeDeadbandUnits);
      model.addDependantProperties(HistorySampleMode, SampleMode.OnChange,
              Arrays.<Property<?>>asList(HistoryMaxAge, HistoryMaxAgeUnits));
      // HistoryMaxAge and its units appear under OnChange, Periodic and TagGroup alike, while
      // sample rate is only under Periodic and time deadband only under OnChange.
      model.addDependantProperties(HistorySampleMode, SampleMode.Periodic,
              HistorySampleRate, HistorySampleRateUnits, HistoryMaxAge, HistoryMaxAgeUnits);

      model.addDependantProperties(HistorySampleMode, SampleMode.TagGroup, HistoricalTagGroup,
              HistoryMaxAge, HistoryMaxAgeUnits);

      model.setResourceValueSource(HistoricalTagGroup, "taggroups");
   }

   /**
    * Adds the four time-deadband and max-age properties to a model without any controlling
    * property, unlike register.
    */
   public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
      model.addProperties(HistoryTimeDeadband, HistoryTimeDeadbandUnits,
              HistoryMaxAge, HistoryMaxAgeUnits);
   }

}
