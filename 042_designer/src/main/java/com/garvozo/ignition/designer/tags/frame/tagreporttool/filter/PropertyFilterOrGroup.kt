/*
 * Holds property filters as an OR of AND groups and writes them into a tag query builder as one OR
 * condition whose members are AND conditions.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.common.alarming.query.conditions.PropertyCondition
import com.garvozo.ignition.common.tags.query.TagQuery

data class PropertyFilterOrGroup(
    val andGroups: List<PropertyFilterAndGroup> = emptyList()
) {
    /**
     * all() is true on an empty list, so a filter with no groups counts as empty.
     */
    fun isEmpty(): Boolean = andGroups.all { it.isEmpty() }
    
    fun updateQuery(builder: TagQuery.Builder) {
        val groupConditions = andGroups.map { andGroup ->
            PropertyCondition.GroupPropertyCondition.and(
                *andGroup.properties.map { it.toGroupCondition() }.toTypedArray()
            )
        }.toTypedArray()
        
        // Only the number of groups is checked, so AND groups with no properties are still added.
        if (groupConditions.isNotEmpty()) {
            builder.propertyGroup(
                PropertyCondition.GroupPropertyCondition.or(*groupConditions)
            )
        }
    }
    
    companion object {
        val UNSUPPORTED = PropertyFilterOrGroup(emptyList())
    }
}
