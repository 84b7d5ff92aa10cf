/*
 * Extension helpers for rendering tag tree nodes. They tell whether a node is a client system tag,
 * read a configuration-error message from a complex tag, and wrap text in HTML italics.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.frame.actions.isSystem

import java.util.Locale

/**
 * True only for an atomic tag with no sub-type whose full path is a system path with at least one
 * component, the first of which lowercases to "client".
 */
internal fun InfoNode.isSystemClientTag() =
    if (tagType == TagObjectType.AtomicTag && info.subTypeId == null) {
        val path = info?.fullPath
        path != null && path.isSystem && (path.pathLength > 0) &&
            path.getPathComponent(0).lowercase(Locale.getDefault()) == "client"
    } else {
        false
    }

internal val InfoNode.configError: String?
    get() {
        if (tagType?.isComplexTag == true) {
            val cv = info?.currentValue ?: return null
            val quality = cv.quality ?: return null
            // The quality is kept only when its code equals the configuration-error code, so other
            // bad qualities give null.
            val code = quality.takeIf { it.code == QualityCode.Error_Configuration.code }
            return code?.diagnosticMessage
        }
        return null
    }

internal fun String.italicizeIf(makeItalic: Boolean): String =
    if (makeItalic) "<HTML><I>$this</I>" else this
