/*
 * Carries the starting tag path and provider names for a tag search on top of the property-set
 * filter base. It also defines three shared Field constants, each reading one well-known tag
 * property from a PropertySet. Each constant pairs a key string with the value type it yields and
 * the condition type that tests that value, so a search can match permissions, alarms or event
 * scripts.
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

import javax.annotation.Nullable;

/**
 * Responsible for encoding the components of a tag search filter:
 * <ul>
 *     <li>The base path to begin the search</li>
 *     <li>The tag providers to filter on</li>
 * </ul>
 */
public class TagSearchFilter extends PropertySetFilter {

    /**
     * The base tag path to begin the search
     */
    TagPath baseTagPath;

    /**
     * The names of the tag providers to filter on.
     */
    List<String> tagProviders;

    /**
     * Leaves the base path and provider list null, so callers using this form must cope with null
     * from both getters.
     */
    public TagSearchFilter() {
        super();
    }

    /**
     * Stores both references as given, with no copy or null check, so later changes to the passed
     * list show through getTagProviders.
     */
    public TagSearchFilter(TagPath baseTagPath, List<String> tagProviders){
        super();
        this.baseTagPath = baseTagPath;
        this.tagProviders = tagProviders;
    }

    public TagPath getBaseTagPath() {
        return baseTagPath;
    }

    public List<String> getTagProviders() {
        return tagProviders;
    }

    // Permission security /////////////////////////////////////////////////////////////////

    public static final Field<PropertySet,TagPermissionsModel,TagPermissionCondition> TAG_PERMISSION_PROPS =
        new Field<PropertySet,TagPermissionsModel,TagPermissionCondition>("_tagpermissions_"){
            // Returns whatever getOrDefault gives for the permission-model property, and the
            // annotation allows that to be null, so users of this field must allow for a missing
            // model.
            @Nullable
            @Override
            public TagPermissionsModel getValueFor(PropertySet target) {
                return target.getOrDefault(WellKnownTagProps.PermissionModel);
            }
    };

    // Alarm Configuration ///////////////////////////////////////////////////////////////
    public static final Field<PropertySet,AlarmConfiguration,AlarmCondition> TAG_ALARM_PROPS =
        new Field<PropertySet,AlarmConfiguration,AlarmCondition>("_alarms_"){
            // Uses the same lookup as the permission field, keyed on the alarms property;
            // AlarmCondition walks the definitions in the result.
            @Nullable
            @Override
            public AlarmConfiguration getValueFor(PropertySet target) {
                return target.getOrDefault(WellKnownTagProps.Alarms);
            }
        };

    // Tag Event Scripts //////////////////////////////////////////////////
    public static final Field<PropertySet,TagEventScripts,EventScriptCondition> TAG_EVENT_SCRIPTS =
            new Field<PropertySet,TagEventScripts,EventScriptCondition>("_tageventscripts_"){
                // Reads the event scripts property; EventScriptCondition then scans the code of
                // each defined event in this object.
                @Nullable
                @Override
                public TagEventScripts getValueFor(PropertySet target) {
                    return target.getOrDefault(WellKnownTagProps.EventScripts);
                }
            };

}
