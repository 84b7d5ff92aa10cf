/*
 * Declares the shared set of tag properties as static constants and registers them on a
 * configuration model. Most constants go through desc or cfg, which build the property, category
 * and description resource keys from fixed prefixes. cfg also names an editor class. register adds
 * the basic properties to a MutableConfigurationPropertyModel, ties the other properties to values
 * of a controlling property such as TagType, DeadbandMode, ScaleMode or ReadOnly, and sets allowed
 * values. Its last step marks TagType immutable. Every constant is built during class
 * initialization, so all of them exist before register runs.
 */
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
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WellKnownTagProps {

    // Used as the default of ValueSource.
    public static final String MEMORY_TAG_TYPE = "memory";

    // Category names are passed to categoryKey, so CAT_NUM becomes
    // "tags.editing.category.numeric".
    public static final String CAT_BASIC = "core";
    public static final String CAT_PARAMETERS = "parameters";
    public static final String CAT_VALUE = "value";
    public static final String CAT_META = "meta";
    public static final String CAT_SECURITY = "security";
    public static final String CAT_NUM = "numeric";
    public static final String CAT_SCRIPT = "scripting";
    public static final String CAT_ALARMS = "alarms";

    // Passed to setResourceValueSource as the resource name behind the TagGroup property.
    public static final String RESOURCE_TAG_GROUPS = "taggroups";

    // Through desc, Name gets the keys "tags.editing.prop.name", "tags.editing.category.core" and
    // "tags.editing.description.name", with "" as its default.
    public static final Property<String> Name = desc("name", String.class, "", CAT_BASIC);

    public static final Property<Boolean> Enabled = desc("enabled", Boolean.class, Boolean.TRUE, CAT_BASIC);

    public static final Property<String> TagGroup = desc("tagGroup", String.class, "Default", CAT_BASIC);

    public static final Property<String> Documentation = desc("documentation", String.class, "", CAT_META);

    // Built directly rather than through desc, so it carries no resource keys. register uses it as
    // the controlling property for most dependencies and marks it immutable last.
    public static final Property<TagObjectType> TagType = new BasicProperty<>(
            "tagType",
            TagObjectType.class,
            TagObjectType.AtomicTag);

    // No default value is given here, unlike the other BasicProperty constants.
    public static final Property<TagPath> Path = new BasicProperty<>(
            "path",
            TagPath.class);

    public static final Property<String> TypeId = desc("typeId", String.class, "", CAT_BASIC);

    public static final Property<QualifiedValue> Value = desc("value", QualifiedValue.class, null, CAT_VALUE);

    // The value a memory tag starts from; the memory tag type makes it and ValuePersistence apply.
    public static final Property<QualifiedValue> DefaultValue = desc("defaultValue", QualifiedValue.class, null, CAT_VALUE);

    // Defaults to Inherited.
    public static final Property<MemoryTagValuePersistence> ValuePersistence = desc("valuePersistence", MemoryTagValuePersistence.class, MemoryTagValuePersistence.Inherited, CAT_VALUE);

    public static final Property<QualityCode> Quality = desc("quality", QualityCode.class, QualityCode.Good, CAT_VALUE);

    public static final Property<Date> Timestamp = desc("timestamp", Date.class, null, CAT_VALUE);

    // Built with an extra "tags.tagtypes.atomic" argument between the description key and the
    // value type, which desc cannot pass. Its default is MEMORY_TAG_TYPE.
    public static final Property<String> ValueSource = new BasicConfigurationProperty<>("valueSource",
            propertyKey("valueSource"),
            categoryKey(CAT_VALUE),
            descriptionKey("valueSource"),
            "tags.tagtypes.atomic",
            String.class, MEMORY_TAG_TYPE);

    // The field shares its name with the DataType type. In expressions the simple name resolves to
    // this field, so the enum default must be fully qualified. DeadbandMode, ScaleMode, ClampMode
    // and EngLimitMode follow the same pattern.
    public static final Property<DataType> DataType = desc("dataType", DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4, CAT_VALUE);

    public static final Property<Boolean> PersistValue = desc("persistValue", Boolean.class, Boolean.FALSE, CAT_VALUE);

    public static final Property<TagExecutionMode> ExecutionMode = desc("executionMode", TagExecutionMode.class, TagExecutionMode.EventDriven, CAT_VALUE);

    public static final Property<Long> ExecutionRate = desc("executionRate", Long.class, 1000L, CAT_VALUE);

    public static final Property<String> FormatString = desc("formatString", String.class, "#,##0.##", CAT_NUM);

    // Only registered when DeadbandMode is Absolute or Percent.
    public static final Property<Double> Deadband = desc("deadband", Double.class, 0.0001, CAT_NUM);

    public static final Property<DeadbandMode> DeadbandMode = desc("deadbandMode", DeadbandMode.class, com.garvozo.ignition.common.sqltags.model.types.DeadbandMode.Absolute, CAT_NUM);

    public static final Property<com.garvozo.ignition.common.sqltags.model.types.ScaleMode> ScaleMode = desc("scaleMode", com.garvozo.ignition.common.sqltags.model.types.ScaleMode.class, com.garvozo.ignition.common.sqltags.model.types.ScaleMode.Off, CAT_NUM);

    // RawLow, RawHigh, ScaledLow and ScaledHigh default to a raw range of 0 to 100 and a scaled
    // range of 0 to 10. register ties them to ScaleMode Linear and SquareRoot.
    public static final Property<Double> RawLow = desc("rawLow", Double.class, 0.0, CAT_NUM);

    public static final Property<Double> RawHigh = desc("rawHigh", Double.class, 100.0, CAT_NUM);

    public static final Property<Double> ScaledLow = desc("scaledLow", Double.class, 0.0, CAT_NUM);

    public static final Property<Double> ScaledHigh = desc("scaledHigh", Double.class, 10.0, CAT_NUM);

    public static final Property<com.garvozo.ignition.common.sqltags.model.types.ClampMode> ClampMode = desc("clampMode", com.garvozo.ignition.common.sqltags.model.types.ClampMode.class, com.garvozo.ignition.common.sqltags.model.types.ClampMode.No_Clamp, CAT_NUM);

    // Only registered for ScaleMode ExponentialFilter.
    public static final Property<Double> ScaleFactor = desc("scaleFactor", Double.class, 0.0, CAT_NUM);

    // Built directly without an editor class, unlike cfg. register adds DEFAULT_ENG_UNITS as its
    // allowed values and still accepts custom text.
    public static final Property<String> EngUnit = new BasicConfigurationProperty<>("engUnit",
            propertyKey("engUnit"),
            categoryKey(CAT_NUM),
            descriptionKey("engUnit"),
            String.class, "");

    // Immutable, so the list handed to registerAllowedValues cannot be changed through this field.
    private static final List<String> DEFAULT_ENG_UNITS = ImmutableList.of("psi", "Pa", "°C", "°F", "lb", "gram", "kg", "gal");

    public static final Property<Double> EngLow = desc("engLow", Double.class, 0.0, CAT_NUM);

    public static final Property<Double> EngHigh = desc("engHigh", Double.class, 100.0, CAT_NUM);

    public static final Property<ClampMode> EngLimitMode = desc("engLimitMode", ClampMode.class, com.garvozo.ignition.common.sqltags.model.types.ClampMode.No_Clamp, CAT_NUM);

    public static final Property<String> Tooltip = desc("tooltip", String.class, "", CAT_META);

    // Only registered for TagType UdtType.
    public static final Property<Integer> TypeColor = desc("typeColor", Integer.class, 6058112, CAT_META);

    // The editor is named by its class name as a string, so this common class does not reference
    // the designer class directly.
    public static final Property<TagEventScripts> EventScripts = cfg("eventScripts", TagEventScripts.class, null, CAT_SCRIPT,
        "com.garvozo.ignition.designer.tags.editing.propeditors.EventScriptEditor");

    // Not registered by register. AccessRights and PermissionModel stay defined but are never
    // added to the model here.
    @Deprecated(since = "8.0.8")
    public static final Property<AccessRightsType> AccessRights = desc("accessRights", AccessRightsType.class, AccessRightsType.Read_Write, CAT_SECURITY);

    @Deprecated(since = "8.0.8")
    public static final Property<TagPermissionsModel> PermissionModel = desc("permissionModel", TagPermissionsModel.class, null, CAT_SECURITY);

    // ReadPermissions and WritePermissions share the PermissionsConfig.DEFAULT default and the
    // same editor class name.
    public static final Property<PermissionsConfig> ReadPermissions = cfg("readPermissions", PermissionsConfig.class,
            PermissionsConfig.DEFAULT,
            CAT_SECURITY,
            "com.garvozo.ignition.designer.tags.editing.propeditors.security.SecurityLevelPermissionModelEditor");

    public static final Property<Boolean> ReadOnly = desc("readOnly", Boolean.class, Boolean.FALSE, CAT_SECURITY);

    public static final Property<PermissionsConfig> WritePermissions = cfg("writePermissions", PermissionsConfig.class,
            PermissionsConfig.DEFAULT,
            CAT_SECURITY,
            "com.garvozo.ignition.designer.tags.editing.propeditors.security.SecurityLevelPermissionModelEditor");

    // HistoryEnabled and HistoryProvider are plain BasicProperty constants without resource keys,
    // and register does not add them.
    public static final Property<Boolean> HistoryEnabled = new BasicProperty<>("historyEnabled", Boolean.class, false);

    public static final Property<String> HistoryProvider = new BasicProperty<>("historyProvider", String.class, "");

    public static final Property<AlarmConfiguration> Alarms = cfg("alarms", AlarmConfiguration.class, null, CAT_ALARMS,
            "com.garvozo.ignition.designer.tags.editing.propeditors.alarms.AlarmPropertyCustomEditor");

    public static final Property<Boolean> AlarmEvalEnabled = desc("alarmEvalEnabled", Boolean.class, true, CAT_ALARMS);

    // Registered for both UdtType and UdtInstance, together with TypeId.
    public static final Property<BoundPropertySet> Parameters = cfg("parameters", BoundPropertySet.class, null, CAT_PARAMETERS,
            "com.garvozo.ignition.designer.tags.editing.propeditors.parameters.ParameterEditPanel");

    public static final Property<BoundPropertySet> PRG_CFG = new BasicProperty<>("prg", BoundPropertySet.class, null);
    public static final Property<BoundPropertySet> USR_CFG = new BasicProperty<>("usr", BoundPropertySet.class, null);

    // The only properties register adds without a controlling value.
    public static final Property<?>[] BASIC_PROPERTIES = {Name, Documentation, Tooltip};

    // Prefixes the property name, so "engUnit" becomes "tags.editing.prop.engUnit". The same name
    // is also used for the description key.
    public static String propertyKey(String property) {
        return "tags.editing.prop." + property;
    }

    public static String categoryKey(String category) {
        return "tags.editing.category." + category;
    }

    public static String descriptionKey(String property) {
        return "tags.editing.description." + property;
    }

    // Builds a property with three resource keys: the property and description keys from name, and
    // the category key from category.
    protected static <T> DescriptiveProperty<T> desc(String name, Class<T> clazz, T defaultVal, String category) {
        return new BasicDescriptiveProperty<>(name,
            propertyKey(name),
            categoryKey(category),
            descriptionKey(name),
            clazz,
            defaultVal);
    }

    // Same keys as desc, plus a string naming the editor class.
    protected static <T> ConfigurationProperty<T> cfg(String name, Class<T> clazz, T defaultVal, String category, String editorClass) {
        return new BasicConfigurationProperty<>(name,
            propertyKey(name),
            categoryKey(category),
            descriptionKey(name),
            clazz,
            defaultVal,
            editorClass);
    }

    // Ties each given property to TagType having the value AtomicTag.
    protected static void registerAtomic(MutableConfigurationPropertyModel model, Property<?>... props) {
        model.addDependantProperties(TagType, TagObjectType.AtomicTag, props);
    }

    public static void register(MutableConfigurationPropertyModel model) {

        // Added first, before any dependency, because these properties have no controlling value.
        model.addProperties(BASIC_PROPERTIES);

        // TagGroup depends on AtomicTag, and its values come from the RESOURCE_TAG_GROUPS
        // resource.
        model.addDependantProperties(TagType, TagObjectType.AtomicTag, TagGroup);
        model.setResourceValueSource(TagGroup, RESOURCE_TAG_GROUPS);

        // Enabled is tied to AtomicTag here and also to UdtInstance further down.
        registerAtomic(model, Enabled);

        // value properties
        registerAtomic(model, ValueSource, DataType);
        // ValueSource accepts only its allowed values. EngUnit, further down, is allowed custom
        // values.
        model.setAllowCustomValue(ValueSource, false);
        // The DataType choices are every DataType constant except Text.
        model.registerAllowedValues(DataType, filterDataTypeProp());

        // type id for udts and instances
        model.addDependantProperties(TagType, Arrays.asList(TagObjectType.UdtType, TagObjectType.UdtInstance), Arrays.asList(TypeId, Parameters));
        model.addDependantProperties(TagType, TagObjectType.UdtInstance, Enabled);
        model.addDependantProperties(TagType, TagObjectType.UdtType, TypeColor);

        //deadband
        registerAtomic(model, DeadbandMode);
        model.addDependantProperties(DeadbandMode, Arrays.asList(
            com.garvozo.ignition.common.sqltags.model.types.DeadbandMode.Absolute,
            com.garvozo.ignition.common.sqltags.model.types.DeadbandMode.Percent
        ), Arrays.asList(
            Deadband
        ));

        //scale props
        registerAtomic(model, ScaleMode);
        model.addDependantProperties(ScaleMode, com.garvozo.ignition.common.sqltags.model.types.ScaleMode.ExponentialFilter, ScaleFactor);

        model.addDependantProperties(ScaleMode, Arrays.asList(com.garvozo.ignition.common.sqltags.model.types.ScaleMode.Linear,
                com.garvozo.ignition.common.sqltags.model.types.ScaleMode.SquareRoot), Arrays.asList(
            RawLow,
            RawHigh,
            ScaledLow,
            ScaledHigh,
            ClampMode
        ));

        // These four properties are tied to AtomicTag with no further controlling value.
        registerAtomic(model, EngUnit, EngLow, EngHigh, EngLimitMode);
        model.registerAllowedValues(EngUnit, DEFAULT_ENG_UNITS);
        model.setAllowCustomValue(EngUnit, true);

        registerAtomic(model, FormatString);

        //auth
        registerAtomic(model, ReadPermissions);

        registerAtomic(model, ReadOnly);
        // WritePermissions is only tied to ReadOnly being FALSE, which is also ReadOnly's default.
        model.addDependantProperties(ReadOnly, Boolean.FALSE, WritePermissions);

        registerAtomic(model, EventScripts);

        // Done last, after every dependency on TagType has been registered.
        model.markImmutable(TagType);
    }

    private static List<DataType> filterDataTypeProp(){
        // Builds a new list on each call, keeping the values() order and dropping only Text.
        return Arrays.stream(com.garvozo.ignition.common.sqltags.model.types.DataType.values()).filter(dataType -> dataType != com.garvozo.ignition.common.sqltags.model.types.DataType.Text).collect(Collectors.toList());
    }
}
