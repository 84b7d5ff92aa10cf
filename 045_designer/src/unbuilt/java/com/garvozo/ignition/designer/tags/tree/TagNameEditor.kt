/*
 * Edits tag names in place in the tag tree. determineOffset shifts the editor past the node's type
 * icon. createTreeCellEditor builds a single-click text-field editor that selects the current name
 * when shown and refuses to edit unless the selected node is an InfoNode.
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

/**
 * Custom TreeCellEditor for tag names.
 * Offsets the editing component by the width of the tag's icon.
 */
class TagNameEditor(tree: JTree?) : F2OnlyTreeCellEditor(tree) {

    override fun determineOffset(
        tree: JTree,
        node: Any,
        isSelected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
    ) {
        // Nodes that are not an InfoNode, or that carry no info, get no icon, so the editor starts
        // near the cell's left edge.
        editingIcon =
            if (node is InfoNode && node.info != null) {
                TagIcons.getIconForType(
                    node.info.objectType,
                    node.info.subTypeId,
                    selected = isSelected,
                    expanded = expanded,
                )
            } else {
                null
            }

        // The offset is the icon width plus five pixels of padding: a 16-pixel icon gives 21, and
        // no icon gives 5.
        offset = (editingIcon?.iconWidth ?: 0) + 5
    }

    override fun createTreeCellEditor(): TreeCellEditor {
        val aBorder = UIManager.getBorder("Tree.editorBorder")
        // clickCountToStart is set to 1 below, so a single click is enough to pass the base
        // editability check.
        return object : DefaultCellEditor(DefaultTextField(aBorder)) {
            override fun getTreeCellEditorComponent(
                tree: JTree,
                value: Any,
                isSelected: Boolean,
                expanded: Boolean,
                leaf: Boolean,
                row: Int,
            ): Component {
                super.getTreeCellEditorComponent(tree, value, isSelected, expanded, leaf, row)

                // Focus the field and select its text once the editor is shown
                EventQueue.invokeLater {
                    editorComponent.requestFocusInWindow()
                    (editorComponent as JTextField).selectAll()
                }

                return editorComponent
            }

            // Editing is allowed only when the base check passes and the tree's current selection
            // ends in an InfoNode. With no selection this returns false.
            override fun isCellEditable(event: EventObject?): Boolean {
                val shouldEdit = super.isCellEditable(event)
                if (shouldEdit) {
                    val selectionPath = tree.selectionPath
                    return selectionPath != null && selectionPath.lastPathComponent is InfoNode
                }

                return false
            }
        }.apply { this.clickCountToStart = 1 }
    }
}
