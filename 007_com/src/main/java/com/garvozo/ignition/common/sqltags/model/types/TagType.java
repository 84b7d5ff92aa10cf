/*
 * Lists the kinds of tag, giving each an integer code and a default TagMeta that carries its
 * editing flags. Each kind also has rules for children, alarming and which properties can be bound
 * to. Constants are found by code (their declaration position), by case-insensitive name, or from
 * a TagObjectType, and they map back to TagObjectType only coarsely. Static TagProp sets, built
 * once at class load, are combined per type and data type in getBindableProperties.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.util.Flags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An enumeration of the different types the tag framework supports.
 *
 * @see Tag
 */
public enum TagType implements ExtendedTagType {
    /**
     * OPC and DERIVED pass a preset's raw bits as one int. DB adds value editing and OPC
     * write-back to STANDARD_EXPRESSION through or() before taking its raw bits.
     */
    OPC(0, TagEditingFlags.STANDARD_VALUE.rawValue()),
    DB(1, TagEditingFlags.STANDARD_EXPRESSION.or(TagEditingFlags.SUPPORTS_VALUE_EDIT,
        TagEditingFlags.SUPPORTS_EXPRESSION_OPC_WRITEBACK).rawValue()),
    /**
     * Client and the structural types list single masks instead of a preset. The types given only
     * a code pass no flags at all.
     */
    Client(2, TagEditingFlags.CAN_EDIT, TagEditingFlags.CAN_CREATE, TagEditingFlags.SUPPORTS_EXPRESSIONS, TagEditingFlags.SUPPORTS_VALUE_EDIT, TagEditingFlags.SUPPORTS_EXPRESSION_MODES, TagEditingFlags.CAN_RENAME),
    FSQLSystem(3),
    FPMIGateway(4),
    FPMIClient(5),
    Folder(6, TagEditingFlags.CAN_EDIT, TagEditingFlags.CAN_CREATE, TagEditingFlags.CAN_RENAME),
    External(7),
    Custom(8),
    UDT_DEF(9, TagEditingFlags.CAN_EDIT, TagEditingFlags.CAN_CREATE),
    UDT_INST(10, TagEditingFlags.CAN_EDIT, TagEditingFlags.CAN_CREATE, TagEditingFlags.CAN_RENAME),
    ATTRIBUTE(11),
    EXTENSION(12),
    DERIVED(13, TagEditingFlags.DERIVED_TAG.rawValue());

    int intVal;
    /**
     * Built once per constant in the constructor, and getDefaultMeta returns this same shared
     * object on each call.
     */
    TagMeta defaultMeta;


    /**
     * Keys are the constant names lower-cased with the default locale. The constructor must not
     * use this map: enum constants are built before other static fields are set, so it is still
     * null then and is filled only by the static block below.
     */
    static final Map<String, TagType> lcaseNames = new HashMap<String, TagType>();

    static {
        for (TagType t : TagType.values())
            lcaseNames.put(t.name().toLowerCase(), t);
    }

    /**
     * Convenience method for doing Enum.valueOf() with case insensitive, input string.
     *
     * @param name the name of the type
     * @return the TagType, or null if the name is null
     * @throws IllegalArgumentException if no type has that name
     */
    public static TagType valueOfCaseInsensitive(String name) throws IllegalArgumentException {
        if (name == null)
            return null;

        // Lower-cases the same way as the map keys, so "Udt_Def", "UDT_DEF" and "udt_def" all give
        // UDT_DEF. An unknown name throws instead of returning null.
        final TagType ret = lcaseNames.get(name.toLowerCase());
        if (ret == null)
            throw new IllegalArgumentException(String.format("No enum const class com.garvozo.ignition.common.sqltags.model.types.TagType.%s", name));
        return ret;
    }

    /**
     * The varargs flags become this constant's default editing flags, and the TagMeta also records
     * this constant as its type.
     */
    TagType(int val, int... flags) {
        this.intVal = val;
        this.defaultMeta = new TagMeta();
        this.defaultMeta.setType(this);
        this.defaultMeta.setEditingFlags(new Flags(flags));
    }

    public int getIntValue() {
        return intVal;
    }

    @Override
    public TagType getCoreType() {
        return this;
    }

    @Override
    public String getSubType() {
        return "";
    }

    public TagMeta getDefaultMeta() {
        return defaultMeta;
    }

    /**
     * Indicates whether tags of this type can have child tags underneath them, regardless of whether they actually have any children.
     *
     * @return true if tags of this type can have children.
     */
    public boolean hasSubTags() {
        // Folders can hold children but are not complex, since isComplex leaves Folder out.
        return this == Folder || this == UDT_DEF || this == UDT_INST;
    }

    public boolean isComplex() {
        return this == UDT_DEF || this == UDT_INST;
    }

    public String getUUID() {
        return name();
    }


    public TagObjectType toTagObjectType() {
        // Both provider kinds map to Provider, and every type not listed, such as OPC or DB, maps
        // to AtomicTag.
        switch (this) {
            case Folder:
                return TagObjectType.Folder;
            case FPMIGateway:
            case FSQLSystem:
                return TagObjectType.Provider;
            case UDT_DEF:
                return TagObjectType.UdtType;
            case UDT_INST:
                return TagObjectType.UdtInstance;
            default:
                return TagObjectType.AtomicTag;
        }
    }

    public static TagType fromTagObjectType(TagObjectType objectType) {
        // Not the inverse of toTagObjectType: AtomicTag and Provider both fall to Custom. So OPC
        // goes to AtomicTag and comes back as Custom, and only Folder, UDT_DEF, UDT_INST and
        // Custom round-trip.
        switch (objectType) {
            case UdtType:
                return UDT_DEF;
            case UdtInstance:
                return UDT_INST;
            case Folder:
                return Folder;
            default:
                return Custom;
        }
    }

    public static TagType getTypeForValue(int val) {
        TagType[] allTypes = TagType.values();
        // Unlike ScanClassComparison, an out-of-range code gives null, so callers must handle
        // that. In range, the code is used as the declaration index, so 9 gives UDT_DEF.
        if (val < 0 || val >= allTypes.length) {
            return null;
        } else {
            return allTypes[val];
        }
    }

    protected static final Set<TagProp> DEFAULT_PROPERTIES;
    protected static final Set<TagProp> CLIENT_PROPERTIES;
    protected static final Set<TagProp> CLIENT_DATE_PROPERTIES;
    protected static final Set<TagProp> NUMERIC_PROPERTIES;
    protected static final Set<TagProp> DATE_PROPERTIES;
    protected static final Set<TagProp> OPC_DEFAULT_PROPS;
    protected static final Set<TagProp> DB_DEFAULT_PROPS;
    protected static final Set<TagProp> DERIVED_DEFAULT_PROPS;

    static {
        // Each derived set below copies its base before adding to it, so the bases stay unchanged.
        // NUMERIC and DATE extend DEFAULT with display properties, the OPC, DB and DERIVED sets
        // extend it with source properties, and CLIENT_DATE extends the small CLIENT set.
        DEFAULT_PROPERTIES = new HashSet<TagProp>();
        DEFAULT_PROPERTIES.add(TagProp.Value);
        DEFAULT_PROPERTIES.add(TagProp.Name);
        DEFAULT_PROPERTIES.add(TagProp.Quality);
        DEFAULT_PROPERTIES.add(TagProp.LastChange);
        DEFAULT_PROPERTIES.add(TagProp.Tooltip);
        DEFAULT_PROPERTIES.add(TagProp.Documentation);
        DEFAULT_PROPERTIES.add(TagProp.AlertExecEnabled);
        DEFAULT_PROPERTIES.add(TagProp.AlertActive);
        DEFAULT_PROPERTIES.add(TagProp.AlertActiveTime);
        DEFAULT_PROPERTIES.add(TagProp.AlertCurrentState);
        DEFAULT_PROPERTIES.add(TagProp.AlertCurrentSeverity);
        DEFAULT_PROPERTIES.add(TagProp.AlertAcknowledged);
        DEFAULT_PROPERTIES.add(TagProp.AlarmActiveAckCount);
        DEFAULT_PROPERTIES.add(TagProp.AlarmActiveUnackCount);
        DEFAULT_PROPERTIES.add(TagProp.AlarmClearUnackCount);
        DEFAULT_PROPERTIES.add(TagProp.AlarmShelvedCount);
        DEFAULT_PROPERTIES.add(TagProp.AlarmHighestAckName);
        DEFAULT_PROPERTIES.add(TagProp.AlarmHighestAckPriority);
        DEFAULT_PROPERTIES.add(TagProp.AlarmHighestUnackName);
        DEFAULT_PROPERTIES.add(TagProp.AlarmHighestUnackPriority);

        CLIENT_PROPERTIES = new HashSet<TagProp>();
        CLIENT_PROPERTIES.add(TagProp.Value);
        CLIENT_PROPERTIES.add(TagProp.Name);
        CLIENT_PROPERTIES.add(TagProp.Tooltip);

        CLIENT_DATE_PROPERTIES = new HashSet<TagProp>(CLIENT_PROPERTIES);
        CLIENT_DATE_PROPERTIES.add(TagProp.FormatString);

        NUMERIC_PROPERTIES = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        NUMERIC_PROPERTIES.add(TagProp.EngHigh);
        NUMERIC_PROPERTIES.add(TagProp.EngLow);
        NUMERIC_PROPERTIES.add(TagProp.EngUnit);
        NUMERIC_PROPERTIES.add(TagProp.FormatString);

        DATE_PROPERTIES = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        DATE_PROPERTIES.add(TagProp.FormatString);

        OPC_DEFAULT_PROPS = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        OPC_DEFAULT_PROPS.add(TagProp.OPCServer);
        OPC_DEFAULT_PROPS.add(TagProp.OPCItemPath);
        OPC_DEFAULT_PROPS.add(TagProp.SourceDataType);
        OPC_DEFAULT_PROPS.add(TagProp.ScanClass);
        OPC_DEFAULT_PROPS.add(TagProp.HistoricalScanclass);
        OPC_DEFAULT_PROPS.add(TagProp.DriverName);

        DB_DEFAULT_PROPS = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        DB_DEFAULT_PROPS.add(TagProp.ScanClass);
        DB_DEFAULT_PROPS.add(TagProp.HistoricalScanclass);
        DB_DEFAULT_PROPS.add(TagProp.DriverName);

        DERIVED_DEFAULT_PROPS = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        DERIVED_DEFAULT_PROPS.add(TagProp.SourceTagPath);
    }

    /**
     * Gets the set of properties that can be bound *to* for a tag of this type.
     *
     * @param tag a source tag
     * @return a set of properties
     */
    public Set<TagProp> getBindableProperties(Tag tag) {
        // Client is checked first, so a Client tag never gets the numeric sets. Every branch reads
        // tag.getDataType(), so tag must be non-null, and non-Client tags also need a non-null
        // data type.
        if (this == Client) {
            if (tag.getDataType() == DataType.DateTime)
                return CLIENT_DATE_PROPERTIES;
            else
                return CLIENT_PROPERTIES;
        }
        else if (TypeUtilities.isNumber(tag.getDataType().getJavaType())) {
            // Numeric OPC, DB or DERIVED tags get a read-only Guava union view of their source set
            // and NUMERIC_PROPERTIES. For example, OPC gets the default, engineering and
            // FormatString properties plus OPCServer, OPCItemPath and the other OPC properties.
            switch (this) {
                case OPC:
                    return Sets.union(OPC_DEFAULT_PROPS, NUMERIC_PROPERTIES);
                case DB:
                    return Sets.union(DB_DEFAULT_PROPS, NUMERIC_PROPERTIES);
                case DERIVED:
                    return Sets.union(DERIVED_DEFAULT_PROPS, NUMERIC_PROPERTIES);

                default:
                    return NUMERIC_PROPERTIES;
            }
        }
        else if (tag.getDataType() == DataType.DateTime) {
            switch (this) {
                case OPC:
                    return Sets.union(OPC_DEFAULT_PROPS, DATE_PROPERTIES);
                case DB:
                    return Sets.union(DB_DEFAULT_PROPS, DATE_PROPERTIES);
                case DERIVED:
                    return Sets.union(DERIVED_DEFAULT_PROPS, DATE_PROPERTIES);
                default:
                    return DATE_PROPERTIES;
            }
        }
        else {
            // The non-union results here and in the branches above are the shared static sets
            // themselves, so a caller changing a result would change it for every later call.
            switch (this) {
                case OPC:
                    return OPC_DEFAULT_PROPS;
                case DB:
                    return DB_DEFAULT_PROPS;
                case DERIVED:
                    return DERIVED_DEFAULT_PROPS;
                default:
                    return DEFAULT_PROPERTIES;
            }
        }
    }

    /**
     * Indicates whether tags of this type support alarming.
     *
     * @return true for OPC, DB, Custom and DERIVED tags
     */
    public boolean supportsAlarming() {
        // Decided by this list alone, not by the SUPPORTS_ALERTING editing flag. Custom returns
        // true even though it is built with no flags.
        return this == OPC || this == DB || this == Custom || this == DERIVED;
    }
}
