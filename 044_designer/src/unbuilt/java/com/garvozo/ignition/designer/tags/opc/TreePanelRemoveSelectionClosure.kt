package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.tags.tree.StagingNode
import java.util.Collections

/**
 * Recursively flattens a node into all of its descendants followed by the node itself,
 * from the bottom, up.
 */
internal object TreePanelRemoveSelectionClosure : (StagingNode) -> List<StagingNode> {

    override fun invoke(n: StagingNode): List<StagingNode> =
        if (n.tagType == TagObjectType.Folder) {
            // Children are flattened before the folder is appended, so descendants always come
            // before their ancestor; a folder with no children yields just itself.
            Collections.list(n.children()).flatMap { invoke(it as StagingNode) } + n
        } else {
            // Anything that is not a folder is treated as a leaf, even if it has children.
            listOf(n)
        }

}
