/*
 * Enumerates the known tag properties, each with a value type, a default value and a writable
 * flag, and implements Property so each constant can stand in for a generic configuration
 * property. The constructors chain: entries with no arguments become writable String properties
 * with a null default, two-argument entries are writable, and only the three-argument form can
 * mark a property read-only. A static map built when the enum loads gives case-insensitive name
 * lookup. Three EnumSets sort the properties into core, runtime and transient groups. getTypeClass
 * reduces each Java type to a coarse data class, and property() lazily wraps the constant in a
 * BasicProperty.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum TagProp implements Property<Object> {

    //core properties, also provides some helpful metadata including default values
    Value(Object.class, null),
    /**
     * With no arguments, the chained constructors make this a writable String with a null default.
     */
    Name,
    /**
     * The false third argument marks this property read-only, and isWriteable reports that.
     */
    Quality(DataQuality.class, DataQuality.UNKNOWN, false),
    Enabled(Boolean.class, Boolean.TRUE),
    AccessRights(AccessRightsType.class, AccessRightsType.Read_Write),

    //configuration properties, including runtime overrides
    OPCServer(String.class, ""),
    OPCItemPath(String.class, ""),
    OPCWriteBackServer(String.class, ""),
    OPCWriteBackItemPath(String.class, ""),
    ScaleMode(Integer.class, 0),
    RawLow(Double.class, 0.0d),
    RawHigh(Double.class, 100.0d),
    ScaledLow(Double.class, 0.0d),
    ScaledHigh(Double.class, 10.0d),
    ClampMode(Integer.class, 0),
    Deadband(Double.class, 0.0001d),
    FormatString(String.class, "#,##0.##"),
    EngUnit(String.class, ""),
    Tooltip(String.class, ""),
    EngHigh(Double.class, 100.0d),
    EngLow(Double.class, 0.0d),
    Documentation(String.class, ""),
    Expression(String.class, ""),
    ExpressionType(Integer.class, 0),
    AlertMode(Integer.class, 0),
    AlertAckMode(Integer.class, 1),
    AlertSendClear(Integer.class, 1),
    AlertMessageMode(Integer.class, 0),
    AlertMessage(String.class, ""),
    AlertNotes(String.class, ""),
    AlertDisplayPath(String.class, ""),
    AlertDeadband(Double.class, 0.0d),
    LastChange(Date.class, null, false),
    DriverName(String.class, ""),
    ScanClass(String.class, "Default"),
    /**
     * One PollingRate instance is created when the enum loads and is returned by every
     * getDefaultValue call.
     */
    PollRate(PollingRate.class, new PollingRate()),
    SQLBindingDatasource(String.class, ""),
    PrimaryHistoryProvider(String.class, ""),
    HistoricalDeadband(Double.class, 0.01d),
    HistoryEnabled(Boolean.class, Boolean.FALSE),
    HistoricalScanclass(String.class, "Default Historical"),
    InterpolationMode(Integer.class, 3),
    AlertExecEnabled(Boolean.class, Boolean.TRUE),
    AlertActive(Boolean.class, Boolean.FALSE, false),
    AlertCurrentState(String.class, "", false),
    AlertCurrentSeverity(Integer.class, -1, false),
    AlertAcknowledged(Boolean.class, Boolean.FALSE, false),
    AlertAcknowledgeUser(String.class, "", false),
    AlertActiveTime(Date.class, null, false),
    AlertAcknowledgedTime(Date.class, null, false),
    AlertClearedTime(Date.class, null, false),
    AlertTimestampSource(Integer.class, 0),
    AlertMessageSubject(String.class, ""),
    HistoryTimestampSource(Integer.class, 0),
    HistoryMaxAgeMode(Integer.class, 0),
    HistoryMaxAge(Integer.class, 1),

    /**
     * The type is fully qualified because, inside this enum, the simple name DataType used as an
     * expression would mean this constant rather than the type.
     */
    DataType(DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4),
    TagTypeSubCode(Integer.class, 0),
    TagType(Integer.class, 0),
    UDTParentType(String.class, ""),
    ExtendedProperties(PropertySet.class, null),
    PropertyOverrides(OverrideMap.class, null),

    UDTMemberUID(String.class, null),

    AlarmActiveUnackCount(Integer.class, 0, false),
    AlarmActiveAckCount(Integer.class, 0, false),
    ScaleFactor(Double.class, 0.0d),
    EngLimitMode(Integer.class, 0),
    AlarmClearUnackCount(Integer.class, 0, false),
    AlarmHighestUnackPriority(Integer.class, 0, false),
    AlarmHighestUnackName(String.class, null, false),
    AlarmHighestAckName(String.class, null, false),
    AlarmHighestAckPriority(Integer.class, 0, false),
    DeadbandMode(Integer.class, 0),
    HistoricalDeadbandMode(Integer.class, 0),
    EventScripts(TagEventScripts.class, null),
    QueryType(SQLQueryType.class, SQLQueryType.AutoDetect),
    /**
     * This is the only member of the transient set, so isTransient is true for this constant
     * alone.
     */
    RuntimeQuality(RuntimeQuality.class, new RuntimeQuality(), false),
    AlarmShelvedCount(Integer.class, 0, false),
    PersistValue(Boolean.class, false),

    SourceDataType(DataType.class, null),
    /**
     * The explicit true matches what the two-argument constructor would set anyway.
     */
    SourceTagPath(String.class, "", true),
    DeriveExpressionGetter(String.class, "{source}"),
    DeriveExpressionSetter(String.class, "{value}"),

    QueryParameters(HashMap.class, null),

    BrowseValue(BrowseValue.class, null);

    Class<?> type;
    Object defaultValue;
    /**
     * Every constructor path ends in the three-argument form, which overwrites this initial true.
     */
    boolean writable = true;
    /**
     * Cache for property(); it stays null until the first call.
     */
    Property<?> prop;

    private static Map<String, TagProp> NAMED_MAP;

    static {
        // Keys are the lowercased constant names, because toString is not overridden and so
        // returns name(); for example, AlertAckMode is stored as alertackmode.
        Map<String, TagProp> map = new HashMap<>();
        for (TagProp prop : TagProp.values()) {
            map.put(prop.toString().toLowerCase(), prop);
        }
        NAMED_MAP = map;
    }

    /**
     * Returns the tag property matching a given name.  This method returns the enum for known properties names, and
     * null for unknown values. Case does not matter.
     *
     * @param name the property name
     * @return a matching tag property, or null
     */
    public static TagProp getProp(String name) {
        // Lowercases the argument before the lookup, so Value and VALUE find the same constant; a
        // null name throws NullPointerException.
        return NAMED_MAP.get(name.toLowerCase());
    }

    public static boolean isTagProp(String name) {
        // Uses the same case-insensitive key as getProp, so it is true exactly when getProp would
        // return non-null.
        return NAMED_MAP.containsKey(name.toLowerCase());
    }

    TagProp() {
        this(String.class, null);
    }

    TagProp(Class<?> type, Object defaultValue) {
        this(type, defaultValue, true);
    }

    TagProp(Class<?> type, Object defaultValue, boolean writable) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.writable = writable;
    }

    public String getName() {
        return name();
    }

    public boolean isWriteable() {
        return writable;
    }

    public boolean isAttribute() {
        // Every constant outside the nine core properties counts as an attribute; for example,
        // Tooltip is one and Quality is not.
        return !CORE_PROPERTIES.contains(this);
    }

    public boolean isTransient() {
        return TRANSIENT_PROPERTIES.contains(this);
    }

    public Class getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public DataTypeClass getTypeClass() {
        // The checks run in order. Numeric types come first, with fractional ones becoming Float
        // and the rest Integer. Then Date, then PollingRate, PropertySet and arrays as DataSet,
        // then enums as Integer, and anything else as String. For example, PollRate yields DataSet
        // once the numeric and Date checks fail.
        Class<?> cls = getType();
        if (TypeUtilities.isNumber(cls)) {
            if (TypeUtilities.isFractional(cls)) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (Date.class.isAssignableFrom(cls)) {
            return DataTypeClass.DateTime;
        } else if (cls == PollingRate.class ||
            cls == PropertySet.class ||
            getType().isArray()) {

            return DataTypeClass.DataSet;
        } else if (cls.isEnum()) {
            return DataTypeClass.Integer;
        } else {
            return DataTypeClass.String;
        }
    }

    /**
     * These properties are not attributes; isAttribute is the negation of membership in this set.
     */
    private static EnumSet<TagProp> CORE_PROPERTIES = EnumSet.of(
        Value,
        Name,
        DataType,
        Quality,
        Enabled,
        LastChange,
        AccessRights,
        TagType,
        EventScripts
    );

    public boolean isRuntimeProperty() {
        return RUNTIME_PROPERTIES.contains(this);
    }

    /**
     * Membership set queried by isRuntimeProperty.
     */
    private static EnumSet<TagProp> RUNTIME_PROPERTIES = EnumSet.of(
        EngUnit,
        Tooltip,
        EngHigh,
        EngLow,
        Documentation,
        AlertNotes,
        AlertDisplayPath,
        AlertExecEnabled,
        SourceTagPath
    );

    public boolean shouldIntern( ) {
        // Only these four string-valued properties report true.
        return this == DriverName ||
            this == ScanClass ||
            this == HistoricalScanclass ||
            this == OPCServer;
    }

    private static EnumSet<TagProp> TRANSIENT_PROPERTIES = EnumSet.of(
        RuntimeQuality
    );

    public static Set<TagProp> setOf(TagProp... props) {
        // Returns a new mutable HashSet, so repeated arguments collapse to one entry.
        return new HashSet<>(Arrays.asList(props));
    }

    public static Set<TagProp> fullSet() {
        // The set holds every constant.
        return setOf(TagProp.values());
    }

    /**
     * Create a Property instance out of this TagProp. Its metadata should be the same.
     */
    public Property property() {
        // The BasicProperty is built once from the constant's name, type and default, and later
        // calls return that same instance.
        if (prop == null) {
            prop = new BasicProperty<>(name(), type, defaultValue);
        }
        return prop;
    }

}
