/*
 * Maps a property to the category list it is shown under.
 */
package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps

class PropertyCategoryAdapter {

    companion object {
        /**
         * The Parameters property is checked first, so it always goes to "parameters". A
         * descriptive property with a null category gives null.
         */
        fun toCategoryListKey(p: Property<*>): CategoryListKey? = when (p) {
            WellKnownTagProps.Parameters -> CategoryListKey("parameters")
            is DescriptiveProperty -> p.category?.let(::CategoryListKey)
            else -> null
        }
    }

}
