/*
 * Helper functions for showing info nodes in the tag tree. One recognizes client system tags, one
 * pulls a configuration error message from complex tags, and one wraps text in HTML italics.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.frame.actions.isSystem
import java.util.Locale

internal fun InfoNode.isSystemClientTag(): Boolean {
    // True only for an atomic tag with no subtype whose full path is a system path whose first
    // element is "client", in any letter case.
    return this.tagType == TagObjectType.AtomicTag &&
        this.info.subTypeId == null && // it must not have subtypes
        this.info?.fullPath?.let { path ->
            path.isSystem &&
                path.pathLength > 0 &&
                path.getPathComponent(0).lowercase(Locale.ROOT) == "client"
        } == true
}

internal fun InfoNode.getConfigError(): String? {
    // Non-complex tags always yield null, and so do complex tags whose quality code is not
    // Error_Configuration.
    return if (tagType?.isComplexTag == true) {
        with(info?.currentValue?.quality) {
            this?.takeIf { it.code == QualityCode.Error_Configuration.code }?.diagnosticMessage
        }
    } else {
        null
    }
}

internal fun String.italicizeIf(makeItalic: Boolean): String {
    // Only an opening HTML tag is added, which is enough because Swing treats text that starts
    // with <html> as HTML.
    return if (makeItalic) "<HTML><I>$this</I>" else this
}

/**
 * Gives Java callers a plain static function under this name.
 */
@JvmName("italicizedIf")
internal fun italicizeIf(text: String, makeItalic: Boolean): String = text.italicizeIf(makeItalic)
