/*
 * Filters tag permission models by AND-ing constraints on the zone/role pairs that key the
 * target's access map. passes requires at least one constraint, and each constraint must match the
 * role or zone of some key. The comparison itself is done by the inherited valueMatch.
 */
package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TagPermissionCondition implements Condition<TagPermissionsModel> {

    private List<TagPermissionSubCondition> andConds = new ArrayList<>();

    @Override
    public boolean passes(TagPermissionsModel target) {
        // No constraints means no target passes.
        if (andConds.isEmpty()) {
            return false;
        }
        for (TagPermissionSubCondition c : andConds) {
            if (!c.check(target)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns this for chaining; each added constraint must hold in addition to the earlier ones.
     */
    public TagPermissionCondition requiredProperty(Property<?> property, Object value, ComparisonOperator op) {
        andConds.add(new TagPermissionSubCondition(property, value, op));
        return this;
    }

    protected static class TagPermissionSubCondition extends TagSubCondition<TagPermissionsModel> {
        public TagPermissionSubCondition(Property<?> property, Object value, ComparisonOperator op) {
            super(property, value, op);
        }

        @Override
        public boolean check(TagPermissionsModel target) {
            // A null value never matches, so the constraint fails on every target.
            if (value == null) {
                return false;
            }

            Set<TagPermissionsModel.ZoneRole> keys = target.getAccessMap().keySet();
            // Only the property names "role" and "zone" are compared. Any other name leaves found
            // false for every key, so that constraint always fails.
            String propName = prop.getName();
            boolean found = false;
            // For example, with keys (zoneA, Operator) and (zoneB, Admin), a role constraint for
            // Admin fails on the first key and stops the scan at the second.
            for (TagPermissionsModel.ZoneRole key : keys) {
                if ("role".equals(propName)) {
                    found = valueMatch(value, key.getRole());
                } else if ("zone".equals(propName)) {
                    found = valueMatch(value, key.getZone());
                }
                if (found) {
                    break;
                }
            }
            return found;
        }
    }
}
