/*
 * Describes a tag search: an optional base path and a list of tag provider names to search within,
 * plus the property-set filtering inherited from PropertySetFilter. The three static fields expose
 * tag permissions, alarms and event scripts as searchable fields. Each one reads a single
 * well-known tag property out of a PropertySet, so a search condition of the matching type can
 * test it.
 */
package com.garvozo.ignition.common.tags.search;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.search.Field;
import com.garvozo.ignition.common.search.PropertySetFilter;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.search.conditions.AlarmCondition;
import com.garvozo.ignition.common.tags.search.conditions.EventScriptCondition;
import com.garvozo.ignition.common.tags.search.conditions.TagPermissionCondition;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class TagSearchFilter extends PropertySetFilter {

    /**
     * These fields are package-private and not final. The no-argument constructor leaves both of
     * them null, so callers of the getters must handle an unset base path or provider list.
     */
    TagPath baseTagPath;
    List<String> tagProviders;

    public TagSearchFilter() { }

    public TagSearchFilter(
        TagPath baseTagPath,
        List<String> tagProviders
    ) {
        this.baseTagPath = baseTagPath;
        this.tagProviders = tagProviders;
    }

    public TagPath getBaseTagPath() {
        return baseTagPath;
    }

    public List<String> getTagProviders() {
        return tagProviders;
    }

    /**
     * Each field is identified by its name string. Its getValueFor looks up the matching
     * well-known property with getOrDefault and is marked as possibly returning null.
     */
    public static final Field<PropertySet, TagPermissionsModel, TagPermissionCondition> TAG_PERMISSION_PROPS =
        new Field<>("_tagpermissions_") {
            @Override
            public @Nullable TagPermissionsModel getValueFor(PropertySet target) {
                return target.getOrDefault(WellKnownTagProps.PermissionModel);
            }
        };

    public static final Field<PropertySet, AlarmConfiguration, AlarmCondition> TAG_ALARM_PROPS =
        new Field<>("_alarms_") {
            @Override
            public @Nullable AlarmConfiguration getValueFor(PropertySet target) {
                return target.getOrDefault(WellKnownTagProps.Alarms);
            }
        };

    public static final Field<PropertySet, TagEventScripts, EventScriptCondition> TAG_EVENT_SCRIPTS =
        new Field<>("_tageventscripts_") {
            @Override
            public @Nullable TagEventScripts getValueFor(PropertySet target) {
                return target.getOrDefault(WellKnownTagProps.EventScripts);
            }
        };
}
