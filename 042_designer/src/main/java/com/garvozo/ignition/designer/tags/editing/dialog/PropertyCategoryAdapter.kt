/*
 * Maps a tag property to the key of its category list: the well-known Parameters property always
 * gets a fixed "parameters" key, a descriptive property uses its category, and anything else, or a
 * descriptive property with no category, gets null.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps

internal class PropertyCategoryAdapter {

    companion object {

        fun  toCategoryListKey(p: Property<*>) : CategoryListKey? {
            return if (p == WellKnownTagProps.Parameters) CategoryListKey("parameters")
            else when (p) {
                is DescriptiveProperty<*> ->
                    p.category?.let { CategoryListKey(it) }
                else -> null
            }
        }
    }
}
