/*
 * Lists tag properties, each with a value class, a default value and a writable flag, set through
 * chained constructors. A static block builds a lower-case name lookup and the core, runtime and
 * transient sets that the query methods test against. It runs after every constant exists.
 * getTypeClass maps a property's value class to a coarse data type class. property() lazily wraps
 * a constant as a BasicProperty.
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

/**
 * Defines the properties of a Tag, each with its value type, default value and writability.
 */
public enum TagProp implements Property<Object> {
    Value(Object.class,null),
    /**
     * Uses the no-argument constructor, so the type is String, the default is null and the
     * property is writable.
     */
    Name,
    /**
     * A false third argument marks a property as not writable.
     */
    Quality(DataQuality.class, DataQuality.UNKNOWN, false),
    Enabled(Boolean.class, Boolean.TRUE),

    AccessRights(AccessRightsType.class, AccessRightsType.Read_Write),
    OPCServer(String.class, ""),
    OPCItemPath(String.class, ""),
    OPCWriteBackServer(String.class, ""),
    OPCWriteBackItemPath(String.class, ""),
    ScaleMode(Integer.class, 0),
    RawLow(Double.class, 0.0),
    RawHigh(Double.class, 100.0),
    ScaledLow(Double.class, 0.0),
    ScaledHigh(Double.class, 10.0),
    ClampMode(Integer.class, 0),
    Deadband(Double.class, 0.0001),
    FormatString(String.class, "#,##0.##"),
    EngUnit(String.class, ""),
    Tooltip(String.class, ""),
    EngHigh(Double.class, 100d),
    EngLow(Double.class, 0d),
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
    AlertDeadband(Double.class, 0.0),

    LastChange(Date.class, null, false),
    DriverName(String.class, ""),
    ScanClass(String.class, "Default"),
    /**
     * This default PollingRate is created once with the constant, so every use of the default
     * shares the same object.
     */
    PollRate(PollingRate.class, new PollingRate()),
    SQLBindingDatasource(String.class, ""),
    PrimaryHistoryProvider(String.class, ""),

    HistoricalDeadband(Double.class, 0.01),
    HistoryEnabled(Boolean.class, false),
    HistoricalScanclass(String.class, "Default Historical"),

    InterpolationMode(Integer.class, 3),

    AlertExecEnabled(Boolean.class, true),
    AlertActive(Boolean.class, false, false),
    AlertCurrentState(String.class, "", false),
    AlertCurrentSeverity(Integer.class, -1, false),
    AlertAcknowledged(Boolean.class, false, false),
    AlertAcknowledgeUser(String.class, "", false),
    AlertActiveTime(Date.class, null, false),
    AlertAcknowledgedTime(Date.class, null, false),
    AlertClearedTime(Date.class, null, false),
    AlertTimestampSource(Integer.class, 0),
    AlertMessageSubject(String.class, ""),
    HistoryTimestampSource(Integer.class, 0),
    HistoryMaxAgeMode(Integer.class, 0),
    HistoryMaxAge(Integer.class, 1),

    // The constant named DataType shadows the DataType type in expressions, so the default is fully qualified
    DataType(DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4),
    TagTypeSubCode(Integer.class, 0),
    TagType(Integer.class, 0),
    UDTParentType(String.class, ""),
    ExtendedProperties(PropertySet.class, null),
    PropertyOverrides(OverrideMap.class, null),
    UDTMemberUID(String.class, null),

    AlarmActiveUnackCount(Integer.class, 0, false),
    AlarmActiveAckCount(Integer.class, 0, false),
    ScaleFactor(Double.class, 0d),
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
     * As with PollRate, one RuntimeQuality instance serves as the shared default.
     */
    RuntimeQuality(RuntimeQuality.class, new RuntimeQuality(), false),

    AlarmShelvedCount(Integer.class, 0, false),
    PersistValue(Boolean.class, false),
    SourceDataType(DataType.class, null),
    /**
     * An explicit true gives the same result as the two-argument constructor.
     */
    SourceTagPath(String.class, "", true),

    DeriveExpressionGetter(String.class, "{source}"),
    DeriveExpressionSetter(String.class, "{value}"),

    QueryParameters(HashMap.class, null),

    BrowseValue(BrowseValue.class, null);

    Class<?> type;
    Object defaultValue;
    /**
     * The initializer is always replaced by the constructor's argument.
     */
    boolean writable = true;
    /**
     * Cache filled by property() on first call.
     */
    Property<?> prop;

    private static Map<String, TagProp> NAMED_MAP;
    public static TagProp getProp(String name) {
        // The lookup ignores case, e.g. "ENGUNIT" and "engunit" both give EngUnit. An unknown name
        // gives null, and a null name throws NullPointerException.
        return NAMED_MAP.get(name.toLowerCase());
    }
    public static boolean isTagProp(String name) {
        return NAMED_MAP.containsKey(name.toLowerCase());
    }

    private static EnumSet<TagProp> CORE_PROPERTIES;
    private static EnumSet<TagProp> RUNTIME_PROPERTIES;
    private static EnumSet<TagProp> TRANSIENT_PROPERTIES;

    static {
        // Enum static initializers run after all constants are constructed, so values() is
        // complete here. The constructors themselves cannot use these maps or sets.
        Map<String, TagProp> map = new HashMap<>();
        for (TagProp prop : TagProp.values())
        {
            // toString is not overridden, so each key is the lower-cased constant name.
            map.put(prop.toString().toLowerCase(), prop);
        }
        NAMED_MAP = map;

        // Properties outside this set count as attributes in isAttribute.
        CORE_PROPERTIES = EnumSet.of(Value, Name, DataType,
                Quality, Enabled,
                LastChange, AccessRights,
                TagType,
                EventScripts);
        RUNTIME_PROPERTIES = EnumSet.of(EngUnit, Tooltip,
                EngHigh, EngLow,
                Documentation, AlertNotes,
                AlertDisplayPath, AlertExecEnabled,
                SourceTagPath);

        // RuntimeQuality is the only transient property.
        TRANSIENT_PROPERTIES = EnumSet.of(RuntimeQuality);
    }

    TagProp() {
        this(String.class, null);
    }

    TagProp(Class<?> type, Object defaultValue) {
        this(type, defaultValue, true);
    }

    /**
     * Every constructor path ends here, which sets all three fields.
     */
    TagProp(Class<?> type, Object defaultValue, boolean isWriteable) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.writable = isWriteable;
    }

    @Override
    public String getName() {
        // Returns the constant's identifier with its original case, e.g. "EngUnit".
        return name();
    }

    public boolean isWriteable() {
        return writable;
    }

    public boolean isAttribute() {
        // For example, Value gives false and EngUnit gives true.
        return !CORE_PROPERTIES.contains(this);
    }

    public boolean isTransient() {
        return TRANSIENT_PROPERTIES.contains(this);
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public Class getType() {
        return type;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    public DataTypeClass getTypeClass()
    {
        Class<?> cls = getType();
        // Tests run in order, and the first match decides. Numeric classes split on isFractional
        // into Float or Integer.
        if (TypeUtilities.isNumber(cls))
        {
            if (TypeUtilities.isFractional(cls))
            {
                return DataTypeClass.Float;
            }
            return DataTypeClass.Integer;
        }
        if (Date.class.isAssignableFrom(cls))
        {
            return DataTypeClass.DateTime;
        }
        // PollingRate, PropertySet and any array type are reported as data sets.
        if (cls == PollingRate.class || cls == PropertySet.class || getType().isArray())
        {
            return DataTypeClass.DataSet;
        }
        // Enum classes are reported as Integer, because only numeric, Date and data set classes
        // match earlier.
        if (cls.isEnum())
        {
            return DataTypeClass.Integer;
        }
        // Any class that matches none of the tests above, such as String, falls through to String.
        return DataTypeClass.String;
    }

    public boolean isRuntimeProperty()
    {
        return RUNTIME_PROPERTIES.contains(this);
    }

    /**
     * Whether values of this property should be interned.
     */
    public boolean shouldIntern() {
        // Only these four String-typed properties qualify; all others return false.
        return this == DriverName || this == ScanClass
                || this == TagProp.HistoricalScanclass || this == TagProp.OPCServer;
    }

    public static Set<TagProp> setOf(TagProp... props)
    {
        // Duplicate arguments collapse into one entry, and a call with no arguments gives an empty
        // set.
        return new HashSet<>(Arrays.asList(props));
    }

    public static Set<TagProp> fullSet()
    {
        // Each call returns a new mutable set holding every constant.
        return setOf(TagProp.values());
    }

    //adapt to ignition-common property interface
    public Property property() {
        // After the first call, the cached object is returned, so later calls give the same
        // instance.
        if (prop == null) {
            prop = new BasicProperty<>(name(), type, defaultValue);
        }
        return prop;
    }
}
