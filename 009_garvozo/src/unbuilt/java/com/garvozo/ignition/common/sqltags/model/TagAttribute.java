/*
 * Defines the named tag attributes as public static constants, each carrying a value type, a
 * default value, a writable flag and a flag for string interning. At class load the static block
 * gathers every public TagAttribute field by reflection into a map keyed by lower-cased name,
 * which getProp uses for lookups. It also builds the core and runtime sets that isAttribute and
 * isRuntimeProperty test against. Equality, hashing and ordering come from the name string alone,
 * so two instances with the same exact name act as one attribute.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.i18n.Localized;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TagAttribute<T> implements Serializable, Localized, Comparable<TagAttribute<?>>, Property<T> {

    private static final long serialVersionUID = 1L;

    /**
     * Built with the three-argument constructor, so it is writable and not interned; its default
     * is null.
     */
    public static final TagAttribute<TagValue> Value = new TagAttribute<TagValue>("Value", TagValue.class, null);

    public static final TagAttribute<String> Name = new TagAttribute<String>("Name", String.class, null);

    /**
     * Passes false for writable, so isWriteable reports quality as read-only; its default is
     * UNKNOWN.
     */
    public static final TagAttribute<DataQuality> Quality = new TagAttribute<DataQuality>("Quality",
            DataQuality.class, DataQuality.UNKNOWN, false);

    public static final TagAttribute<TagType> TagTypeEnum = new TagAttribute<TagType>("TagTypeEnum",
            TagType.class, TagType.DB);

    public static final TagAttribute<Boolean> Enabled = new TagAttribute<Boolean>("Enabled",
            Boolean.class, Boolean.TRUE);

    public static final TagAttribute<AccessRightsType> AccessRights = new TagAttribute<AccessRightsType>("AccessRights",
            AccessRightsType.class, AccessRightsType.Read_Write);

    /**
     * The default is one BasicTagPermissions instance created at class load, and every caller of
     * getDefaultValue receives that same object.
     */
    public static final TagAttribute<TagPermissionsModel> PermissionModel = new TagAttribute<TagPermissionsModel>("PermissionModel",
            TagPermissionsModel.class, new BasicTagPermissions());

    /**
     * Passes true for both writable and internStr, so shouldIntern returns true here, as it does
     * for OPCWriteBackServer, DriverName, ScanClass and HistoricalScanclass.
     */
    public static final TagAttribute<String> OPCServer = new TagAttribute<String>("OPCServer",
            String.class, "", true, true);

    public static final TagAttribute<String> OPCItemPath = new TagAttribute<String>("OPCItemPath", String.class,
            "");
    public static final TagAttribute<String> OPCWriteBackServer = new TagAttribute<String>("OPCWriteBackServer",
            String.class, "", true, true);
    public static final TagAttribute<String> OPCWriteBackItemPath = new TagAttribute<String>("OPCWriteBackItemPath",
            String.class, "");

    /**
     * Declared with the raw TagAttribute type, like many constants below; values() still finds it
     * because the field's erased type is TagAttribute.
     */
    public static final TagAttribute ScaleMode = new TagAttribute<Integer>("ScaleMode", Integer.class,
            Integer.valueOf(0));
    /**
     * Scaling defaults give a raw range of 0 to 100 beside a scaled range of 0 to 10.
     */
    public static final TagAttribute RawLow = new TagAttribute<Double>("RawLow", Double.class, 0.0);
    public static final TagAttribute RawHigh = new TagAttribute<Double>("RawHigh", Double.class, 100.0);
    public static final TagAttribute ScaledLow = new TagAttribute<Double>("ScaledLow", Double.class, 0.0);
    public static final TagAttribute ScaledHigh = new TagAttribute<Double>("ScaledHigh", Double.class, 10.0);

    public static final TagAttribute ClampMode = new TagAttribute<Integer>("ClampMode", Integer.class,
            Integer.valueOf(0));

    public static final TagAttribute Deadband = new TagAttribute<Double>("Deadband", Double.class, .0001);
    public static final TagAttribute FormatString = new TagAttribute<String>("FormatString", String.class,
            "#,##0.##");
    public static final TagAttribute EngUnit = new TagAttribute<String>("EngUnit", String.class, "");
    public static final TagAttribute Tooltip = new TagAttribute<String>("Tooltip", String.class, null);

    public static final TagAttribute EngHigh = new TagAttribute<Double>("EngHigh", Double.class,
            new Double(100.0));
    public static final TagAttribute EngLow = new TagAttribute<Double>("EngLow", Double.class, new Double(
            0));

    public static final TagAttribute<String> Documentation = new TagAttribute<String>("Documentation",
            String.class, "");
    public static final TagAttribute<String> Expression = new TagAttribute<String>("Expression", String.class,
            "");

    public static final TagAttribute ExpressionType = new TagAttribute<Integer>("ExpressionType", Integer.class,
            Integer.valueOf(0));

    public static final TagAttribute AlertMode = new TagAttribute<Integer>("AlertMode", Integer.class,
            Integer.valueOf(0));
    public static final TagAttribute AlertAckMode = new TagAttribute<Integer>("AlertAckMode",
            Integer.class, Integer.valueOf(1));
    public static final TagAttribute AlertSendClear = new TagAttribute<Integer>("AlertSendClear",
            Integer.class, Integer.valueOf(1));
    public static final TagAttribute AlertMessageMode = new TagAttribute<Integer>("AlertMessageMode",
            Integer.class, Integer.valueOf(0));
    public static final TagAttribute<String> AlertMessage = new TagAttribute<String>("AlertMessage",
            String.class, "");
    public static final TagAttribute<String> AlertNotes = new TagAttribute<String>("AlertNotes", String.class,
            "");
    public static final TagAttribute<String> AlertDisplayPath = new TagAttribute<String>("AlertDisplayPath",
            String.class, "");
    public static final TagAttribute AlertDeadband = new TagAttribute<Double>("AlertDeadband", Double.class,
            0.0);
    /**
     * Read-only, with a null Date default.
     */
    public static final TagAttribute LastChange = new TagAttribute<Date>("LastChange", Date.class, null, false);

    public static final TagAttribute<String> DriverName = new TagAttribute<String>("DriverName", String.class, "", true, true);

    /**
     * Defaults to the scan class name "Default" and is interned.
     */
    public static final TagAttribute<String> ScanClass = new TagAttribute<String>("ScanClass", String.class, "Default", true, true);
    public static final TagAttribute PollRate = new TagAttribute<PollingRate>("PollRate", PollingRate.class,
            new PollingRate());

    public static final TagAttribute SQLBindingDatasource = new TagAttribute<String>("SQLBindingDatasource", String.class, "");

    public static final TagAttribute<String> PrimaryHistoryProvider = new TagAttribute<String>("PrimaryHistoryProvider",
                                                                    String.class, "");

    public static final TagAttribute<Double> HistoricalDeadband = new TagAttribute<Double>("HistoricalDeadband", Double.class, 0.01d);
    public static final TagAttribute<Boolean> HistoryEnabled = new TagAttribute<Boolean>("HistoryEnabled", Boolean.class, Boolean.valueOf(false));

    /**
     * Interned, defaulting to "Default Historical".
     */
    public static final TagAttribute<String> HistoricalScanclass = new TagAttribute<String>("HistoricalScanclass", String.class, "Default Historical", true, true);

    public static final TagAttribute InterpolationMode = new TagAttribute<Integer>("InterpolationMode", Integer.class, Integer.valueOf(1));

    public static final TagAttribute<Boolean> AlertExecEnabled = new TagAttribute<Boolean>("AlertExecEnabled", Boolean.class, Boolean.valueOf(true));

    // read only attributes
    public static final TagAttribute<Boolean> AlertActive = new TagAttribute<Boolean>("AlertActive", Boolean.class, false, false);
    /**
     * This attribute and the alert attributes down to AlertClearedTime pass false for writable, so
     * isWriteable reports them read-only.
     */
    public static final TagAttribute<String> AlertCurrentState = new TagAttribute<String>("AlertCurrentState", String.class, "", false);
    public static final TagAttribute AlertCurrentSeverity = new TagAttribute<Integer>("AlertCurrentSeverity", Integer.class, -1, false);
    public static final TagAttribute<Boolean> AlertAcknowledged = new TagAttribute<Boolean>("AlertAcknowledged", Boolean.class, false, false);
    public static final TagAttribute<String> AlertAcknowledgeUser = new TagAttribute<String>("AlertAcknowledgeUser", String.class, "", false);
    public static final TagAttribute<Date> AlertActiveTime = new TagAttribute<Date>("AlertActiveTime", Date.class, null, false);
    public static final TagAttribute<Date> AlertAcknowledgedTime = new TagAttribute<Date>("AlertAcknowledgedTime", Date.class, null, false);
    public static final TagAttribute AlertClearedTime = new TagAttribute<Date>("AlertClearedTime", Date.class, null, false);

    /**
     * From here on the attributes are writable again, built with the three-argument constructor.
     */
    public static final TagAttribute AlertTimestampSource = new TagAttribute<Integer>("AlertTimestampSource", Integer.class, Integer.valueOf(0));
    public static final TagAttribute AlertMessageSubject = new TagAttribute<String>("AlertMessageSubject", String.class, "");
    public static final TagAttribute HistoryTimestampSource = new TagAttribute<Integer>("HistoryTimestampSource", Integer.class, Integer.valueOf(0));
    public static final TagAttribute HistoryMaxAgeMode = new TagAttribute<Integer>("HistoryMaxAgeMode", Integer.class, Integer.valueOf(0));
    public static final TagAttribute HistoryMaxAge = new TagAttribute<Integer>("HistoryMaxAge", Integer.class, Integer.valueOf(1));

    /**
     * The field is DataTypeAttribute but the name is "DataType", so getProp("datatype") finds it,
     * and equality and hashing go by that name.
     */
    public static final TagAttribute<DataType> DataTypeAttribute = new TagAttribute<DataType>("DataType",
                                                                                 DataType.class,
                                                                                 DataType.Int4);

    /**
     * Alarm states and alarm configuration both have null defaults.
     */
    public static final TagAttribute<AlarmStateList> AlarmStates = new TagAttribute<AlarmStateList>("AlarmStates",
            AlarmStateList.class, null);

    public static final TagAttribute<AlarmConfiguration> AlarmConfiguration = new TagAttribute<AlarmConfiguration>("AlarmConfiguration",
                    AlarmConfiguration.class, null);

    /**
     * Instance state is package-visible and mutable through the setters, even on the shared
     * constants, so a change made to a constant is seen everywhere it is used.
     */
    Class<? extends T> type;
    T defaultValue;
    boolean writable = true;
    /**
     * The name drives equals, hashCode, compareTo, toString and the bundle key; renaming an
     * attribute already held in a hashed set or in NAMED_MAP leaves it filed under its old hash or
     * key.
     */
    String name;
    boolean internStr = false;

    /**
     * Has no initializer, so the assignment in the static block is the only one.
     */
    private static Map<String, TagAttribute> NAMED_MAP;

    /**
     * isAttribute returns false only for members of this set.
     */
    private static Set<TagAttribute> CORE_PROPERTIES;
    /**
     * isRuntimeProperty returns true only for members of this set.
     */
    private static Set<TagAttribute> RUNTIME_PROPERTIES;

    // statically make all the reflection-included TagAttribute constants into a map keyed by lower-case name
    static {
        // This block must stay after every constant, because static initializers run in textual
        // order; placed above them, values() would read null fields, and the map and sets would
        // hold nulls.
        Map<String, TagAttribute> map = new HashMap<String, TagAttribute>();
        // Keys are toString, which returns the name, lower-cased with the default locale the same
        // way getProp lowers its argument; a later constant with the same lower-cased name would
        // replace an earlier one.
        for (TagAttribute prop : values()) map.put(prop.toString().toLowerCase(), prop);
        NAMED_MAP = map;
        // Seven core members; since hashing goes by name, a lookup matches any instance carrying
        // the same exact name.
        CORE_PROPERTIES = setOf(TagAttribute.Value, TagAttribute.Name,
                                TagAttribute.DataTypeAttribute,
                                TagAttribute.Quality, TagAttribute.Enabled, TagAttribute.LastChange,
                                TagAttribute.AccessRights
        );
        RUNTIME_PROPERTIES = setOf(TagAttribute.EngUnit, TagAttribute.Tooltip, TagAttribute.EngHigh,
                                   TagAttribute.EngLow, TagAttribute.Documentation, TagAttribute.AlertNotes,
                                   TagAttribute.AlertDisplayPath, TagAttribute.AlertExecEnabled
        );
    }

    /**
     * Leaves type, default value and name null and internStr false, with writable true, until the
     * setters fill them in.
     */
    public TagAttribute() {}

    /**
     * Utility for easily performing a copy of another TagAttribute, without using the clone() method
     */
    public TagAttribute(TagAttribute<T> copy) {
        // The copy shares the source's default value object, because the reference is assigned
        // rather than cloned.
        this.type = copy.type;
        this.defaultValue = copy.defaultValue;
        this.writable = copy.writable;
        this.name = copy.name;
    }

    /**
     * Returns an array of TagAttribute constants. This is done by grabbing all the public fields out of TagAttribute that are of this class type. This is
     * basically a quick way to get all the TagAttribute values
     *
     * @return TagAttribute[] array of TagAttribute constants that are defined in TagAttribute{}
     */
    public static TagAttribute[] values() {
        // getFields returns only public fields, and the type check keeps those declared exactly as
        // TagAttribute; erasure makes that match every constant whatever its type argument.
        List<TagAttribute> ret = new ArrayList<TagAttribute>();
        Field[] fields = TagAttribute.class.getFields();
        try {
            for (Field f : fields) {
                if (f.getType() == TagAttribute.class) {
                    // Passing null to get reads the static field; a field not yet initialized
                    // comes back as null.
                    ret.add((TagAttribute) f.get(null));
                }
            }
        } catch(Exception e) {
            // A reflection failure is printed and ends the loop, so the array holds only the
            // constants read before it.
            e.printStackTrace();
        }

        return ret.toArray(new TagAttribute[ret.size()]);
    }

    /**
     * Quick case-insensitive string to TagAttribute resolver.
     *
     * @return the matching constant, or null if there is none
     */
    public static TagAttribute getProp(String name) {
        // Lower-cases with the default locale, as the map keys were; a null name throws
        // NullPointerException and an unknown name returns null, while getProp("OPCSERVER")
        // returns OPCServer.
        return NAMED_MAP.get(name.toLowerCase());
    }

    TagAttribute(String name, Class<? extends T> type, T defaultValue) {
        // With three arguments the attribute is writable and not interned.
        this(name, type, defaultValue, true);
    }

    TagAttribute(String name, Class<? extends T> type, T defaultValue, boolean writable) {
        // With four arguments the attribute is not interned.
        this(name, type, defaultValue, writable, false);
    }

    TagAttribute(String name, Class<? extends T> type, T defaultValue, boolean writable, boolean internStr) {
        this.type = type;
        this.defaultValue = defaultValue;
        this.writable = writable;
        this.name = name;
        this.internStr = internStr;
    }

    /**
     * Reports the internStr flag, which only the five-argument constructor sets to true.
     */
    public boolean shouldIntern() {
        return internStr;
    }

    public boolean isWriteable() {
        return writable;
    }

    /**
     * Changes the flag on this instance only, but on a shared constant that alters it for every
     * user.
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Value and Quality are core, so they give false, while Tooltip is not core and gives true.
     */
    public boolean isAttribute() {
        //if the property is NOT one of these, then it is an Attribute
        return !CORE_PROPERTIES.contains(this);
    }

    public Class<? extends T> getType() {
        return this.type;
    }

    public void setType(Class<? extends T> type) {
        this.type = type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Checks the type in order: numbers first, split into Float for fractional and Integer
     * otherwise, then Date and its subclasses as DateTime, then PollingRate as DataSet, and String
     * for everything else. Because the number test comes first, a type it accepts never reaches
     * the later branches.
     */
    public DataTypeClass getTypeClass() {
        Class<?> cls = this.getType();
        if (TypeUtilities.isNumber(cls)) {
            if (TypeUtilities.isFractional(cls)) {
                return DataTypeClass.Float;
            } else {
                return DataTypeClass.Integer;
            }
        } else if (Date.class.isAssignableFrom(cls)) {
            return DataTypeClass.DateTime;
        } else if (cls==PollingRate.class){
            return DataTypeClass.DataSet;
        } else {
            return DataTypeClass.String;
        }
    }

    /**
     * True only for the eight members of RUNTIME_PROPERTIES, such as EngUnit and Tooltip.
     */
    public boolean isRuntimeProperty() {
        return RUNTIME_PROPERTIES.contains(this);
    }

    /**
     * Attributes with the same exact name collapse to one entry in the set, since equals and
     * hashCode both go by name.
     */
    public static Set<TagAttribute> setOf(TagAttribute... props) {
        Set<TagAttribute> ret = new HashSet<TagAttribute>(Arrays.asList(props));
        return ret;
    }

    /**
     * Builds a new set of every constant found by values() on each call.
     */
    public static Set<TagAttribute> fullSet() {
        return setOf(values());
    }

    public String name() {
        return name;
    }

    /**
     * Orders by String.compareTo on the names, which is case-sensitive, so "Value" sorts before
     * "quality".
     */
    public int compareTo(TagAttribute o) {
        return name.compareTo(o.name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;

        // can also compare to TagProp
        if (obj instanceof TagProp) {
            // The TagProp check runs before the class test, which would otherwise reject a
            // TagProp.
            return this.getName().equalsIgnoreCase(((TagProp) obj).getName());
        }

        // The runtime classes must be the same, so a subclass instance never equals a plain
        // TagAttribute here, even with the same name.
        if (getClass() != obj.getClass()) return false;
        TagAttribute other = (TagAttribute) obj;
        // Names are matched ignoring case, so "Value" equals "VALUE".
        return this.getName().equalsIgnoreCase(other.getName());
    }

    public String toString() {
        return name;
    }

    /**
     * Looks up a bundle key formed from the name in the given locale; for example, Value uses the
     * key "SQLTag.Prop.Value".
     */
    public String toString(Locale locale) {
        return BundleUtil.get().getStringLenient(locale, "SQLTag.Prop." + name());
    }
}
