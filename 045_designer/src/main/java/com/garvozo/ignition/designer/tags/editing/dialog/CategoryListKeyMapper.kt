package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.Property

/**
 * The category list entry of a property, or null for a property shown in no category.
 */
internal class CategoryListKeyMapper(
    private val adapter: PropertyCategoryAdapter.Companion,
) : (Property<*>) -> CategoryListKey? {
    /**
     * Null leaves the property out of the category list.
     */
    override fun invoke(property: Property<*>): CategoryListKey? = adapter.toCategoryListKey(property)
}
