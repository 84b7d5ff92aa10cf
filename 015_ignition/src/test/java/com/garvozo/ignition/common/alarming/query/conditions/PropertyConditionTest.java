/*
 * Checks that a property condition whose sub-condition compares against a null value can be
 * written to JSON and read back with that value still null.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition.GroupPropertyCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition.SubPropertyCondition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.gson.JsonElement;
import org.junit.jupiter.api.Test;

class PropertyConditionTest {

    @Test
    void conditionWithNullValueLoadsBack() {
        // The adapter is given a lookup that answers null for every name.
        PropertyCondition.GsonAdapter adapter = new PropertyCondition.GsonAdapter(name -> null);
        PropertyCondition pc = new PropertyCondition().setGroupCondition(GroupPropertyCondition.and(
            new SubPropertyCondition(new BasicProperty<>("label", String.class), null, ComparisonOperator.Equal)));

        JsonElement json = adapter.serialize(pc, PropertyCondition.class, null);
        PropertyCondition back = adapter.deserialize(json, PropertyCondition.class, null);

        // The cast also asserts that the group's first condition is read back as a
        // SubPropertyCondition; any other type would throw a ClassCastException.
        assertNull(((SubPropertyCondition) back.getGroupProperties().conditions[0]).value);
    }
}
