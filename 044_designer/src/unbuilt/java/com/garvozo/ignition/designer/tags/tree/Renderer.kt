/*
 * Extension properties on InfoNode decide whether a node is a system client atomic tag and pull
 * the configuration-error diagnostic from complex tags, and a string helper marks label text as
 * italic HTML.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.frame.actions.isSystem
import java.util.Locale

internal val InfoNode.isSystemClientTag: Boolean
    get() =
        if (tagType == TagObjectType.AtomicTag && info?.subTypeId == null) {
            // True only for an atomic tag with no subtype whose system path starts with "client",
            // in any case; missing info or path gives false.
            info?.fullPath?.run {
                isSystem(this) && pathLength > 0 && getPathComponent(0).lowercase(Locale.getDefault()) == "client"
            } ?: false
        } else {
            false
        }

internal val InfoNode.configError: String?
    get() =
        if (tagType?.isComplexTag == true) {
            // Any quality other than a configuration error gives null.
            info?.currentValue?.quality
                ?.takeIf { it.code == QualityCode.Error_Configuration.code }
                ?.diagnosticMessage
        } else {
            null
        }

internal fun String.italicizeIf(
    makeItalic: Boolean,
): String =
    if (makeItalic) "<HTML><I>$this</I>" else this
