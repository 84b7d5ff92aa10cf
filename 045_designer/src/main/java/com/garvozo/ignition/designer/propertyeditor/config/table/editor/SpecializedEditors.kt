/*
 * Maps a property's value class to the class used to pick its editor. Only the tag type-color
 * property with a boxed Integer class becomes HexColorValue; everything else, including null,
 * passes through unchanged.
 */
package com.garvozo.ignition.designer.propertyeditor.config.table.editor

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps

object SpecializedEditors {

    fun translateEditorClass(prop: Property<*>?, clazz: Class<*>?): Class<*>? {
        return when {
            WellKnownTagProps.TypeColor == prop && clazz == Int::class.javaObjectType -> {
                HexColorValue::class.java
            }
            else -> clazz
        }
    }

}
