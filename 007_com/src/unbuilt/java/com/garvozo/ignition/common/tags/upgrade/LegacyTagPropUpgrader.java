/*
 * Converts legacy tag definitions and scan classes into the newer property-set configuration.
 * processTagProps derives the object type and value source from the legacy TagType and
 * ExpressionType. convertProperties walks every remaining property and hands each one to
 * convertLegacyProp, which picks the UDT expression-syntax upgrade, a PropertyUpgrader from the
 * static map, or a lookup in the property directory. The upgrader map is keyed by lowercase
 * property name and is filled in the static initializer when the class loads. Upgraders receive
 * the target set and may write extra properties into it besides the value they return, while
 * upgradeScanClass separately turns a ScanClass into a TagGroupConfiguration.
 */
package com.garvozo.ignition.common.tags.upgrade;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.DBTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.ExpressionTypeProperties;
import com.garvozo.ignition.common.tags.config.types.OpcTagGroupProperties;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimeUnits;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class LegacyTagPropUpgrader {

    /**
     * Legacy properties whose value may hold a parameter reference in a UDT. isParameterBoundValue
     * checks membership here but still excludes the three expression properties listed, because
     * convertLegacyProp rewrites those through the expression upgrader instead.
     */
    public static EnumSet<TagProp> ELIGIBLE_BIND_PROPS = EnumSet.of(
        TagProp.Value,
        TagProp.Documentation,
        TagProp.OPCItemPath,
        TagProp.OPCServer,
        TagProp.OPCWriteBackServer,
        TagProp.OPCWriteBackItemPath,
        TagProp.Tooltip,
        TagProp.AlertNotes,
        TagProp.AlertMessage,
        TagProp.AlertMessageSubject,
        TagProp.AlertDisplayPath,
        TagProp.Expression,
        TagProp.EngUnit,
        TagProp.FormatString,
        TagProp.ScanClass,
        TagProp.HistoricalScanclass,
        TagProp.PrimaryHistoryProvider,
        TagProp.DeriveExpressionGetter,
        TagProp.DeriveExpressionSetter,
        TagProp.SourceTagPath);

    /**
     * Lowercase names that convertProperties skips; it lowercases each property name before this
     * lookup. Tag type and UDT parent type are translated explicitly in processTagProps instead.
     */
    public static final Set<String> IGNORED_PROPS = Sets.newHashSet(
        "tagtype",
        "udtmemberuid",
        "udtparenttype",
        "propertyoverrides"
    );

    /**
     * Upgraders keyed by lowercase legacy property name, so lookups in convertLegacyProp match
     * regardless of case; registering a second upgrader under the same name replaces the first.
     */
    private static final Map<String, PropertyUpgrader> propUpgraders = new HashMap<>();


    static {
        // Turns the legacy extended-properties set into a Parameters set with one ParameterValue
        // per extended property, typed Integer for Integer properties, Float for Double properties
        // and String otherwise.
        registerPropertyUpgrader(TagProp.ExtendedProperties, new PropertyUpgrader() {
            @SuppressWarnings("unchecked")
            @Override
            public PropertyValue upgrade(Property<?> source, Object extendedValue, boolean isUdt, PropertySet target) {
                BoundPropertySet parameters = new BasicBoundPropertySet();
                PropertySet extendedProps = (PropertySet) extendedValue;
                extendedProps.forEach(propVal -> {
                    Property<?> prop = propVal.getProperty();
                    Object value = propVal.getValue();

                    // A null value is replaced by the initial value for the property's declared
                    // class, which requires the property to be a BasicProperty.
                    if (value == null) {
                        Class clazz = ((BasicProperty) prop).getClazz();
                        value = TypeUtilities.getInitValueForClass(clazz);
                    }

                    ParameterValue pv;
                    if (value instanceof ParameterValue) {
                        pv = (ParameterValue) value; // shouldn't be possible to get here
                    }
                    else {
                        DataTypeClass dataType = DataTypeClass.String;
                        if (prop.getType() == Integer.class) {
                            dataType = DataTypeClass.Integer;
                        }
                        else if (prop.getType() == Double.class) {
                            dataType = DataTypeClass.Float;
                        }
                        // A reference value is stored as a parameter reference binding rather than
                        // as its literal value, while the data type chosen above still applies.
                        if (PropertyUtils.isReference(propVal.getValue())) { // Parameter bound? Store a reference
                            value = PropertyUtils.bindParameterReference(propVal.getValue());
                        }
                        pv = new ParameterValue(dataType, value);
                    }
                    parameters.set(Parameter.get(prop), pv);
                });
                return new PropertyValue(WellKnownTagProps.Parameters, parameters);
            }
        });

        // The remaining registrations map a legacy property onto a new property through
        // BasicPropertyUpgrader; for example ScanClass becomes TagGroup and PrimaryHistoryProvider
        // becomes historyProvider.
        registerPropertyUpgrader(TagProp.ScanClass, new BasicPropertyUpgrader(WellKnownTagProps.TagGroup));
        registerPropertyUpgrader(TagAttribute.AlarmConfiguration, new BasicPropertyUpgrader(WellKnownTagProps.Alarms));
        registerPropertyUpgrader(TagProp.SQLBindingDatasource,
            new BasicPropertyUpgrader(DBTagTypeProperties.QueryDatasource));
        registerPropertyUpgrader(TagProp.PrimaryHistoryProvider,
            new BasicPropertyUpgrader(new BasicProperty<>("historyProvider", String.class)));
        registerPropertyUpgrader(TagProp.InterpolationMode,
            new BasicPropertyUpgrader(new BasicProperty<>("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto)));

        // Besides the renamed value, a non-null, non-empty history scan class also sets sampleMode
        // to TagGroup directly on the target, because an upgrader can return only one
        // PropertyValue.
        registerPropertyUpgrader(TagProp.HistoricalScanclass, new BasicPropertyUpgrader(
            new BasicProperty<>("historyTagGroup", String.class)) {
            public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
                if (value != null && !"".equals(value)) {
                    target.set(new BasicProperty("sampleMode", SampleMode.class), SampleMode.TagGroup);
                }
                return super.upgrade(source, value, isUdt, target);
            }
        });

        // Maps the legacy numeric max-age mode onto historyMaxAgeUnits: 6 gives DAY, 4 MIN, 3 SEC,
        // 2 MS and any other code HOUR. For example 4 yields MIN and leaves max age alone, while 1
        // yields HOUR and also replaces the legacy HistoryMaxAge on the target with historyMaxAge
        // 0.
        registerPropertyUpgrader(TagProp.HistoryMaxAgeMode, new BasicPropertyUpgrader(new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class)) {
            public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
                Property<Integer> historyMaxAge = new BasicProperty<>("historyMaxAge", Integer.class);
                Integer theVal = (Integer) value;
                TimeUnits timeUnit;
                switch (theVal) {
                    case 6:
                        timeUnit = TimeUnits.DAY;
                        break;
                    case 4:
                        timeUnit = TimeUnits.MIN;
                        break;
                    case 3:
                        timeUnit = TimeUnits.SEC;
                        break;
                    case 2:
                        timeUnit = TimeUnits.MS;
                        break;
                    default:
                        timeUnit = TimeUnits.HOUR;
                        break;
                }

                if (theVal < 2) {
                    target.remove(TagProp.HistoryMaxAge);
                    target.set(historyMaxAge, 0);
                }

                // The returned property carries HOUR as its default, matching the switch fallback.
                Property<TimeUnits> historyMaxAgeUnits = new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);
                return new PropertyValue(historyMaxAgeUnits, timeUnit);
            }
        });
    }

    /**
     * Stores the upgrader under the property's lowercased name; convertLegacyProp consults it only
     * for properties outside the UDT expression path.
     */
    public static void registerPropertyUpgrader(Property<?> prop, PropertyUpgrader upgrader) {
        propUpgraders.put(prop.getName().toLowerCase(), upgrader);
    }

    /**
     * Upgrades a complete legacy definition with no overrides.
     */
    public static BoundPropertySet upgradeLegacyDefinition(PropertySet definition, boolean isUdt) {
        return processTagProps(definition, null, isUdt);
    }

    public static BasicBoundPropertySet processTagProps(PropertySet def, PropertySet overrides, boolean isUdt) {
        // Values from overrides take precedence over def during conversion, and def itself may
        // gain a HistoricalScanclass entry. The result holds the type id, tag type, converted
        // properties and, for atomic tags only, a value source.
        BasicBoundPropertySet newProps = new BasicBoundPropertySet();

        // Carry a legacy UDTParentType prop over as a "TypeId" prop with the same value to denote a referenced UDT
        // definition.
        if (def.contains(TagProp.UDTParentType)) {
            String udtParentType = (String) def.get(TagProp.UDTParentType);
            newProps.set(WellKnownTagProps.TypeId, udtParentType);
        }

        // Extract TagObjectType from the TagType flags
        TagType tagType = TypeUtilities.coerceGeneric(def.getNonNull(TagProp.TagType, 0), TagType.class);
        TagObjectType objectType;
        switch (tagType) {
            case Folder:
                objectType = TagObjectType.Folder;
                break;
            case UDT_DEF:
                objectType = TagObjectType.UdtType;
                break;
            case UDT_INST:
                objectType = TagObjectType.UdtInstance;
                break;
            case EXTENSION:
                objectType = null;
                break;
            default:
                objectType = TagObjectType.AtomicTag;
                break;
        }
        newProps.set(WellKnownTagProps.TagType, objectType);

        // Enabling history without a history scan class writes the default scan class into the
        // caller's def, so that convertProperties sees it and its upgrader can set sampleMode.
        if (def.contains(TagProp.HistoryEnabled) && !def.contains(TagProp.HistoricalScanclass)) {
            def.set(TagProp.HistoricalScanclass, TagProp.HistoricalScanclass.getDefaultValue());
        }

        // Converts every property except the ignored ones; null values stay null here because
        // initValueForNull is false.
        convertProperties(newProps, def, overrides, isUdt, IGNORED_PROPS, false);

        // Make sure all boolean values are upgraded
        if (DataType.Boolean == def.getOrDefault(TagProp.DataType)) {
            convertBooleanValue(newProps);
        }

        String valueSource = null;
        if (TagObjectType.AtomicTag == objectType) {

            // DB tags with an ExpressionType split into expression, query or named-query sources;
            // DB tags without one are memory tags.
            if (TagType.DB == tagType) {
                Integer expressionVal = (Integer) def.get(TagProp.ExpressionType);
                if (expressionVal != null) {
                    // The converted copy of ExpressionType is dropped, because the value source
                    // set below takes its place.
                    newProps.remove(new BasicProperty<>(TagProp.ExpressionType));

                    ExpressionType expressionType = ExpressionType.getTypeForValue(expressionVal);
                    // Have to deal with expressions since they used to be the same type as querybound tags. All others map pretty much 1:1

                    if (ExpressionType.Expression == expressionType) {
                        valueSource = "expr";
                    }
                    else if (ExpressionType.SQL_Query == expressionType) {
                        valueSource = "db";

                        // Query prop got renamed from expression to query, so copy it over
                        String query = newProps.get(ExpressionTypeProperties.Expression);
                        newProps.remove(ExpressionTypeProperties.Expression);
                        newProps.set(DBTagTypeProperties.Query, query);
                    }
                    else if (ExpressionType.Named_Query == expressionType) {
                        // Named queries take the enum name lowercased as their value source.
                        valueSource = expressionType.name().toLowerCase();
                    }
                    else {
                        valueSource = "memory"; // The fallback case. We really shouldn't get here
                    }

                    // Query bound tags used to have writeback props, which we translate to scripts
                    if (newProps.contains(new BasicProperty<>(TagProp.OPCWriteBackServer)) ||
                        newProps.contains(new BasicProperty<>(TagProp.OPCWriteBackItemPath))) {

                        TagEventScripts scripts = newProps.get(WellKnownTagProps.EventScripts);
                        if (scripts == null) {
                            scripts = new BasicTagEventScripts();
                            newProps.set(WellKnownTagProps.EventScripts, scripts);
                        }
                        scripts.set(CommonTagScripts.LEGACY_VALUE_CHANGE.getId(),
                            "\tsystem.opc.writeValue(tag['OPCWriteBackServer'], tag['OPCWriteBackItemPath'], currentValue.value)");
                    }
                    // Every DB tag with an expression type runs at the tag group rate.
                    newProps.set(WellKnownTagProps.ExecutionMode, TagExecutionMode.TagGroupRate);
                }
                else { // Memory tag
                    valueSource = "memory";
                }

            }
            else if (TagType.OPC == tagType) {
                valueSource = "opc";
            }
            else if (TagType.DERIVED == tagType) {
                valueSource = "derived";
            }
            else {
                valueSource = "custom";
            }
            // Only atomic tags receive a value source.
            newProps.set(WellKnownTagProps.ValueSource, valueSource);
        }

        return newProps;
    }

    public static TagGroupConfiguration upgradeScanClass(ScanClass sc) {
        // Builds the tag group from the scan class: name, one-shot, rate and mode-specific
        // settings first, then OPC options taken from the execution flags.
        PropertySet tagGroup = new BasicPropertySet();

        // Copy properties
        tagGroup.set(CommonTagGroupProperties.Name, sc.getName());

        ScanClassMode mode = sc.getMode();
        // Because && binds tighter than ||, one-shot is set either for a driven class comparing on
        // any change or whenever execution flag 1 is set, in any mode.
        if (ScanClassMode.Driven.equals(mode) &&
            ScanClassComparison.Any_Change.equals(sc.getCompareMode()) ||
            (sc.getExecutionFlags().hasFlag(1))) {
            tagGroup.set(CommonTagGroupProperties.OneShot, Boolean.TRUE);
        }

        // The low rate becomes the base rate, and leased and driven groups also carry the high
        // rate as their leased rate.
        tagGroup.set(CommonTagGroupProperties.Rate, sc.getLoRate());

        // From here on out its different
        if (mode != null) {
            switch (mode) {
                case Leased:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Leased);
                    tagGroup.set(CommonTagGroupProperties.LeasedRate, sc.getHiRate());
                    break;
                case Driven:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Driven);
                    tagGroup.set(CommonTagGroupProperties.LeasedRate, sc.getHiRate());

                    // A driving tag path is wrapped in braces to form an expression, so path a/b
                    // becomes {a/b}; a blank path leaves no driving expression.
                    if (!StringUtils.isBlank(sc.getDrivingTagPath())) {
                        tagGroup.set(CommonTagGroupProperties.DrivingExpression,
                            String.format("{%s}", sc.getDrivingTagPath()));
                    }
                    tagGroup.set(CommonTagGroupProperties.DrivingComparison, sc.getCompareMode());
                    tagGroup.set(CommonTagGroupProperties.DrivingComparisonValue, sc.getCompareValue());
                    break;
                default:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Direct);
                    break;
            }
        }
        else {
            // Without a mode, both mode and rate fall back to their defaults, overwriting the low
            // rate set above.
            tagGroup.set(CommonTagGroupProperties.Mode,
                CommonTagGroupProperties.Mode.getDefaultValue());
            tagGroup.set(CommonTagGroupProperties.Rate,
                CommonTagGroupProperties.Rate.getDefaultValue());
        }

        Flags flags = sc.getExecutionFlags();

        // Flag 2 selects polled rather than subscribed OPC data, flag 4 enables read-after-write
        // and flag 8 enables optimistic writes.
        tagGroup.set(OpcTagGroupProperties.OPC_DATA_MODE, flags.hasFlag(2) ? OpcDataMode.Polled : OpcDataMode.Subscribed);
        tagGroup.set(OpcTagGroupProperties.ReadAfterWrite, flags.hasFlag(4));
        tagGroup.set(OpcTagGroupProperties.OptimisticWrites, flags.hasFlag(8));
        tagGroup.set(OpcTagGroupProperties.OptimisticWriteTimeoutMS, sc.getWriteTimeout());
        // The OPC rate copies whichever rate was finally stored, so it equals either the low rate
        // or the default rate.
        tagGroup.set(OpcTagGroupProperties.OpcRateMS, tagGroup.get(CommonTagGroupProperties.Rate));

        return new TagGroupConfiguration(tagGroup);
    }

    public static void convertProperties(BoundPropertySet target, PropertySet source, PropertySet overrides, boolean isUdt, Set<String> ignoredProps, boolean initValueForNull) {
        // Each property not named in ignoredProps is converted and stored in target; names are
        // compared in lowercase, and a null set ignores nothing. An override for the same property
        // replaces the source value before conversion, and a null result from convertLegacyProp is
        // skipped.
        for (PropertyValue pv : source.getValues()) {
            String propName = pv.getProperty().getName().toLowerCase();
            if (ignoredProps == null || !ignoredProps.contains(propName)) {

                Property<?> oldProp = pv.getProperty();
                Object oldVal;
                if (overrides != null && overrides.contains(pv.getProperty())) {
                    oldVal = overrides.get(pv.getProperty());
                }
                else {
                    oldVal = pv.getValue();
                }

                // With initValueForNull, a null value becomes the declared class's initial value,
                // which requires a BasicProperty.
                if (oldVal == null && initValueForNull) {
                    Class clazz = ((BasicProperty) oldProp).getClazz();
                    oldVal = TypeUtilities.getInitValueForClass(clazz);
                }

                PropertyValue newPv = convertLegacyProp(oldProp, oldVal, isUdt, target);
                if (newPv != null) {
                    // A UDT parent could define a property as bound to a parameter
                    if (isUdt && isParameterBoundValue(pv)) {
                        Object v = pv.getValue();
                        if (v instanceof QualifiedValue) {
                            v = ((QualifiedValue) v).getValue();
                        }
                        PropertyUtils.setPotentialParameterBoundValue(target, newPv.getProperty(), TypeUtilities.toString(v));
                    }
                    else {
                        target.set(newPv);
                    }
                }
            }
        }
    }

    /**
     * @param legacyProp      the prop
     * @param legacyPropValue the raw value
     * @return a new PropertyValue
     */
    protected static PropertyValue convertLegacyProp(Property<?> legacyProp, Object legacyPropValue, boolean isUdt, PropertySet target) {
        // UDT expression properties get their parameter syntax rewritten and their property
        // located in the directory. Otherwise a registered upgrader handles the property, and its
        // result, possibly null, is returned as is. Anything else keeps its value under the
        // directory's property or, when the directory has none, under a new property with the same
        // name and type and no default.
        Property<?> currentProp = legacyProp;
        Object currentValue = legacyPropValue;

        // Expression properties in UDTs bypass the registered upgraders entirely.
        if (isUdt && isExpressionProperty(legacyProp)) { // Upgrade old syntax for parameters in expressions
            currentProp = TagPropertyDirectory.getInstance().locate(legacyProp.getName());
            currentValue = LegacyExpressionParameterUpgrader.upgrade((String) legacyPropValue);
        }
        else {
            PropertyUpgrader u = propUpgraders.get(legacyProp.getName().toLowerCase());
            if (u != null) {
                return u.upgrade(legacyProp, legacyPropValue, isUdt, target);
            }
            else {
                Property<?> prop = TagPropertyDirectory.getInstance().locate(legacyProp.getName());
                currentProp = (prop == null) ? new BasicProperty<>(currentProp.getName(), currentProp.getType(), null) : prop;
            }
        }
        return new PropertyValue(currentProp, currentValue);
    }

    /**
     * @param prop the prop in question
     * @return true if this is a property that supports expressions
     */
    protected static boolean isExpressionProperty(Property<?> prop) {
        return prop.equals(TagProp.Expression) || prop.equals(TagProp.DeriveExpressionGetter) || prop.equals(TagProp.DeriveExpressionSetter);
    }

    /**
     * @param pv the PropertyValue
     * @return true if this is a parameter bound value
     */
    protected static boolean isParameterBoundValue(PropertyValue pv) {
        boolean isParameterBoundValue = false;
        // Only eligible non-expression properties are checked. For Value, a QualifiedValue is
        // unwrapped first so that the reference test sees the raw value.
        if (ELIGIBLE_BIND_PROPS.contains(pv.getProperty()) && !isExpressionProperty(pv.getProperty())) {

            Object v;
            if (pv.getProperty().equals(TagProp.Value) && (pv.getValue() instanceof QualifiedValue)) {
                v = ((QualifiedValue) pv.getValue()).getValue();
            }
            else {
                v = pv.getValue();
            }

            isParameterBoundValue = PropertyUtils.isReference(v);
        }
        return isParameterBoundValue;
    }

    /**
     * Coerces the value to a boolean, since a boolean value may come through
     * as an int "1" or "0".
     */
    public static void convertBooleanValue(BoundPropertySet target) {
        // Runs only when a Value exists, and a null inner value yields false. The result replaces
        // Value with a new qualified value built from the Boolean alone.
        QualifiedValue qv = target.get(WellKnownTagProps.Value);
        if (qv != null) {
            Boolean boolVal = false;
            if (qv.getValue() != null) {
                Object value = qv.getValue();
                try {
                    boolVal = (Boolean) TypeUtilities.coerce(value, Boolean.class);
                }
                catch (ClassCastException e) {
                    // Silently ignore; values that can't be coerced fall back to false
                }
            }
            target.set(WellKnownTagProps.Value, new BasicQualifiedValue(boolVal));
        }
    }
}
