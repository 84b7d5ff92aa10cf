package com.garvozo.ignition.designer.tags.editing.dialog

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.editing.TagEditController

internal fun TagEditController.isPropertyEditable(
    prop: Property<*>
): Boolean {
    val controller = this
    // Branch order matters only for readability; every inherited-tag rule returns false, anything
    // else is editable.
    return when {
        // can't set names on inherited tags, nor edit inherited folders
        controller.isInherited
            && (WellKnownTagProps.Name == prop
            || TagObjectType.Folder == controller.target[WellKnownTagProps.TagType]) -> false
        // can't set TypeId on inherited tags
        WellKnownTagProps.TypeId == prop
            && controller.isInherited -> false

        else -> true
    }
}
