package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TagPermissionCondition implements Condition<TagPermissionsModel> {

    private List<TagPermissionSubCondition> andConds;

    public TagPermissionCondition() {
        andConds = new ArrayList<>();
    }

    // Determines if all of the tag access conditions [values and operators]
    //   pass against the PermissionModel permission object
    @Override
    public boolean passes(TagPermissionsModel target) {
        // if no conditions, return false.
        if( andConds.size() == 0 )
            return false;

        if( andConds.size() > 0 ) {
            // AND all conditions
            for( TagPermissionSubCondition c : andConds ) {
                if( !c.check(target)) // exit on first fail
                    return false;
            }
        }
        return true; // all pass...
    }

    /**
     * Returns this for chaining. Each call adds another ANDed requirement.
     */
    public TagPermissionCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add( new TagPermissionSubCondition(property, value, op));
        return this;
    }

    protected static class TagPermissionSubCondition extends TagSubCondition<TagPermissionsModel> {
        public TagPermissionSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);
        }

        // Determines if the tag access condition passes against the PermissionModel permission object
        @Override
        public boolean check( TagPermissionsModel target) {
            // A null search value never matches.
            if( value == null )
                return false;

            // extract the permission data out of the model for inspection
            Set<TagPermissionsModel.ZoneRole> keys = target.getAccessMap().keySet();
            // Only properties named "role" or "zone" can match. Any other name leaves found false,
            // so the condition always fails.
            String propName = prop.getName();
            boolean found = false;
            // iterate over the permissions, looking for a role or zone match.
            for( TagPermissionsModel.ZoneRole key : keys ) {
                if( "role".equals(propName) ) {
                    // A single access-map entry with a matching role or zone is enough. Different
                    // sub-conditions may be satisfied by different entries.
                    found = valueMatch(value, key.getRole());
                } else if ("zone".equals(propName)) {
                    found = valueMatch(value, key.getZone());
                }
                // as soon as we pass, return the passing value, otherwise return false after all iterations
                if(found)
                    break;
            }
            return found;
        }
    }
}
