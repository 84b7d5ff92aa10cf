/*
 * Renders each tag tree row with a primary icon chosen by node kind. For InfoNode rows outside
 * simple mode it also adds extra icons and a tooltip. The base renderer call runs first, then
 * setIcon, then addIcon for a config warning and for each attribute with an icon group, and
 * finally the tooltip. In simple mode only the primary icon is set, and paintBackground returns
 * false. The same renderer instance is returned for every row.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.ErrorNode
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.LoadingNode
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode
import com.garvozo.ignition.client.tags.tree.node.TypesFolderNode
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer
import com.garvozo.ignition.common.tags.attribute.ExtendedInheritanceAttribute
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcon
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.tags.tree.node.RootFrameNode
import com.garvozo.ignition.designer.tags.tree.node.TypeFolderNode
import java.awt.Color
import java.awt.Component
import javax.swing.Icon
import javax.swing.JTree
import javax.swing.UIManager

open class TagRenderer(val context: DesignerContext, val simple: Boolean = false) : PanelBasedTreeCellRenderer() {
    var highlightedRow: Int = -1

    init {
        font = UIManager.getFont("Tree.font")
    }

    /**
     * Returns false in simple mode and true otherwise; subclasses may override it.
     */
    protected open fun paintBackground(): Boolean {
        return !simple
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
        // Runs before any icon is set here, so the choices below come after the base renderer's
        // setup for this row.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)

        // Stays null for RootFrameNode and for any unmatched node kind, so those rows get
        // setIcon(null).
        var icon: Icon? = null
        when (node) {
            is RootFrameNode -> Unit // Don't include an icon
            is ErrorNode -> icon = TagIcon.error
            is LoadingNode -> icon = TagIcon.loading
            is TypeFolderNode, is TypesFolderNode -> {
                // Both flags choose the folder icon. For example, selected and collapsed gives the
                // closed selected icon.
                icon = if (selected && expanded) {
                    TagProviderNode.udtFolderIconSelected
                } else if (!selected && expanded) {
                    TagProviderNode.udtFolderIcon
                } else if (selected && !expanded) {
                    TagProviderNode.udtFolderClosedIconSelected
                } else {
                    TagProviderNode.udtFolderClosedIcon
                }
            }
            is InfoNode -> icon = if (node.isSystemClientTag()) {
                // System client tags get the client icon instead of a type-based icon. It uses the
                // selected variant when the row is selected.
                TagIcon[TagIcons.selectedIf("client", selected)]
            } else {
                val tagType = node.tagType
                val info = node.info
                TagIcons.getIconForType(
                    tagType,
                    info,
                    selected,
                    expanded,
                )
            }
        }

        setIcon(icon)

        // Warning icons, attribute icons and tooltips are added only for InfoNode rows outside
        // simple mode.
        if (!simple && node is InfoNode) {
            node.getConfigError()?.let { configError ->
                addIcon(TagIcon[TagIcons.selectedIf("warning", selected)], configError)
            }

            // Attributes without an icon group are skipped. Each attribute with a group adds one
            // icon, selected or default to match the row, along with its hover text.
            val mgr = context.tagManager.attributeManager
            node.info?.attributes?.forEach { attribute ->
                mgr.getIconGroup(attribute).ifPresent { group ->
                    val resolvedIcon = if (selected) group.iconSelected else group.defaultIcon
                    // For inheritance attributes, the parents path follows the localized prefix
                    // with every slash shown as a right-pointing triangle. For example, A/B
                    // becomes A ▶ B.
                    val s = if (attribute is ExtendedInheritanceAttribute) {
                        "TagTree.Attribute.parents".i18n + " " + attribute.parents.replace("/", " \u25B6 ")
                    } else {
                        "TagTree.Attribute.${attribute.id}".i18n
                    }

                    addIcon(resolvedIcon, s)
                }
            }

            run {
                val tooltip = StringBuilder()
                // The when expression yields the tooltip's first line. Other tag types yield null,
                // which appends nothing.
                when (node.tagType) {
                    TagObjectType.AtomicTag -> {
                        val tagType = node.info?.subTypeId?.let {
                            "TagTree.AtomicTag.$it".i18n
                        }

                        // A missing path prints as unknown path. The localized subtype text and a
                        // colon are prefixed only when a subtype id exists.
                        val path = node.info?.fullPath?.toStringFull() ?: "unknown path"
                        val description = StringBuilder()
                        if (tagType != null) {
                            description.append("$tagType: ")
                        }

                        description.append(path)
                        description.toString()
                    }
                    TagObjectType.UdtInstance -> {
                        val path = node.info?.fullPath?.toStringFull() ?: "unknown path"
                        "${node.info?.subTypeId}: $path"
                    }
                    TagObjectType.UdtType -> {
                        "TagTree.UdtDefinition.Tooltip".i18n
                    }
                    else -> null
                }?.let { tooltip.append(it) }

                // The description follows the type line. When both exist, the text is made HTML so
                // the br puts them on separate lines. A description alone is used as plain text.
                if (node.info?.description?.tooltip?.isNotEmpty() == true) {
                    if (tooltip.isNotEmpty()) {
                        tooltip.insert(0, "<html>")
                        tooltip.append("<br>")
                    }
                    tooltip.append(node.info?.description?.tooltip)
                }
                // An empty result sets null, which removes the label's tooltip for this row.
                label.toolTipText = tooltip.toString().ifEmpty { null }
            }
        }

        return this
    }

    /**
     * These colors are exposed as static fields for Java callers through JvmStatic.
     */
    companion object {
        @JvmStatic
        val HightlightColor = Color(0xCCE9FF)

        @JvmStatic
        val SelectionColor = Color(0x3A97E0)
    }
}
