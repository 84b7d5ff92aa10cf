/*
 * Lists the kinds of tag, each with a fixed integer code and a default TagMeta whose editing flags
 * come from the constructor arguments. It answers type questions such as lookup by code or by name
 * ignoring case, and whether a type holds sub-tags. Static blocks run once after all constants are
 * built; they index the lowercase names and build layered property sets. getBindableProperties
 * then picks one of those sets from the tag type and the tag's data type.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.util.Flags;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum TagType implements ExtendedTagType {
    OPC(0,TagEditingFlags.STANDARD_VALUE.rawValue()),
    DB(1,TagEditingFlags.STANDARD_EXPRESSION.or(16, 4096).rawValue()),
    Client(2, 4, 8, 256, 16, 8192, 2048),
    FSQLSystem(3),
    FPMIGateway(4),
    FPMIClient(5),
    Folder(6, 4, 8, 2048),
    External(7),
    Custom(8),
    UDT_DEF(9, 4, 8),
    UDT_INST(10, 4, 8, 2048),
    ATTRIBUTE(11),
    EXTENSION(12);

    /**
     * For every constant this equals the ordinal (OPC is 0 through EXTENSION at 12), and
     * getTypeForValue relies on that.
     */
    int intVal;
    TagMeta defaultMeta;


    /**
     * Each constant builds one TagMeta, stamped with the constant itself and a Flags made from the
     * raw flag ints; a constant given no flags, such as External, gets Flags from an empty array.
     */
    TagType(int val, int...flags) {
        intVal = val;
        defaultMeta = new TagMeta();
        defaultMeta.setType(this);
        defaultMeta.setEditingFlags(new Flags(flags));
    }

    /**
     * Filled by the static block below from each constant's name in lowercase, so "udt_inst" maps
     * to UDT_INST.
     */
    static final Map<String,TagType> lcaseNames;


    static {
        lcaseNames = new HashMap<String,TagType>();
        for (TagType t: TagType.values()){
            lcaseNames.put(t.name().toLowerCase(),t);
        }
    }

    /**
     * A null name gives null, not an exception. Otherwise the lowercased name is looked up, so
     * "FOLDER" and "folder" both give Folder, and an unmatched name throws with a message shaped
     * like the one from Enum.valueOf.
     */
    public static TagType valueOfCaseInsensitive( String name ) throws IllegalArgumentException {
        if (name==null) return null;
        TagType ret = lcaseNames.get(name.toLowerCase());
        if (ret != null){
            return ret;
        } else {
            throw new IllegalArgumentException( String.format( "No enum const class com.garvozo.ignition.common.sqltags.model.types.TagType.%s", name ) );
        }
    }

    public int getIntValue(){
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

    /**
     * Returns the single instance held by this constant, not a copy, so changes made through it
     * are seen by every later caller.
     */
    public TagMeta getDefaultMeta() {
        return defaultMeta;
    }

    /**
     * Folder holds sub-tags but is not complex; only the two UDT kinds are both.
     */
    public boolean hasSubTags() {
        return this == Folder || this == UDT_DEF  || this == UDT_INST;
    }

    public boolean isComplex() {
        return this == UDT_DEF  || this == UDT_INST;
    }

    public String getUUID() {
        return name();
    }

    /**
     * Indexes values() by ordinal, which works because intVal equals the ordinal: 6 gives Folder,
     * while -1 or 13 give null.
     */
    public static TagType getTypeForValue(int val){
        TagType[] allTypes = TagType.values();
        if (val<0 || val >= allTypes.length){
            return null;
        } else {
            return allTypes[val];
        }
    }

    protected static final Set<TagProp> NUMERIC_PROPERTIES;
    protected static final Set<TagProp> DATE_PROPERTIES;
    protected static final Set<TagProp> DEFAULT_PROPERTIES;
    protected static final Set<TagProp> CLIENT_PROPERTIES;
    protected static final Set<TagProp> CLIENT_DATE_PROPERTIES;

    protected static final Set<TagProp> OPC_NUMERIC_PROPS;
    protected static final Set<TagProp> OPC_DATE_PROPS;
    protected static final Set<TagProp> OPC_DEFAULT_PROPS;

    protected static final Set<TagProp> DB_NUMERIC_PROPS;
    protected static final Set<TagProp> DB_DATE_PROPS;
    protected static final Set<TagProp> DB_DEFAULT_PROPS;

    static {

        // Each base set is filled before it is copied and extended, so each derived set is a
        // superset of its base and later additions never reach the base; reordering these blocks
        // would copy an empty or partial set.
        DEFAULT_PROPERTIES = new HashSet<TagProp>();
        DEFAULT_PROPERTIES.add(TagProp.Value);
        DEFAULT_PROPERTIES.add(TagProp.Name);
        DEFAULT_PROPERTIES.add(TagProp.Quality);
        DEFAULT_PROPERTIES.add(TagProp.LastChange);
        DEFAULT_PROPERTIES.add(TagProp.Tooltip);
        DEFAULT_PROPERTIES.add(TagProp.Documentation);

        // The Client sets stand apart from the defaults: they have three entries, with no Quality,
        // LastChange or Documentation, and the date variant adds FormatString.
        CLIENT_PROPERTIES = new HashSet<TagProp> ();
        CLIENT_PROPERTIES.add(TagProp.Value);
        CLIENT_PROPERTIES.add(TagProp.Name);
        CLIENT_PROPERTIES.add(TagProp.Tooltip);

        CLIENT_DATE_PROPERTIES = new HashSet<TagProp> (CLIENT_PROPERTIES);
        CLIENT_DATE_PROPERTIES.add(TagProp.FormatString);

        NUMERIC_PROPERTIES = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        NUMERIC_PROPERTIES.add(TagProp.EngHigh);
        NUMERIC_PROPERTIES.add(TagProp.EngLow);
        NUMERIC_PROPERTIES.add(TagProp.EngUnit);
        NUMERIC_PROPERTIES.add(TagProp.FormatString);
        NUMERIC_PROPERTIES.add(TagProp.AlertExecEnabled);
        NUMERIC_PROPERTIES.add(TagProp.AlertActive);
        NUMERIC_PROPERTIES.add(TagProp.AlertActiveTime);
        NUMERIC_PROPERTIES.add(TagProp.AlertCurrentState);
        NUMERIC_PROPERTIES.add(TagProp.AlertCurrentSeverity);
        NUMERIC_PROPERTIES.add(TagProp.AlertAcknowledged);
        NUMERIC_PROPERTIES.add(TagProp.AlarmActiveAckCount);
        NUMERIC_PROPERTIES.add(TagProp.AlarmActiveUnackCount);
        NUMERIC_PROPERTIES.add(TagProp.AlarmClearUnackCount);
        NUMERIC_PROPERTIES.add(TagProp.AlarmHighestAckName);
        NUMERIC_PROPERTIES.add(TagProp.AlarmHighestAckPriority);
        NUMERIC_PROPERTIES.add(TagProp.AlarmHighestUnackName);
        NUMERIC_PROPERTIES.add(TagProp.AlarmHighestUnackPriority);

        DATE_PROPERTIES    = new HashSet<TagProp> (DEFAULT_PROPERTIES);
        DATE_PROPERTIES    .add(TagProp.FormatString);

        // Only the OPC sets add OPCServer and OPCItemPath. The OPC and DB default sets also add
        // HistoricalScanclass, which their numeric and date variants leave out.
        OPC_NUMERIC_PROPS  = new HashSet<TagProp>(NUMERIC_PROPERTIES);
        OPC_NUMERIC_PROPS  .add(TagProp.OPCServer);
        OPC_NUMERIC_PROPS  .add(TagProp.OPCItemPath);
        OPC_NUMERIC_PROPS  .add(TagProp.ScanClass);
        OPC_NUMERIC_PROPS  .add(TagProp.DriverName);

        OPC_DATE_PROPS     = new HashSet<TagProp>(DATE_PROPERTIES);
        OPC_DATE_PROPS     .add(TagProp.OPCServer);
        OPC_DATE_PROPS     .add(TagProp.OPCItemPath);
        OPC_DATE_PROPS     .add(TagProp.ScanClass);
        OPC_DATE_PROPS     .add(TagProp.DriverName);

        OPC_DEFAULT_PROPS  = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        OPC_DEFAULT_PROPS  .add(TagProp.OPCServer);
        OPC_DEFAULT_PROPS  .add(TagProp.OPCItemPath);
        OPC_DEFAULT_PROPS  .add(TagProp.ScanClass);
        OPC_DEFAULT_PROPS  .add(TagProp.HistoricalScanclass);
        OPC_DEFAULT_PROPS  .add(TagProp.DriverName);

        DB_NUMERIC_PROPS   = new HashSet<TagProp>(NUMERIC_PROPERTIES);
        DB_NUMERIC_PROPS   .add(TagProp.ScanClass);
        DB_NUMERIC_PROPS   .add(TagProp.DriverName);
        
        DB_DATE_PROPS      = new HashSet<TagProp>(DATE_PROPERTIES);
        DB_DATE_PROPS      .add(TagProp.ScanClass);
        DB_DATE_PROPS      .add(TagProp.DriverName);

        DB_DEFAULT_PROPS   = new HashSet<TagProp>(DEFAULT_PROPERTIES);
        DB_DEFAULT_PROPS   .add(TagProp.ScanClass);
        DB_DEFAULT_PROPS   .add(TagProp.HistoricalScanclass);
        DB_DEFAULT_PROPS   .add(TagProp.DriverName);


    }

    /**
     * The tag must not be null. For any type but Client its data type must also not be null,
     * because getJavaType is called on it. Client is decided first, so a numeric Client tag still
     * gets CLIENT_PROPERTIES; numbers are tested before DateTime, and every other data type falls
     * to the default sets. For example, an OPC DateTime tag gives OPC_DATE_PROPS, and a numeric
     * Folder gives NUMERIC_PROPERTIES. Callers receive the shared static set itself.
     */
    public Set<TagProp> getBindableProperties(Tag tag) {
        if (this == TagType.Client){
            if (tag.getDataType() == DataType.DateTime) {
                return CLIENT_DATE_PROPERTIES;
            }
            return CLIENT_PROPERTIES;
        }

        if (TypeUtilities.isNumber(tag.getDataType().getJavaType())) {
            switch(this) {
                case OPC:
                    return OPC_NUMERIC_PROPS;
                case DB:
                    return DB_NUMERIC_PROPS;
                default:
                    return NUMERIC_PROPERTIES;
            }
        } else if (tag.getDataType() == DataType.DateTime) {
            switch(this) {
                case OPC:
                    return OPC_DATE_PROPS;
                case DB:
                    return DB_DATE_PROPS;
                default:
                    return DATE_PROPERTIES;
            }
        } else {
            switch(this) {
                case OPC:
                    return OPC_DEFAULT_PROPS;
                case DB:
                    return DB_DEFAULT_PROPS;
                default:
                    return DEFAULT_PROPERTIES;
            }
        }
    }
}
