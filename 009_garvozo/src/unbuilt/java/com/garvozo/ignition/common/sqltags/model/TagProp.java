/*
 * Enumerates every tag property with its Java value type, its default value and whether it can be
 * written. Each constant goes through the three-argument constructor, and leaving out writability
 * means writable. A static map keyed by lower-cased constant name gives case-insensitive lookup.
 * Two fixed sets split properties into core ones versus attributes and mark the runtime ones.
 * getTypeClass maps a property's Java type onto a DataTypeClass, and property() lazily wraps a
 * constant as a BasicProperty.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * TagProp is an enum that describes and encapsulates all possible properties of Tags and/or TagAttributes.
 */
public enum TagProp implements Property<Object> {

    Value(Object.class, null),
    Name(String.class, null),
    /**
     * A third argument of false marks a read-only property, and isWriteable then returns false.
     * This applies here, to LastChange, to the Alert status values from AlertActive to
     * AlertClearedTime, and to the Alarm count and highest-priority fields.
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

    FormatString(String.class, "#,##0.##"), // pattern for formatting numeric values
    EngUnit(String.class, ""),
    Tooltip(String.class, ""),
    EngHigh(Double.class, new Double(100)),
    EngLow(Double.class, new Double(0)),

    Documentation(String.class, ""),

    //Expression Types
    Expression(String.class, ""),
    ExpressionType(Integer.class, 0),

    //Alert properties
    AlertMode(Integer.class, 0),
    AlertAckMode(Integer.class, 1),
    AlertSendClear(Integer.class, 1),
    AlertMessageMode(Integer.class, 0),
    AlertMessage(String.class, ""),
    AlertNotes(String.class, ""),
    AlertDisplayPath(String.class, ""),
    AlertDeadband(Double.class, 0.0),


    LastChange(Date.class, null, false),

    //Client scanning properties
    DriverName(String.class, ""),
    ScanClass(String.class, "Default"),
    PollRate(PollingRate.class, new PollingRate()),

    //SQL Client Bindings
    SQLBindingDatasource(String.class, ""),

    //Historical Scanning
    PrimaryHistoryProvider(String.class, ""),
    HistoricalDeadband(Double.class, 0.01),
    HistoryEnabled(Boolean.class, false),
    HistoricalScanclass(String.class, "Default Historical"),
    InterpolationMode(Integer.class, 3),

    //Runtime Status Tags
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

    /**
     * Inside the enum the simple name DataType refers to this constant, so the default value needs
     * the fully qualified type to reach Int4; the class literal still resolves to the type.
     */
    DataType(DataType.class, com.garvozo.ignition.common.sqltags.model.types.DataType.Int4),
    TagTypeSubCode(Integer.class, 0),
    TagType(Integer.class, 0),
    UDTParentType(String.class, ""),

    //Extended Properties
    ExtendedProperties(PropertySet.class, null),

    //Property Overrides
    PropertyOverrides(OverrideMap.class, null),

    UDTMemberUID(String.class, null),

    AlarmActiveUnackCount(Integer.class, 0, false),
    AlarmActiveAckCount(Integer.class, 0, false),
    ScaleFactor(Double.class, 0.0),
    EngLimitMode(Integer.class, 0),
    AlarmClearUnackCount(Integer.class, 0, false),
    AlarmHighestUnackPriority(Integer.class, 0, false),
    AlarmHighestUnackName(String.class, null, false),
    AlarmHighestAckName(String.class, null, false),
    AlarmHighestAckPriority(Integer.class, 0, false),
    DeadbandMode(Integer.class, 0),
    HistoricalDeadbandMode(Integer.class, 0);

    Class<?> type;
    Object defaultValue;
    /**
     * The initializer true is always replaced, since every constructor path ends in the
     * three-argument constructor, which assigns writable.
     */
    boolean writable = true;
    Property<?> prop;


    /**
     * Built in the static block after all constants exist, because enum constants are constructed
     * before later static initializers run.
     */
    private static Map<String, TagProp> NAMED_MAP;

    static {
        final Map<String, TagProp> map = new HashMap<String, TagProp>();

        for (TagProp prop : TagProp.values()) {
            // Keys are lower-cased so that lookups ignore case; toString is not overridden here,
            // so the key is the constant name, e.g. opcitempath for OPCItemPath.
            map.put(prop.toString().toLowerCase(), prop);
        }
        NAMED_MAP = map;
    }

    public static TagProp getProp(String name) {
        // Lower-cases the argument the same way, so getProp("scanclass") returns ScanClass; an
        // unknown name gives null and a null name throws NullPointerException.
        return NAMED_MAP.get(name.toLowerCase());
    }

    public static boolean isTagProp(String name) {
        return NAMED_MAP.containsKey(name.toLowerCase());
    }

    /**
     * Eight core properties; isAttribute treats every other constant as an attribute.
     */
    private static EnumSet<TagProp> CORE_PROPERTIES = EnumSet.of(
            TagProp.Value,
            TagProp.Name,
            TagProp.DataType,
            TagProp.Quality,
            TagProp.Enabled,
            TagProp.LastChange,
            TagProp.AccessRights,
            TagProp.TagType
    );

    /**
     * Fixed set of eight properties checked by isRuntimeProperty.
     */
    private static EnumSet<TagProp> RUNTIME_PROPERTIES = EnumSet.of(
            TagProp.EngUnit,
            TagProp.Tooltip,
            TagProp.EngHigh,
            TagProp.EngLow,
            TagProp.Documentation,
            TagProp.AlertNotes,
            TagProp.AlertDisplayPath,
            TagProp.AlertExecEnabled
    );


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
        // For example, Value and TagType are core and give false, while OPCItemPath gives true.
        return !CORE_PROPERTIES.contains(this);
    }


    public Class getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the {@link DataTypeClass} that corresponds with the Java Class returned by getType()
     *
     * @return the corresponding DataTypeClass
     */
    public DataTypeClass getTypeClass() {
        Class<?> cls = getType();
        // Checks run in order: numbers first, split by whether TypeUtilities reports them as
        // fractional, then Date and its subclasses as DateTime, PollingRate and PropertySet as
        // DataSet, then enums such as AccessRightsType as Integer, and anything left as String.
        if (TypeUtilities.isNumber(cls)) {
            if (TypeUtilities.isFractional(cls)) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (Date.class.isAssignableFrom(cls)) {
            return DataTypeClass.DateTime;
        } else if (cls == PollingRate.class || cls == PropertySet.class) {
            return DataTypeClass.DataSet;
        } else if (cls.isEnum()) {
            return DataTypeClass.Integer;
        } else {
            return DataTypeClass.String;
        }

    }

    /**
     * Returns true if this property is one of the runtime properties.
     *
     * @return true if this is a runtime property
     */
    public boolean isRuntimeProperty() {
        return RUNTIME_PROPERTIES.contains(this);
    }

    public boolean shouldIntern() {
        // True only for the three scan-related string properties DriverName, ScanClass and
        // HistoricalScanclass.
        return this == DriverName || this == ScanClass || this == HistoricalScanclass;
    }

    public static Set<TagProp> setOf(TagProp... props) {
        // Returns a new mutable HashSet on each call; repeated arguments collapse to one entry.
        return new HashSet<TagProp>(Arrays.asList(props));
    }

    public static Set<TagProp> fullSet() {
        // Contains every constant and is built fresh, so callers may change it.
        return setOf(TagProp.values());
    }

    public Property property() {
        // Created on the first call from the constant's name, type and default, then cached in
        // prop and returned on later calls.
        if (prop == null) {
            prop = new BasicProperty(name(), type, defaultValue);
        }
        return prop;
    }
}
