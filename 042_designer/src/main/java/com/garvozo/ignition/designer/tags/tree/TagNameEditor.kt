/*
 * Edits tag names directly in the tag tree. determineOffset picks the same type-based icon the
 * node would show and moves the text field past it. createTreeCellEditor builds a text-field
 * editor that selects the whole name once it appears. That editor accepts an edit only when the
 * tree's selected node is an InfoNode.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.InfoNode
import com.garvozo.ignition.designer.tags.TagIcons
import com.garvozo.ignition.designer.util.F2OnlyTreeCellEditor
import java.awt.Component
import java.awt.EventQueue
import java.util.EventObject
import javax.swing.DefaultCellEditor
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.UIManager
import javax.swing.tree.TreeCellEditor

open class TagNameEditor(tree: JTree?) : F2OnlyTreeCellEditor(tree) {
    override fun determineOffset(
        tree: JTree,
        node: Any,
        isSelected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
    ) {
        // Cleared first, so a node that is not an InfoNode, or has no info, keeps no icon left
        // from the previously edited node.
        editingIcon = null

        ((node as? InfoNode)?.info)?.let { info ->
            editingIcon = TagIcons.getIconForType(
                tagType = info.objectType,
                subtype = info.subTypeId,
                selected = isSelected,
                expanded = expanded
            )
        }
        // The text starts five pixels after the icon. A 16-pixel icon gives an offset of 21, and
        // no icon gives 5.
        offset = (editingIcon?.iconWidth ?: 0) + 5
    }

    override fun createTreeCellEditor(): TreeCellEditor {
        val aBorder = UIManager.getBorder("Tree.editorBorder")
        val field = DefaultTextField(aBorder)
        return object : DefaultCellEditor(field) {
            override fun getTreeCellEditorComponent(
                tree: JTree,
                value: Any,
                isSelected: Boolean,
                expanded: Boolean,
                leaf: Boolean,
                row: Int,
            ): Component {
                super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row)
                // Deferred to a later event, so focus and select-all happen after the editor is
                // placed in the tree. Typing then replaces the whole name.
                EventQueue.invokeLater {
                    editorComponent.requestFocusInWindow()
                    (editorComponent as JTextField).selectAll()
                }
                return editorComponent
            }

            override fun isCellEditable(event: EventObject?): Boolean {
                val shouldEdit = super.isCellEditable(event)
                if (shouldEdit) {
                    // Only the selected info node may be edited; other nodes such as meta nodes are excluded.
                    val treePath = tree.selectionPath
                    // Checks the tree's current selection rather than the event's location, so
                    // only a selected InfoNode can start an edit.
                    return treePath != null && treePath.lastPathComponent is InfoNode
                }
                return false
            }
        }.apply {
            // DefaultCellEditor defaults to two clicks for a text field; this lowers it to one.
            clickCountToStart = 1
        }
    }
}
