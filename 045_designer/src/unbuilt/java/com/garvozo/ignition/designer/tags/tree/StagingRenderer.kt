/*
 * Draws each cell of a staging tag tree. The base panel renderer prepares the cell. This class
 * then chooses an icon by node kind, greys out disabled staging nodes and adds error and warning
 * icons that carry their messages. The same panel is returned for every row.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.LoadingNode
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.staging.ImmutableFolderNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagedNode
import com.garvozo.ignition.designer.tags.tree.node.staging.StagingNode

import java.awt.Component

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JTree

class StagingRenderer : PanelBasedTreeCellRenderer() {

    override fun getTreeCellRendererComponent(
        tree: JTree?,
        node: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ): Component {
        // This runs first, so the icon, foreground and extra icons set below are applied on top of
        // what the base renderer prepares for this cell.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)

        // The first matching branch wins, so the root staging node is drawn with no icon. A staged
        // node passes its sub-type id, while other kinds pass their whole info. Any InfoNode not
        // caught earlier always gets a disabled icon.
        val icon: Icon? = when (node) {
            is RootStagingNode -> null
            is ErrorNode -> TagIcon.error
            is LoadingNode -> TagIcon.loading
            is StagedNode -> TagIcons.getIconForType(
                node.tagType,
                node.info.subTypeId,
                selected = selected,
                expanded = expanded,
                disabled = node.showAsDisabled,
            )
            is ImmutableFolderNode -> TagIcons.getIconForType(
                node.tagType,
                node.info,
                selected = selected,
                expanded = expanded,
                disabled = node.showAsDisabled,
            )
            is InfoNode -> TagIcons.getIconForType(
                node.tagType,
                node.info,
                selected = selected,
                expanded = expanded,
                disabled = true,
            )
            else -> null
        }

        setIcon(icon)

        // Selected rows keep the base foreground. For a node that is not a StagingNode, the cast
        // gives null, and null does not equal true.
        if (!selected && ((node as? StagingNode)?.showAsDisabled == true)) {
            label.foreground = IgnitionLookAndFeel.Colors.DisabledForeground
        }

        if (node is StagingNode) {
            // Each non-null message adds one extra icon together with its text. A node with both
            // gets the error icon first and the warning icon second.
            node.error?.let {
                addIcon(VectorIcons.get("error").setColor(IgnitionLookAndFeel.Colors.IconNegative), it)
            }
            node.warning?.let {
                // The warning icon uses its selected variant when the row is selected.
                addIcon(TagIcon.get(TagIcons.selectedIf("warning", selected)), it)
            }
        }

        // Add a bit of room between nodes.
        setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0))

        // The renderer returns itself, so one panel is reconfigured and reused for every cell.
        return this
    }
}
