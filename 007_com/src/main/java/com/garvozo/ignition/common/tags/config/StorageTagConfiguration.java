/*
 * Holds a tag's stored configuration as a bound property set. Its helpers derive the identifier
 * and the object type from fallback properties, and create the alarm and parameter sub-sets on
 * first access. It also parses JSON through the tag-specific Gson and interns the string values of
 * selected properties as they are coerced.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import org.apache.commons.lang3.StringUtils;

/**
 * A StorageTagConfiguration is a property set holding a tag's configuration as used by the tag storage layer.
 */
public class StorageTagConfiguration extends BasicBoundPropertySet {
    private static final long serialVersionUID = 1L;

    public StorageTagConfiguration() {
    }

    public StorageTagConfiguration(PropertySet copy) {
        super(copy);
    }

    /**
     * Returns the Name unless it is null, empty or whitespace only (StringUtils.isBlank). In that
     * case it returns the runtime Id, which may itself be null.
     */
    public String getIdentifier() {
        //Prefer the name, falling back to the runtime id
        String ret = get(WellKnownTagProps.Name);
        if(StringUtils.isBlank(ret)){
            ret = get(RuntimeTagProps.Id);
        }
        return ret;
    }

    public TagObjectType getObjectType() {
        //Without an explicit type, a node holding tags is a folder
        TagObjectType ret = get(WellKnownTagProps.TagType);
        // A node with no TagType but with a Tags entry is treated as a folder. With neither, the
        // TagType property's default value is returned.
        if(ret == null && contains(EncodingProps.Tags)){
            return TagObjectType.Folder;
        }
        return ret == null ? WellKnownTagProps.TagType.getDefaultValue() : ret;
    }

    public AlarmConfiguration getAlarms(){
        // Locking on this makes the check-then-set atomic for callers that also lock this, so
        // concurrent first calls share one created instance instead of each storing its own.
        synchronized (this) {
            if (!contains(WellKnownTagProps.Alarms)) {
                set(WellKnownTagProps.Alarms, new BasicAlarmConfiguration());
            }
            return get(WellKnownTagProps.Alarms);
        }
    }

    public PropertySet getParameters(){
        synchronized (this) {
            if (!contains(WellKnownTagProps.Parameters)) {
                set(WellKnownTagProps.Parameters, new BasicBoundPropertySet());
            }
            return get(WellKnownTagProps.Parameters);
        }
    }

    public static StorageTagConfiguration fromJSON(String value) {
        Gson gson = TagGson.create();
        return gson.fromJson(value, StorageTagConfiguration.class);
    }

    @Override
    protected Object coerceValue(Property<?> property, Object object) {
        Object ret = super.coerceValue(property, object);
        // Only non-null String values of properties registered as interned in TagPropertyDirectory
        // (TagGroup and ValueSource) are replaced by their interned copy. Equal values then share
        // one String instance.
        if (ret != null && property.getType() == String.class && TagPropertyDirectory.getInstance().isInternedStringProp((Property<String>) property)) {
            ret = ((String) ret).intern();
        }
        return ret;
    }
}
