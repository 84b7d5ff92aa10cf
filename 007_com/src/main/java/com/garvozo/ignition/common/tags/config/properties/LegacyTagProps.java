package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties for backwards, and deprecated compatibility.
 */
public class LegacyTagProps {

    /**
     * Plain string constant, not a Property; it is not one of the TagType enum values.
     */
    public static final String CUSTOM_TAG_TYPE = "custom";

    /**
     * Maps a lower-cased legacy property name to its current name. It is private and filled only
     * in the static block below.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        // A legacy "alarmconfiguration" key is read as "alarms".
        ALIASES.put("alarmconfiguration", "alarms");
    }


    /**
     * Property that defines the source 'kind' of data that this tag retrieves its runtime value from.
     */
    public static final Property<TagType> TagTypeProp = new BasicProperty<>("tagType", TagType.class, TagType.DB);
    /**
     * Defaults to ExpressionType.None, so a tag without this key has no expression.
     */
    public static final Property<ExpressionType> ExpressionTypeProp = new BasicProperty<>("expressionType", ExpressionType.class, ExpressionType.None);
    /**
     * An empty string, not null, means no separate write-back item is set.
     */
    public static final Property<String> OPCWriteBackItemPath = new BasicProperty<>("opcWriteBackItemPath", String.class, "");
    /**
     * This name starts with a capital letter, unlike its neighbours. Lookups by name must use
     * "QueryType" exactly.
     */
    public static final Property<SQLQueryType> QueryType = new BasicProperty<>("QueryType", SQLQueryType.class, SQLQueryType.AutoDetect);

    /**
     * Specifies whether to always persist value to the database immediately.
     */
    public static final Property<Boolean> PersistValue = new BasicProperty<>("persistValue", Boolean.class, false);
    /**
     * Defaults to null, so readers must handle a missing source type.
     */
    public static final Property<DataType> SourceDataType = new BasicProperty<>("sourceDataType", DataType.class, null);

    //
    // Not actually implemented as a WKTag, but a tag implementation can choose to support this property
    //
    public static final Property<PollingRate> PollRate = new BasicProperty<>("pollRate", PollingRate.class, new PollingRate());

    /**
     * The name of the scan class to use for this tag.
     * @deprecated use groups.
     */
    @Deprecated
    public static final Property<String> ScanClass = new BasicProperty<>("scanClass", String.class, "Default");
}
