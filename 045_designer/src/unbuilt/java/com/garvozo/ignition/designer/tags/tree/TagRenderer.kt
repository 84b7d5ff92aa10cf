/*
 * Draws one row of the designer's tag tree. The superclass call fills in the base row, and then
 * the icon is picked by node kind. For InfoNode rows, one extra icon with a localized name is
 * added for each attribute that the tag manager maps to an icon group, and a tooltip is set from
 * the tag type. The renderer returns itself, so the same component is reused for every row.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.attribute.TagAttributeManager
import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.LoadingNode
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.attribute.ExtendedInheritanceAttribute
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import java.awt.Component
import javax.swing.JTree
import javax.swing.UIManager

class TagRenderer(
    val context: DesignerContext,
) : PanelBasedTreeCellRenderer() {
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
        hasFocus: Boolean,
    ): Component {
        super.getTreeCellRendererComponent(
            tree,
            node,
            selected,
            expanded,
            leaf,
            row,
            hasFocus,
        )

        // Root frame nodes and unrecognized node types get no icon. System client tags use the
        // client icon, in its selected form when the row is selected.
        val icon = when (node) {
            is RootFrameNode -> null
            is ErrorNode -> TagIcon.Error
            is LoadingNode -> TagIcon.Loading
            is InfoNode -> {
                if (node.isSystemClientTag) {
                    TagIcon.get(TagIcons.selectedIf("client", selected))
                } else {
                    TagIcons.getIconForType(
                        node.tagType,
                        node.info,
                        selected,
                        expanded,
                    )
                }
            }
            else -> null
        }
        setIcon(icon)

        if (node is InfoNode) {
            val mgr = context.tagManager.attributeManager
            // Attributes with no icon group in the attribute manager add nothing. Otherwise the
            // selected or default icon is chosen to match the row's state.
            node.info?.attributes?.forEach { attribute: NodeAttribute ->
                mgr.getIconGroup(attribute).ifPresent { g: TagAttributeManager.IconGroup ->
                    val iconSet = if (selected) g.iconSelected else g.defaultIcon
                    val attributeName = if (attribute is ExtendedInheritanceAttribute) {
                        // Inheritance parents are shown as a path with each slash replaced by an
                        // arrow, so "A/B" becomes "A ▶ B" after the localized prefix.
                        BundleUtil.i18n("TagTree.Attribute.parents") + " " + attribute.parents.replace("/", " \u25b6 ")
                    } else {
                        BundleUtil.i18n("TagTree.Attribute." + attribute.id)
                    }
                    addIcon(iconSet, attributeName)
                }
            }

            label.toolTipText = when (node.tagType) {
                // Atomic tags missing info fall back to the "unk" subtype key and the text
                // "unknown path". Tag types other than these three get no tooltip.
                TagObjectType.AtomicTag ->
                    "${BundleUtil.i18n("TagTree.AtomicTag." + (node.info?.subTypeId ?: "unk"))}: ${node.info?.fullPath?.toStringFull() ?: "unknown path"}"
                TagObjectType.UdtInstance -> "${node.info?.subTypeId}: " + (node.info?.fullPath?.toStringFull() ?: "unknown path")
                TagObjectType.UdtType -> BundleUtil.i18n("TagTree.UdtDefinition.Tooltip")
                else -> null
            }
        }

        return this
    }
}
