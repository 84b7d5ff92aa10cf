/*
 * Draws tag tree cells using TagRenderer's default appearance, replacing the icon only for atomic
 * tags. Every other node keeps whatever icon the parent renderer chose.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons

import java.awt.Component

import javax.swing.JTree

class VisionRenderer(context: DesignerContext) : TagRenderer(context) {
    override fun getTreeCellRendererComponent(
        tree: JTree?,
        node: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {
        // The parent fills in the text and icon first; this call may then override only the icon.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)
        when {
            // Only InfoNodes whose tag type is AtomicTag get the "client" icon. The icon key
            // changes with the selection state through TagIcons.selectedIf.
            node is InfoNode && TagObjectType.AtomicTag == node.tagType -> {
                icon = TagIcon.get(
                    TagIcons.selectedIf(
                        "client",
                        selected
                    )
                )
            }
        }

        return this
    }
}
