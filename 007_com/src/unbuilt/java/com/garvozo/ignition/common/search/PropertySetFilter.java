package com.garvozo.ignition.common.search;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.search.conditions.BasicPropertyCondition;

import javax.annotation.Nullable;

/**
 * A PropertySetFilter verifies that a set of Properties meet the defined Conditions.
 */
public class PropertySetFilter extends AbstractFilter<PropertySet> {

    /**
     * The default field for search providers which may not provide custom filters.
     */
    public static final Field<PropertySet, PropertySet, BasicPropertyCondition> BASIC_PROPS =
            new Field<PropertySet, PropertySet, BasicPropertyCondition>("_basicprops_") {
                @Nullable
                @Override
                public PropertySet getValueFor(PropertySet target) {
                    // Identity mapping: the condition receives the same object the filter tests.
                    return target;
                } };
}
