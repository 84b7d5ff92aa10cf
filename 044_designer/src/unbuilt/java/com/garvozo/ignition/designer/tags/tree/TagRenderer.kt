/*
 * A Swing tree cell renderer draws tag tree rows. For each row it runs the base rendering, then
 * picks an icon by node kind. For InfoNode rows it also adds warning and attribute icons and sets
 * a tooltip by tag type. The same renderer object is returned for every cell.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.LoadingNode
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.UIManager

open class TagRenderer(val context: DesignerContext) : PanelBasedTreeCellRenderer() {

    init {
        font = UIManager.getFont("Tree.font")
    }

    override fun getTreeCellRendererComponent(
        tree: JTree?,
        node: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {
        // Base rendering runs first, and everything below then adjusts this same object.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)

        val icon: Icon? = when (node) {
            is RootFrameNode -> {
                null
            }
            is ErrorNode -> TagIcon.error
            is LoadingNode -> TagIcon.loading
            is InfoNode -> {
                // System client tags use the "client" icon, in its selected form when the row is
                // selected.
                if (node.isSystemClientTag) {
                    TagIcon.get(TagIcons.selectedIf("client", selected))
                } else {
                    val tagType = node.tagType
                    val info = node.info
                    TagIcons.getIconForType(tagType, info, selected, expanded)
                }
            }
            else -> {
                null
            }
        }

        // Root, unknown and unmatched node kinds give null, which leaves the row without a main
        // icon.
        setIcon(icon)

        if (node is InfoNode) {
            val error = node.configError
            if (error != null) {
                // The configuration diagnostic message goes with the warning icon.
                addIcon(TagIcon.get(TagIcons.selectedIf("warning", selected)), error)
            }

            val mgr = context.tagManager.attributeManager
            // Only attributes that have an icon group add an icon; null info or attributes add
            // nothing.
            node.info?.attributes?.forEach { attrName ->
                mgr.getIconGroup(attrName).ifPresent(
                    TagRendererGetTreeCellRendererComponentInlinedForEachLambda1(
                        attrName,
                        this,
                        mgr,
                        selected
                    )
                )
            }

            val toolTip: String? = when (node.tagType) {
                TagObjectType.AtomicTag -> {
                    // A missing subtype gives the key "TagTree.AtomicTag.unk", so the tooltip
                    // reads "<translated type>: <full path>".
                    val i18n = BundleUtil.i18n("TagTree.AtomicTag." + (node.info?.subTypeId ?: "unk"))
                    val path = node.info?.fullPath?.toStringFull() ?: "unknown path"

                    "$i18n: $path"
                }
                TagObjectType.UdtInstance -> {
                    val path = node.info?.fullPath?.toStringFull() ?: "unknown path"
                    "${node.info?.subTypeId}: $path"
                }
                TagObjectType.UdtType -> BundleUtil.i18n("TagTree.UdtDefinition.Tooltip")
                else -> {
                    null
                }
            }
            // Because every cell reuses this renderer, a null tooltip clears one left by an
            // earlier row.
            label.toolTipText = toolTip
        }
        return this
    }

}
