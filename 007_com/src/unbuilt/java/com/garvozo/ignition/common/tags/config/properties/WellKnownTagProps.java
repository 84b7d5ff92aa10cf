package com.garvozo.ignition.common.tags.config.properties;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.BasicDescriptiveProperty;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.DescriptiveProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Defines property descriptors shared by tag types and wires them into a configuration model. Most
 * fields are built through desc or cfg, which derive a property key and a category key from the
 * name and category constant, so keys follow names. register adds Name for every tag and attaches
 * atomic-only settings under TagType equal to AtomicTag. It then chains further rules onto
 * deadband, scale mode and ReadOnly, adds UDT-only settings, and finally marks TagType immutable.
 * Subclasses for single tag types reuse desc, cfg and the category constants.
 */
public class WellKnownTagProps {

    public static final String MEMORY_TAG_TYPE = "memory";
    /**
     * These are category ids, which categoryKey turns into keys such as
     * "tags.editing.category.value".
     */
    public static final String CAT_BASIC = "core";
    public static final String CAT_VALUE = "value";
    public static final String CAT_META = "meta";
    public static final String CAT_SECURITY = "security";
    public static final String CAT_NUM = "numeric";
    public static final String CAT_SCRIPT = "scripting";
    public static final String CAT_ALARMS = "alarms";
    public static final String RESOURCE_TAG_GROUPS = "taggroups";

    public static final Property<String> Name = desc("name", String.class, "", CAT_BASIC);
    public static final Property<Boolean> Enabled = desc("enabled", Boolean.class, Boolean.TRUE, CAT_BASIC);
    /**
     * Defaults to the group named "Default"; register ties it to AtomicTag objects and draws its
     * choices from the RESOURCE_TAG_GROUPS resource.
     */
    public static final Property<String> TagGroup = desc("tagGroup", String.class, "Default", CAT_BASIC);
    public static final Property<String> Documentation = desc("documentation", String.class, "", CAT_META);

    /**
     * Built as a plain BasicProperty with no keys; register uses it as the controlling property of
     * most dependencies and marks it immutable at the end.
     */
    public static final Property<TagObjectType> TagType = new BasicProperty<>("tagType", TagObjectType.class, TagObjectType.AtomicTag);
    public static final Property<TagPath> Path = new BasicProperty<>("path", TagPath.class);
    public static final Property<String> TypeId = desc("typeId", String.class, "", CAT_BASIC);

    /**
     * Value, Quality and Timestamp are declared here, but register adds none of them; Value and
     * Timestamp default to null.
     */
    public static final Property<QualifiedValue> Value = desc("value", QualifiedValue.class, null, CAT_VALUE);
    public static final Property<QualityCode> Quality = desc("quality", QualityCode.class, QualityCode.Good, CAT_VALUE);
    public static final Property<Date> Timestamp = desc("timestamp", Date.class, null, CAT_VALUE);
    /**
     * Built directly with an extra string argument instead of through cfg; it defaults to
     * MEMORY_TAG_TYPE, and register forbids custom values for it.
     */
    public static final Property<String> ValueSource = new BasicConfigurationProperty<>("valueSource",
        propertyKey("valueSource"), categoryKey(CAT_VALUE), null,
        "tags.tagtypes.atomic", String.class, MEMORY_TAG_TYPE);



    /**
     * register limits its allowed values to every DataType except Text.
     */
    public static final Property<DataType> DataTypeProp = desc("dataType", DataType.class, DataType.Int4, CAT_VALUE);
    /**
     * PersistValue, ExecutionMode and ExecutionRate are not passed to register; ExecutionRate
     * defaults to 1000L.
     */
    public static final Property<Boolean> PersistValue = desc("persistValue", Boolean.class, Boolean.FALSE, CAT_VALUE);
    public static final Property<TagExecutionMode> ExecutionMode = desc("executionMode", TagExecutionMode.class, TagExecutionMode.EventDriven, CAT_VALUE);
    public static final Property<Long> ExecutionRate = desc("executionRate", Long.class, 1000L, CAT_VALUE);

    public static final Property<String> FormatString = desc("formatString", String.class, "#,##0.##", CAT_NUM);
    /**
     * register makes this property depend on DeadbandModeProp being Absolute or Percent.
     */
    public static final Property<Double> Deadband = desc("deadband", Double.class, 0.0001, CAT_NUM);
    public static final Property<DeadbandMode> DeadbandModeProp = desc("deadbandMode", DeadbandMode.class, DeadbandMode.Absolute, CAT_NUM);

    /**
     * Selects which scaling fields depend on it: ScaleFactor for ExponentialFilter, and the raw
     * range, scaled range and clamp mode for Linear or SquareRoot. None of these depend on Off,
     * which is the default.
     */
    public static final Property<ScaleMode> ScaleModeProp = desc("scaleMode", ScaleMode.class, ScaleMode.Off, CAT_NUM);
    public static final Property<Double> RawLow = desc("rawLow", Double.class, 0.0, CAT_NUM);
    public static final Property<Double> RawHigh = desc("rawHigh", Double.class, 100.0, CAT_NUM);
    public static final Property<Double> ScaledLow = desc("scaledLow", Double.class, 0.0, CAT_NUM);
    public static final Property<Double> ScaledHigh = desc("scaledHigh", Double.class, 10.0, CAT_NUM);
    public static final Property<ClampMode> ClampModeProp = desc("clampMode", ClampMode.class, ClampMode.No_Clamp, CAT_NUM);
    public static final Property<Double> ScaleFactor = desc("scaleFactor", Double.class, 0.0, CAT_NUM);

    /**
     * Uses a constructor without an editor class; register offers DEFAULT_ENG_UNITS as choices but
     * still accepts custom text.
     */
    public static final Property<String> EngUnit = new BasicConfigurationProperty<>("engUnit", propertyKey("engUnit"), categoryKey(CAT_NUM), String.class, "");
    /**
     * A Guava ImmutableList, so the unit choices handed to the model cannot be changed through
     * this field.
     */
    private static final List<String> DEFAULT_ENG_UNITS = ImmutableList.of("psi", "Pa", "°C", "°F", "lb", "gram", "kg", "gal");
    public static final Property<Double> EngLow = desc("engLow", Double.class, new Double(0.0), CAT_NUM);
    public static final Property<Double> EngHigh = desc("engHigh", Double.class, new Double(100.0), CAT_NUM);
    public static final Property<ClampMode> EngLimitMode = desc("engLimitMode", ClampMode.class, ClampMode.No_Clamp, CAT_NUM);

    public static final Property<String> Tooltip = desc("tooltip", String.class, "", CAT_META);
    /**
     * The default is the int 0x5C7080, and register attaches this property only to UdtType
     * objects.
     */
    public static final Property<Integer> TypeColor = desc("typeColor", Integer.class, 0x5C7080, CAT_META);

    public static final Property<TagEventScripts> EventScripts = cfg("eventScripts", TagEventScripts.class, null, CAT_SCRIPT,
            "com.garvozo.ignition.designer.tags.editing.propeditors.EventScriptEditor");

    /**
     * register does not add either deprecated field; the security properties it registers are
     * ReadPermissions, ReadOnly and WritePermissions.
     */
    @Deprecated(since = "8.0.8") public static final Property<AccessRightsType> AccessRights = desc("accessRights", AccessRightsType.class, AccessRightsType.Read_Write, CAT_SECURITY);
    @Deprecated(since = "8.0.8") public static final Property<TagPermissionsModel> PermissionModel = desc("permissionModel", TagPermissionsModel.class, null, CAT_SECURITY);


    public static final Property<PermissionsConfig> ReadPermissions = cfg("readPermissions", PermissionsConfig.class, PermissionsConfig.DEFAULT, CAT_SECURITY,
            "com.garvozo.ignition.designer.tags.editing.propeditors.security.SecurityLevelPermissionModelEditor");
    /**
     * WritePermissions is attached only while this property is FALSE.
     */
    public static final Property<Boolean> ReadOnly = desc("readOnly", Boolean.class, Boolean.FALSE, CAT_SECURITY);
    public static final Property<PermissionsConfig> WritePermissions = cfg("writePermissions", PermissionsConfig.class, PermissionsConfig.DEFAULT, CAT_SECURITY,
            "com.garvozo.ignition.designer.tags.editing.propeditors.security.SecurityLevelPermissionModelEditor");

    // Historization section...
    public static final Property<Boolean> HistoryEnabled = new BasicProperty<>("historyEnabled", Boolean.class, false);
    /**
     * The history fields are plain BasicProperty instances without keys or categories, and
     * register does not add them.
     */
    public static final Property<String> HistoryProvider = new BasicProperty<>("historyProvider", String.class, "");

    /**
     * Alarms and AlarmEvalEnabled sit in the alarms category but are not registered here.
     */
    public static final Property<AlarmConfiguration> Alarms = cfg("alarms", AlarmConfiguration.class, null, CAT_ALARMS,
            "com.garvozo.ignition.designer.tags.editing.propeditors.alarms.AlarmPropertyCustomEditor");

    public static final Property<Boolean> AlarmEvalEnabled = desc("alarmEvalEnabled", Boolean.class, true, CAT_ALARMS);

    public static final Property<BoundPropertySet> Parameters = cfg("parameters",
            BoundPropertySet.class,
            null,
            CAT_BASIC,
            "com.garvozo.ignition.designer.tags.editing.propeditors.parameters.ParameterEditPanel");

    /**
     * These are named property sets with null defaults, and register does not add them.
     */
    public static final Property<BoundPropertySet> PRG_CFG = new BasicProperty<>("prg", BoundPropertySet.class, null);
    public static final Property<BoundPropertySet> USR_CFG = new BasicProperty<>("usr", BoundPropertySet.class, null);

    /**
     * Holds only Name, and register adds it with no dependency, so Name applies to every object
     * type.
     */
    public static final Property<?>[] BASIC_PROPERTIES = new Property[]{
            WellKnownTagProps.Name,
    };

    /**
     * For example, propertyKey("deadband") returns "tags.editing.prop.deadband".
     */
    public static final String propertyKey(String property) {
        return "tags.editing.prop." + property;
    }
    public static final String categoryKey(String category) {
        return "tags.editing.category." + category;
    }

    /**
     * Called from static field initializers here and in subclasses; the built property carries no
     * editor class.
     */
    protected static <T> DescriptiveProperty<T> desc(String name, Class<T> clazz, T defaultVal, String category) {
        return new BasicDescriptiveProperty<>(name, propertyKey(name), categoryKey(category), clazz, defaultVal);
    }
    /**
     * Same as desc, but the result also names an editor class or editor id such as "__expr"; the
     * fourth constructor argument is null in every call made here.
     */
    protected static <T> ConfigurationProperty<T> cfg(String name, Class<T> clazz, T defaultVal, String category, String editorClass) {
        return new BasicConfigurationProperty<>(name, propertyKey(name), categoryKey(category), null, clazz, defaultVal, editorClass);
    }

    /**
     * Makes each given property depend on TagType being AtomicTag.
     */
    protected static void registerAtomic(MutableConfigurationPropertyModel model, Property<?>... props) {
        model.addDependantProperties(TagType, TagObjectType.AtomicTag, props);
    }

    /**
     * The order of steps is: Name for every tag, then atomic settings with their nested
     * dependencies, then UDT settings, and markImmutable(TagType) last, after every TagType
     * dependency is in place.
     */
    public static void register(MutableConfigurationPropertyModel model) {
        model.addProperties(BASIC_PROPERTIES);
        model.addDependantProperties(TagType, TagObjectType.AtomicTag, TagGroup);
        model.setResourceValueSource(TagGroup, RESOURCE_TAG_GROUPS);

        //atomic specific properties
        registerAtomic(model, Enabled);

        registerAtomic(model, ValueSource, DataTypeProp);
        model.setAllowCustomValue(ValueSource, false);
        model.registerAllowedValues(DataTypeProp, filterDataTypeProp());

        registerAtomic(model, DeadbandModeProp);
        // Deadband depends on either of two modes, so the list form of addDependantProperties is
        // used here.
        model.addDependantProperties(DeadbandModeProp, Arrays.asList(DeadbandMode.Absolute, DeadbandMode.Percent), Arrays.asList(Deadband));

        registerAtomic(model, ScaleModeProp);
        model.addDependantProperties(ScaleModeProp, ScaleMode.ExponentialFilter, ScaleFactor);
        model.addDependantProperties(ScaleModeProp, Arrays.asList(ScaleMode.Linear, ScaleMode.SquareRoot), Arrays.asList(RawLow, RawHigh, ScaledLow, ScaledHigh, ClampModeProp));

        registerAtomic(model, EngUnit, EngLow, EngHigh, EngLimitMode);
        model.registerAllowedValues(EngUnit, DEFAULT_ENG_UNITS);
        // Custom units are allowed here, unlike ValueSource, so text outside DEFAULT_ENG_UNITS is
        // accepted.
        model.setAllowCustomValue(EngUnit, true);

        registerAtomic(model, Tooltip, Documentation, FormatString);

        registerAtomic(model, ReadPermissions);
        registerAtomic(model, ReadOnly);
        // This is a nested dependency: WritePermissions sits under ReadOnly, which itself depends
        // on TagType being AtomicTag.
        model.addDependantProperties(ReadOnly, Boolean.FALSE, WritePermissions);

        registerAtomic(model, EventScripts);

        // TypeId and Parameters apply to both UDT kinds. Enabled is added again for instances
        // after its atomic registration, and TypeColor applies to definitions only.
        model.addDependantProperties(TagType, Arrays.asList(TagObjectType.UdtType, TagObjectType.UdtInstance), Arrays.asList(TypeId, Parameters));
        model.addDependantProperties(TagType, TagObjectType.UdtInstance, Enabled);
        model.addDependantProperties(TagType, TagObjectType.UdtType, TypeColor);

        model.markImmutable(TagType);
    }

    /**
     * Streams DataType.values() in declaration order and drops only Text, building a new list on
     * each call.
     */
    private static List<DataType> filterDataTypeProp() {
        return Arrays.stream(DataType.values())
                .filter(dataType -> dataType != DataType.Text)
                .collect(Collectors.toList());
    }

}
