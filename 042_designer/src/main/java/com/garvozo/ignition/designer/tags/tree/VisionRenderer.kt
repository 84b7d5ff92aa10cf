/*
 * Tag tree renderer that keeps TagRenderer's whole setup and changes only the icon. An InfoNode
 * whose tagType is AtomicTag gets the icon stored under TagIcons.selectedIf("client", selected),
 * and every other node keeps the parent's icon.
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
        // The parent sets the icon here, so the override below must come after this call or it
        // would be replaced.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)
        if (node is InfoNode && TagObjectType.AtomicTag == node.tagType) {
            icon = TagIcon[TagIcons.selectedIf("client", selected)]
        }
        return this
    }
}
