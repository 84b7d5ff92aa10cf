/*
 * Filters PropertySet objects. BASIC_PROPS is the only field it defines, so a
 * BasicPropertyCondition attached with and(BASIC_PROPS, condition) is tested by
 * AbstractFilter.passes against the whole set.
 */
package com.garvozo.ignition.common.search;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.search.conditions.BasicPropertyCondition;

import org.jspecify.annotations.Nullable;

public class PropertySetFilter extends AbstractFilter<PropertySet> {
	
	public static final Field<PropertySet, PropertySet, BasicPropertyCondition> BASIC_PROPS =
			new Field<PropertySet, PropertySet, BasicPropertyCondition>("_basicprops_") {

				@Override
				public @Nullable PropertySet getValueFor(PropertySet target) {
					// The field's value is the target itself, not one property, because the
					// condition reads the properties it needs from the set.
					return target;
				}
			};

}
