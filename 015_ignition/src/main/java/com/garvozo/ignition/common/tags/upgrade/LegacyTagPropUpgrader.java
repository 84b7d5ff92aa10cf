/*
 * Converts legacy tag definitions and scan classes into the newer tag property model. A static
 * table, filled in the static block, maps lowercase legacy property names to PropertyUpgrader
 * instances. For each property, convertLegacyProp uses the matching upgrader if there is one, or
 * else moves the value onto the new property with the same name. processTagProps runs a whole
 * definition through these steps: object type, history defaults, convertProperties over every
 * non-ignored property, then boolean coercion, OPC write-back conversion and the value source.
 * Some upgraders read and write the shared target set, so the result of one can depend on what was
 * converted earlier.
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
     * Legacy properties whose value may be a parameter reference inside a UDT.
     * isParameterBoundValue checks membership here, then excludes the expression properties, which
     * have their own upgrade path.
     */
    public static EnumSet<TagProp> ELIGIBLE_BIND_PROPS =
        EnumSet.of(TagProp.Value, TagProp.Documentation, TagProp.OPCItemPath, TagProp.OPCServer, TagProp.OPCWriteBackServer, TagProp.OPCWriteBackItemPath, TagProp.Tooltip, TagProp.AlertNotes,
            TagProp.AlertMessage, TagProp.AlertMessageSubject, TagProp.AlertDisplayPath, TagProp.Expression,
            TagProp.EngUnit, TagProp.FormatString, TagProp.ScanClass, TagProp.HistoricalScanclass, TagProp.PrimaryHistoryProvider, TagProp.DeriveExpressionGetter, TagProp.DeriveExpressionSetter, TagProp.SourceTagPath);

    /**
     * Names are lowercase because convertProperties lowercases each property name before checking
     * this set. Tag type and UDT parent type are handled directly by processTagProps instead of
     * through the generic conversion.
     */
    public static final Set<String> IGNORED_PROPS = Sets.newHashSet("tagtype", "udtmemberuid", "udtparenttype", "propertyoverrides");

    /**
     * Keyed by lowercase property name, so registering a second upgrader under a name that differs
     * only in case replaces the first.
     */
    private static final Map<String, PropertyUpgrader> propUpgraders = new HashMap<>();

    static {
        // Turns the legacy extended-property set into a single Parameters set. Each entry becomes
        // a Parameter holding a ParameterValue.
        registerPropertyUpgrader(TagProp.ExtendedProperties, new PropertyUpgrader() {
            @Override
            public PropertyValue upgrade(Property<?> source, Object v, boolean isUdt, PropertySet target) {
                BoundPropertySet parameters = new BasicBoundPropertySet();
                PropertySet extendedProps = (PropertySet) v;
                extendedProps.forEach(propVal -> {
                    Property<?> prop = propVal.getProperty();
                    Object value = propVal.getValue();
                    // A null value is replaced by the initial value for the property's declared
                    // class, so every parameter gets a concrete value.
                    if (value == null) {
                        Class clazz = ((BasicProperty) prop).getClazz();
                        value = TypeUtilities.getInitValueForClass(clazz);
                    }
                    ParameterValue pv;
                    if (value instanceof ParameterValue) {
                        pv = (ParameterValue) value;
                    } else {
                        // Only Integer and Double property types get a numeric parameter type.
                        // Every other type, Boolean included, is stored as String; for example, an
                        // Integer value 5 becomes ParameterValue(Integer, 5).
                        DataTypeClass dataType = DataTypeClass.String;
                        if (prop.getType() == Integer.class) {
                            dataType = DataTypeClass.Integer;
                        } else if (prop.getType() == Double.class) {
                            dataType = DataTypeClass.Float;
                        }
                        // determine if we should be using parameterized expression reference.
                        if (PropertyUtils.isReference(propVal.getValue())) {
                            // The reference check reads the original value, not the replacement
                            // made for null, so a defaulted value is never treated as a reference.
                            value = PropertyUtils.bindParameterReference(propVal.getValue());
                        }
                        pv = new ParameterValue(dataType, value);
                    }
                    parameters.set(Parameter.get(prop), pv);
                });
                return new PropertyValue(WellKnownTagProps.Parameters, parameters);
            }
        });
        // These upgraders only rename: the legacy value is carried over unchanged onto the named
        // new property.
        registerPropertyUpgrader(TagProp.ScanClass, new BasicPropertyUpgrader(WellKnownTagProps.TagGroup));
        registerPropertyUpgrader(TagAttribute.AlarmConfiguration, new BasicPropertyUpgrader(WellKnownTagProps.Alarms));
        registerPropertyUpgrader(TagProp.SQLBindingDatasource, new BasicPropertyUpgrader(DBTagTypeProperties.QueryDatasource));
        registerPropertyUpgrader(TagProp.PrimaryHistoryProvider, new BasicPropertyUpgrader(new BasicProperty<>("historyProvider", String.class)));
        registerPropertyUpgrader(TagProp.InterpolationMode, new BasicPropertyUpgrader(new BasicProperty<>("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto)));
        registerPropertyUpgrader(TagProp.HistoricalScanclass, new BasicPropertyUpgrader(new BasicProperty<>("historyTagGroup", String.class)) {
            @Override
            public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
                // Both null and the empty string leave the sample mode untouched; any other scan
                // class name also sets sampleMode directly on the target.
                if (value != null && !"".equals(value)) {
                    // set history sample mode to tag group if there is a scanclass configured
                    target.set(new BasicProperty("sampleMode", SampleMode.class), SampleMode.TagGroup);
                }
                return super.upgrade(source, value, isUdt, target);
            }
        });
        registerPropertyUpgrader(TagProp.HistoryMaxAgeMode, new BasicPropertyUpgrader(new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class)) {
            @Override
            public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
                // map from the old max age mode to a max age unit mode to apply to the new historyMaxAge property
                // and remove the old one.
                Integer theVal = (Integer) value;

                // if the mode is less than 2 the value should also be set to 0
                TimeUnits timeUnit;
                // Codes 2, 3, 4 and 6 map to MS, SEC, MIN and DAY; every other code, including 5
                // and anything below 2, falls to HOUR.
                switch (theVal) {
                    case 2:
                        timeUnit = TimeUnits.MS;
                        break;
                    case 3:
                        timeUnit = TimeUnits.SEC;
                        break;
                    case 4:
                        timeUnit = TimeUnits.MIN;
                        break;
                    case 6:
                        timeUnit = TimeUnits.DAY;
                        break;
                    default:
                        // case 5
                        timeUnit = TimeUnits.HOUR;
                        break;
                }

                // For codes below 2 the age is forced to 0, so the HOUR unit chosen above carries
                // no duration; for example, code 1 gives historyMaxAge 0 with unit HOUR.
                if (theVal < 2) {
                    // remove the HistoryMaxAge property from the set so we can reset it to 0
                    target.remove(TagProp.HistoryMaxAge);
                    Property<Integer> historyMaxAge = new BasicProperty<>("historyMaxAge", Integer.class);
                    target.set(historyMaxAge, 0);
                }
                // set the new historyMaxAgeUnits property
                Property<TimeUnits> historyMaxAgeUnits = new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);
                return new PropertyValue(historyMaxAgeUnits, timeUnit);
            }
        });
        registerPropertyUpgrader(TagProp.HistoryMaxAge, new BasicPropertyUpgrader(new BasicProperty<>("historyMaxAge", Integer.class)) {
            @Override
            public PropertyValue upgrade(Property<?> source, Object value, boolean isUdt, PropertySet target) {
                // only carry over the legacy max age if the target doesn't already have one set
                Property<Integer> historyMaxAge = new BasicProperty<>("historyMaxAge", Integer.class);
                // Returning null tells convertProperties to write nothing. This keeps the 0
                // written by the max-age-mode upgrader from being overwritten when that upgrader
                // ran first.
                if (!target.contains(historyMaxAge)) {
                    return new PropertyValue(historyMaxAge, value);
                }
                return null;
            }
        });
    }

    /**
     * Lowercasing here matches the lowercased lookup in convertLegacyProp, so legacy names match
     * regardless of case.
     */
    public static void registerPropertyUpgrader(Property<?> prop, PropertyUpgrader upgrader) {
        propUpgraders.put(prop.getName().toLowerCase(), upgrader);
    }

    public static BoundPropertySet upgradeLegacyDefinition(PropertySet definition, boolean isUdt) {
        // Passing null overrides means every value comes straight from the definition.
        return processTagProps( definition, null, isUdt );
    }

    /**
     * The def argument is changed in place: history defaults may be added to it before conversion.
     */
    public static BasicBoundPropertySet processTagProps(PropertySet def, PropertySet overrides, boolean isUdt) {
        /*
        Given a legacy tag definition as well as optional property overrides (from references)
        convert legacy tag def to new tag prop model.
         */
        BasicBoundPropertySet newProps = new BasicBoundPropertySet();
        // The UDT parent type goes to TypeId here because the generic conversion skips it through
        // IGNORED_PROPS.
        if (def.contains(TagProp.UDTParentType)) {
            // if the tag contains a definition from a UDT def, set the type id here, then process remaining props.
            String udtParentType = (String) def.get(TagProp.UDTParentType);
            newProps.set(WellKnownTagProps.TypeId, udtParentType);
        }

        // When no tag type is present, the code 0 is coerced; any type not listed below becomes an
        // atomic tag.
        TagType tagType = TypeUtilities.coerceGeneric(
            def.getNonNull(TagProp.TagType, 0), TagType.class);

        final TagObjectType objectType;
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
            // A null object type is still stored as the tag type, and it also skips the value
            // source block at the end.
            case EXTENSION:
                // don't know what these are...so skip them for now
                objectType = null;
                break;
            default:
                objectType = TagObjectType.AtomicTag;
                break;
        }

        newProps.set(WellKnownTagProps.TagType, objectType);

        // history enabled flag replaced with historical scanclass, which when blank means history is not enabled
        if (def.contains(TagProp.HistoryEnabled) && !def.contains(TagProp.HistoricalScanclass)) {
            // Adding the scan class entry makes the HistoricalScanclass upgrader run during
            // conversion, even when the legacy definition only had the enabled flag.
            def.set(TagProp.HistoricalScanclass, TagProp.HistoricalScanclass.getDefaultValue());
        }
        // HistoryMaxAgeMode replaced with HistoryMaxAge int attribute
        if (def.contains(TagProp.HistoryMaxAgeMode) && !def.contains(TagProp.HistoryMaxAge)) {
            // Seeding HistoryMaxAge makes sure its upgrader runs alongside the max-age-mode
            // upgrader during conversion.
            def.set(TagProp.HistoryMaxAge, TagProp.HistoryMaxAge.getDefaultValue());
        }

        // Conversion runs before the steps below because they read and rewrite the properties it
        // has just written to newProps.
        convertProperties(newProps, def, overrides, isUdt, IGNORED_PROPS, false);
        // The data type is read from the legacy definition, since newProps does not carry it over
        // in the form compared here.
        if (DataType.Boolean == def.getOrDefault(TagProp.DataType)) {
            // dataType is not used in the new representation, but the value prop is special...
            // all legacy boolean values should be true/false only
            convertBooleanValue(newProps);
        }

        // Runs for every object type, so a definition without write-back values just loses both
        // write-back entries.
        maybeConvertOpcWriteBack(newProps);

        String valueSource = null;
        if (TagObjectType.AtomicTag == objectType) {
            if (TagType.DB == tagType) {
                // The expression type is an int code in the legacy definition and is dropped from
                // the new set once it has been mapped to a value source.
                Integer expressionVal = (Integer) def.get(TagProp.ExpressionType);
                if (expressionVal != null) {
                    newProps.remove(new BasicProperty<>(TagProp.ExpressionType));
                    ExpressionType expressionType = ExpressionType.getTypeForValue(expressionVal);
                    if (ExpressionType.Expression == expressionType) {
                        valueSource = "expr";
                    } else if (ExpressionType.SQL_Query == expressionType) {
                        valueSource = "db";
                        // A SQL query tag stored its query in the expression property; it is moved
                        // to the DB query property so only the query field holds it.
                        String query = newProps.get(ExpressionTypeProperties.Expression);
                        newProps.remove(ExpressionTypeProperties.Expression);
                        newProps.set(DBTagTypeProperties.Query, query);
                    } else if (ExpressionType.Named_Query == expressionType) {
                        // The lowercased enum name gives "named_query" as the value source.
                        valueSource = expressionType.name().toLowerCase();
                    } else {
                        valueSource = "memory";
                    }
                    // tags with an expression type always execute at the tag group rate
                    newProps.set(WellKnownTagProps.ExecutionMode, TagExecutionMode.TagGroupRate);
                } else {
                    // A DB tag without an expression type is treated as a memory tag and keeps its
                    // default execution mode.
                    valueSource = "memory";
                }
            } else if (TagType.OPC == tagType) {
                valueSource = "opc";
            } else if (TagType.DERIVED == tagType){
                valueSource = "derived";
            } else { // defaults here
                // any other atomic tag type gets the custom value source
                valueSource = "custom";
            }
            newProps.set(WellKnownTagProps.ValueSource, valueSource);

        }
        return newProps;
    }

    /**
     * Builds a plain property set for the tag group, then wraps it in a TagGroupConfiguration.
     */
    public static TagGroupConfiguration upgradeScanClass(ScanClass sc) {
        PropertySet tagGroup = new BasicPropertySet();
        tagGroup.set(CommonTagGroupProperties.Name, sc.getName());

        ScanClassMode mode = sc.getMode();
        // driven scan classes comparing on any change, or with the "one shot" execution flag, become one-shot tag groups
        if (ScanClassMode.Driven.equals(mode) && ScanClassComparison.Any_Change.equals(sc.getCompareMode()) || sc.getExecutionFlags().hasFlag(1)) {
            tagGroup.set(CommonTagGroupProperties.OneShot, true);
        }
        // The low rate is the base rate for every mode. The high rate is only copied as the leased
        // rate for Leased and Driven.
        tagGroup.set(CommonTagGroupProperties.Rate, sc.getLoRate());
        if (mode != null) {
            switch (mode) {
                case Leased:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Leased);
                    tagGroup.set(CommonTagGroupProperties.LeasedRate, sc.getHiRate());
                    break;
                case Driven:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Driven);
                    tagGroup.set(CommonTagGroupProperties.LeasedRate, sc.getHiRate());
                    if (!StringUtils.isBlank(sc.getDrivingTagPath())) {
                        // driving tag was a fully qualified path, need to wrap in curly brackets
                        tagGroup.set(CommonTagGroupProperties.DrivingExpression, String.format("{%s}", sc.getDrivingTagPath()));
                    }
                    tagGroup.set(CommonTagGroupProperties.DrivingComparison, sc.getCompareMode());
                    tagGroup.set(CommonTagGroupProperties.DrivingComparisonValue, sc.getCompareValue());
                    break;
                default:
                    tagGroup.set(CommonTagGroupProperties.Mode, TagGroupMode.Direct);
                    break;
            }
        } else {
            // a null scanclass mode falls back to the default tag group mode and rate
            tagGroup.set(CommonTagGroupProperties.Mode, CommonTagGroupProperties.Mode.getDefaultValue());
            // This overwrites the low rate set above, so a null mode never keeps the scan class
            // rate.
            tagGroup.set(CommonTagGroupProperties.Rate, CommonTagGroupProperties.Rate.getDefaultValue());
        }

        // Bits 2, 4 and 8 each control one OPC setting. Polled is chosen only when bit 2 is set,
        // otherwise Subscribed.
        Flags flags = sc.getExecutionFlags();
        tagGroup.set(OpcTagGroupProperties.OPC_DATA_MODE, flags.hasFlag(2) ? OpcDataMode.Polled : OpcDataMode.Subscribed);
        tagGroup.set(OpcTagGroupProperties.ReadAfterWrite, flags.hasFlag(4));
        tagGroup.set(OpcTagGroupProperties.OptimisticWrites, flags.hasFlag(8));
        tagGroup.set(OpcTagGroupProperties.OptimisticWriteTimeoutMS, sc.getWriteTimeout());
        // Copies the final Rate, so the null-mode fallback above also applies to the OPC rate.
        tagGroup.set(OpcTagGroupProperties.OpcRateMS, tagGroup.get(CommonTagGroupProperties.Rate));
        return new TagGroupConfiguration(tagGroup);
    }

    /**
     * Converts the legacy properties of {@code source} (with optional overrides)
     * and stores the results in the {@code BoundPropertySet} {@code target}.
     */
    public static void convertProperties(
        final BoundPropertySet target, PropertySet source, PropertySet overrides, boolean isUdt, final Set<String> ignoredProps, boolean initValueForNull) {

        // Computed once from the source, not the overrides, and passed to every conversion so SQL
        // query expressions skip the UDT parameter-syntax upgrade.
        boolean isQueryTag = Integer.valueOf(ExpressionType.SQL_Query.getIntValue()).equals(source.get(TagProp.ExpressionType));
        for (PropertyValue pv : source.getValues()) {
            String propName = pv.getProperty().getName().toLowerCase();
            // A null ignore set means every property is converted.
            if (ignoredProps != null && ignoredProps.contains(propName)) {
                continue;
            }
            PropertyValue newPv;
            Property<?> oldProp = pv.getProperty();

            Object oldVal;
            // An override replaces the value only when the override set contains this exact
            // property; the property itself always comes from the source.
            if (overrides != null && overrides.contains(pv.getProperty())) {
                oldVal = overrides.get(pv.getProperty());
            } else {
                oldVal = pv.getValue();
            }

            // Filling in an initial value before conversion means the upgraders see a value typed
            // to the property class instead of null.
            if (oldVal == null && initValueForNull) {
                Class clazz = ((BasicProperty) oldProp).getClazz();
                oldVal = TypeUtilities.getInitValueForClass(clazz);
            }

            // Upgraders may also write straight into target, apart from the PropertyValue they
            // return.
            newPv = convertLegacyProp(oldProp, oldVal, isUdt, isQueryTag, target);


            // A null result means the upgrader chose to write nothing for this property.
            if (newPv != null) {
                // For UDT parameter references the source value is unwrapped from any
                // QualifiedValue, turned into a string and stored as a possible parameter binding
                // on the new property, rather than set directly.
                if (isUdt && isParameterBoundValue(pv) ) {
                    Object v = pv.getValue();
                    if (v instanceof QualifiedValue) {
                        v = ((QualifiedValue) v).getValue();
                    }
                    PropertyUtils.setPotentialParameterBoundValue(target, newPv.getProperty(), TypeUtilities.toString(v));
                } else {
                    target.set(newPv);
                }
            }
        }
    }

    protected static PropertyValue convertLegacyProp(Property<?> legacyProp, Object legacyPropValue, boolean isUdt, boolean isQueryTag, PropertySet target) {
        PropertyValue newPv;
        Property<?> currentProp = legacyProp;
        Object currentValue = legacyPropValue;

        // Expression properties of UDTs, apart from SQL query tags, skip the upgrader table. Their
        // text is rewritten by LegacyExpressionParameterUpgrader and placed on the property found
        // in the directory.
        if (isUdt && isExpressionProperty(legacyProp) && !isQueryTag) {
            // expression UDT refs may include Tag[] paths which need to be upgraded...
            // refer to the new property to get the correct prop type.
            // sql_query props doesn't need parameter syntax upgrade
            currentProp = TagPropertyDirectory.getInstance().locate(legacyProp.getName());
            currentValue = LegacyExpressionParameterUpgrader.upgrade((String)legacyPropValue);
        } else {
            // A registered upgrader fully decides the result, including returning null, so no
            // directory lookup follows.
            PropertyUpgrader u = propUpgraders.get(legacyProp.getName().toLowerCase());
            if (u != null) {
                newPv = u.upgrade(legacyProp, legacyPropValue, isUdt, target);
                return newPv;
            }

            // look up the new property type by the name of the legacy one,
            // falling back to an untyped copy of the legacy property.
            Property<?> prop = TagPropertyDirectory.getInstance().locate(legacyProp.getName());
            // The fallback keeps the legacy name and type with a null default, so properties
            // unknown to the directory still carry over.
            currentProp = (prop == null) ?
                new BasicProperty<>(currentProp.getName(), currentProp.getType(), null) : prop;
        }
        newPv = new PropertyValue(currentProp, currentValue);
        return newPv;
    }

    protected static boolean isExpressionProperty(Property<?> prop) {
        return prop.equals(TagProp.Expression)
            || prop.equals(TagProp.DeriveExpressionGetter)
            || prop.equals(TagProp.DeriveExpressionSetter);
    }

    protected static boolean isParameterBoundValue(PropertyValue pv) {
        boolean isParameterBoundValue = false;
        // Expression properties are excluded because convertLegacyProp upgrades them on their own
        // path for UDTs.
        if (ELIGIBLE_BIND_PROPS.contains(pv.getProperty()) && !isExpressionProperty(pv.getProperty())) {
            // Only the Value property is unwrapped from a QualifiedValue before the reference
            // check; other properties are checked as stored.
            Object v = pv.getProperty().equals(TagProp.Value) && pv.getValue() instanceof QualifiedValue ? ((QualifiedValue) pv.getValue()).getValue() : pv.getValue();
            isParameterBoundValue = PropertyUtils.isReference(v);
        }
        return isParameterBoundValue;
    }

    public static void convertBooleanValue(BoundPropertySet target) {
        QualifiedValue qv = target.get(WellKnownTagProps.Value);
        // Nothing is written when the value property is absent. When it is present, the stored
        // value is replaced with a fresh qualified boolean.
        if (qv != null) {
            // Starts as false, so a null inner value, or one whose coercion throws
            // ClassCastException, ends up false.
            Boolean boolVal = false;
            if (qv.getValue() != null) {
                Object value = qv.getValue();
                try {
                    boolVal = (Boolean) TypeUtilities.coerce(value, Boolean.class);
                } catch (ClassCastException e) {
                    // noop
                }
            }
            target.set(WellKnownTagProps.Value, new BasicQualifiedValue(boolVal));
        }
    }

    /**
     * attempt to convert write back server/item path properties to event script.
     * if neither property has a value, both are removed instead.
     */
    public static void maybeConvertOpcWriteBack(BoundPropertySet target) {
        BasicProperty writeBackServerProp = new BasicProperty<>(TagProp.OPCWriteBackServer);
        BasicProperty writeBackItemPathProp = new BasicProperty<>(TagProp.OPCWriteBackItemPath);

        // Both values are read through getOrDefault, so an unset property counts as its default,
        // and the emptiness check below covers null and empty.
        String writeBackServerValue = (String) target.getOrDefault(writeBackServerProp);
        String writeBackItemPathValue = (String) target.getOrDefault(writeBackItemPathProp);

        // Only when both values are empty are the two properties removed; if either has a value,
        // both stay on the tag.
        if (TypeUtilities.isNullOrEmpty(writeBackServerValue) && TypeUtilities.isNullOrEmpty(writeBackItemPathValue)) {
            target.remove(writeBackServerProp);
            target.remove(writeBackItemPathProp);
        } else {
            // perform the write back through a legacy value change script
            TagEventScripts scripts = target.get(WellKnownTagProps.EventScripts);
            if (scripts == null) {
                scripts = new BasicTagEventScripts();
                target.set(WellKnownTagProps.EventScripts, scripts);
            }
            // Stored under the legacy value-change script id. The script reads both write-back
            // properties from the tag at run time, which is why they are kept.
            scripts.set(CommonTagScripts.LEGACY_VALUE_CHANGE.getId(),
                "\tsystem.opc.writeValue(tag['OPCWriteBackServer'], tag['OPCWriteBackItemPath'], currentValue.value)");
        }
    }
}
