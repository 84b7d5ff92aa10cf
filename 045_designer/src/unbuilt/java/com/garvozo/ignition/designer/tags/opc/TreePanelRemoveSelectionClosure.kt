/*
 * Flattens a staging node into the non-folder nodes under it, recursing depth-first through
 * folders in child order.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.StagingNode

internal object TreePanelRemoveSelectionClosure : (StagingNode) -> List<StagingNode> {
    override fun invoke(n: StagingNode): List<StagingNode> {
        return when(n.tagType) {
            // Folders themselves never appear in the result, and an empty folder adds nothing.
            TagObjectType.Folder -> n.children().toList().flatMap { invoke(it as StagingNode) }
            else -> listOf(n)
        }
    }
}
