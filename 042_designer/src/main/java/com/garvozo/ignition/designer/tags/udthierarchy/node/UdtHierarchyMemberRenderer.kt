/*
 * Renders each row of the UDT hierarchy tree by reusing this one panel for every cell. The type
 * icon comes from the node kind. Each attribute that has an icon group adds a small icon with a
 * localized tooltip. Nodes carrying the OverrideUnderline attribute get a dashed underline under
 * their text. Inherited rows that are not selected are drawn in a greyed foreground.
 */
package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.client.IgnitionLookAndFeel
import com.garvozo.ignition.client.tags.tree.TagRenderer
import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.client.tags.tree.node.LoadingNode
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes
import com.garvozo.ignition.common.tags.browsing.NodeAttribute
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.TagIcons

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JTree
import javax.swing.border.AbstractBorder

@Suppress("ktlint:standard:property-naming")
class UdtHierarchyMemberRenderer(
    private val context: DesignerContext,
) : PanelBasedTreeCellRenderer() {
    override fun getTreeCellRendererComponent(
        tree: JTree?,
        node: Any,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean,
    ): Component {
        // The base renderer runs first, so the icon, extra icons, border and colour set below are
        // applied on top of its setup for this row.
        super.getTreeCellRendererComponent(tree, node, selected, expanded, leaf, row, hasFocus)

        // A LoadingNode gets the loading icon, and an InfoNode gets an icon only when its tagType
        // is non-null. Every other node has its icon cleared to null.
        val icon = when (node) {
            is LoadingNode -> TagRenderer.loadingIcon
            is InfoNode ->
                node.tagType?.let { tagType ->
                    TagIcons.getIconForType(tagType, node.getInfo(), selected, expanded)
                }
            else -> null
        }

        setIcon(icon)

        if (node is InfoNode) {
            val mgr = context.tagManager.attributeManager
            node.info?.attributes?.forEach { attr ->
                mgr.getIconGroup(attr).ifPresent { g ->
                    val id = if (CommonTagAttributes.Inherited == attr) "inherited" else attr.id
                    addIcon(
                        if (selected) g.iconSelected else g.defaultIcon,
                        "TagTree.Attribute.$id".i18n,
                    )
                }
            }

            if (node.info?.attributes?.contains(OverrideUnderline) == true) {
                // The dash starts past the icon: a 16 px icon gives a left padding of 20, and with
                // no icon the padding is 4.
                label.border = DashedUnderlineBorder((icon?.iconWidth ?: 0) + 4, 1f)
            } else {
                // These insets are the same as DashedUnderlineBorder's (1, 0, 1, 0), so underlined
                // and plain rows keep the same height.
                label.border = BorderFactory.createEmptyBorder(1, 0, 1, 0)
            }
        }

        // The check uses this class's own Inherited attribute, and any node that is not an
        // InfoNode counts as not inherited.
        if (!selected && node.isInherited()) {
            label.foreground = IgnitionLookAndFeel.Colors.DisabledButtonForeground
        }

        return this
    }

    private fun Any.isInherited() = ((this as? InfoNode)?.let { Inherited in it.info.attributes } ?: false)

    companion object {
        val Inherited: NodeAttribute = NodeAttribute("Inherited")
        val OverrideUnderline = NodeAttribute("OverrideUnderline")
    }

    private class DashedUnderlineBorder(
        private val leftPadding: Int,
        private val thickness: Float,
    ) : AbstractBorder() {
        override fun paintBorder(
            c: Component?,
            g: Graphics?,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
        ) {
            // The graphics are copied so that the stroke change doesn't leak into later painting.
            // With a null or non-2D graphics, nothing is drawn.
            with(g?.create() as? Graphics2D ?: return) {
                // A single-entry dash array of 5 gives alternating 5 px dashes and 5 px gaps.
                stroke = BasicStroke(
                    thickness,
                    BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL,
                    0f,
                    floatArrayOf(5f),
                    0f,
                )

                // The dash starts at the icon width plus 4 px, so only the text is underlined and
                // not the icon. The line is drawn on the last row inside the border, along the bottom edge.
                drawLine(x + leftPadding, y + height - 1, x + width - 1, y + height - 1)
            }
        }

        override fun getBorderInsets(c: Component?): Insets = Insets(1, 0, 1, 0)

        /**
         * The caller's Insets object is filled in and returned. When it is null, a new Insets is
         * built instead.
         */
        override fun getBorderInsets(
            c: Component?,
            insets: Insets?,
        ): Insets =
            insets?.run {
                left = 0
                right = 0
                top = 1
                bottom = 1
                this
            } ?: getBorderInsets(c)

        override fun getBaselineResizeBehavior(c: Component?): Component.BaselineResizeBehavior = Component.BaselineResizeBehavior.CENTER_OFFSET
    }
}
