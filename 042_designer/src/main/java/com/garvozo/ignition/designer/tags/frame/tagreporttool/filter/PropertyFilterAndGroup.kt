package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

/**
 * Property filters that must all hold for a tag to match.
 */
data class PropertyFilterAndGroup(
    val properties: List<PropertyFilter> = emptyList(),
) {
    /**
     * An empty list places no condition on tags.
     */
    fun isEmpty(): Boolean = properties.isEmpty()
}
