package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.common.ComparisonOperator
import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition
import com.garvozo.ignition.common.config.Property

/**
 * One condition on a tag property: either a comparison of the property's value with [value] by
 * [comparison], or a test of the property's state (defined, not defined, overridden) by [state].
 * Exactly one of [comparison] and [state] is set.
 */
data class PropertyFilter(
    val property: Property<*>,
    val comparison: ComparisonOperator? = ComparisonOperator.Equal,
    val state: PropertyCondition.PropertyStateOperator? = null,
    val value: String = "",
) {
    fun toGroupCondition(): PropertyCondition.GroupCondition =
        if (state != null) {
            // state wins: when it is set, comparison and value are ignored.
            PropertyCondition.PropertyStateCondition(property, state)
        } else {
            // A null comparison falls back to Equal, so a filter with neither set compares for
            // equality.
            PropertyCondition.SubPropertyCondition(property, value, comparison ?: ComparisonOperator.Equal)
        }

    /**
     * fromCondition turns a null condition value into "", and toGroupCondition then passes "" on,
     * not null.
     */
    companion object {
        /**
         * The filter for a plain property condition; null for a group or an unknown condition.
         */
        fun fromCondition(condition: PropertyCondition.GroupCondition): PropertyFilter? = when (condition) {
            is PropertyCondition.SubPropertyCondition ->
                PropertyFilter(condition.prop, condition.op, null, condition.value?.toString() ?: "")

            is PropertyCondition.PropertyStateCondition ->
                PropertyFilter(condition.property, null, condition.op)

            else -> null
        }
    }
}
