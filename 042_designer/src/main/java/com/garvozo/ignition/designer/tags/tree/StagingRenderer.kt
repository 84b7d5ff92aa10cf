/*
 * Draws each row of a staging tag tree. The base panel renderer prepares the row first, then an
 * icon is picked by node kind. Unselected disabled staging nodes get a greyed label, error and
 * warning icons are appended with the node's messages, and a one-pixel bottom border spaces the
 * rows. The method returns the renderer itself, so one panel paints every row.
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
        hasFocus: Boolean
    ): Component {
        // Runs first so that the icon, color and border set below override whatever the base
        // renderer applies for this row.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)
        // The first matching branch wins; the staging root and any node kind not listed here get
        // no icon.
        icon = when (node) {
            is RootStagingNode -> null
            is ErrorNode -> TagIcon.error
            is LoadingNode -> TagIcon.loading
            is StagedNode -> {
                // Staged nodes pass only the subtype id from their info, while the folder and info
                // branches below pass the whole info object.
                TagIcons.getIconForType(
                    tagType = node.tagType,
                    subtype = node.info.subTypeId,
                    selected = selected,
                    expanded = expanded,
                    disabled = node.showAsDisabled
                )
            }
            is ImmutableFolderNode -> TagIcons.getIconForType(
                tagType = node.tagType,
                info = node.info,
                selected = selected,
                expanded = expanded,
                disabled = node.showAsDisabled
            )
            is InfoNode -> {
                // Info nodes always get the disabled icon, whatever their own state.
                TagIcons.getIconForType(
                    tagType = node.tagType,
                    info = node.info,
                    selected = selected,
                    expanded = expanded,
                    disabled = true
                )
            }
            else -> null
        }
        // Selected rows keep the selection colors; the safe cast and the == true check let
        // non-staging nodes and a false or null flag skip the grey.
        if (!selected && (node as? StagingNode)?.showAsDisabled == true) {
            label.foreground = IgnitionLookAndFeel.Colors.DisabledForeground
        }


        if (node is StagingNode) {
            // An error and a warning can both be shown; the error icon is added first, and each
            // icon is handed the message it marks.
            node.error?.let {
                val errorIcon = VectorIcons.get("error")
                    .setColor(IgnitionLookAndFeel.Colors.IconNegative)
                addIcon(errorIcon, it)
            }

            node.warning?.let {
                // The warning icon name varies with selection through selectedIf, while the error
                // icon above keeps one negative color.
                val warningIcon = TagIcon[TagIcons.selectedIf("warning", selected)]
                addIcon(warningIcon, it)
            }
        }

        // add a border to space the rows out
        border = BorderFactory.createEmptyBorder(0, 0, 1, 0)
        return this
    }
}
