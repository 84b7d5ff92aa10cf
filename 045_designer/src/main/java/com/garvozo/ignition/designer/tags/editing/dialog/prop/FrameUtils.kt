/*
 * Builds the breadcrumb title for tag property edit frames.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.tags.editing.TagEditController

fun getTagPathFrameTitle(controller: TagEditController): String {
    // E.g. "_types_/Motors" becomes "Motors/" and the result "Motors > P1"; a blank parent leaves
    // just "P1".
    val tagPath =
        controller
            .parentPath
            ?.toStringPartial()
            ?.removePrefix("_types_")
            ?.removePrefix("/")
            ?.takeIf { it.isNotBlank() }
            ?.plus("/")
            .orEmpty()

    return (tagPath + controller.target.get(WellKnownTagProps.Name)).replace("/", " > ")
}
