package com.garvozo.ignition.designer.tags.frame.tagreporttool.filter

import com.garvozo.ignition.common.tags.browsing.TypeDefBrowseValue
import com.garvozo.ignition.designer.tags.frame.tagreporttool.TreeComboBoxPanel
import java.util.Collections
import java.util.Enumeration
import javax.swing.tree.TreeNode

/**
 * The UDT definitions of a provider as a tree for the ancestor filter: folders hold definitions
 * and other folders, and only definitions can be checked. The root has no value.
 */
class UdtFilterTreeNode private constructor(
    private val parent: UdtFilterTreeNode?,
    override val value: TypeDefBrowseValue?,
) : TreeComboBoxPanel.CheckBoxTreeNode<TypeDefBrowseValue> {

    /**
     * Set right after construction in createRoot or create, because each child needs this node as
     * its parent.
     */
    private var children: List<UdtFilterTreeNode> = emptyList()

    override fun isSelectable(): Boolean = value != null && !value.isFolder

    override fun getChildAt(childIndex: Int): TreeNode = children[childIndex]

    override fun getChildCount(): Int = children.size

    override fun getParent(): TreeNode? = parent

    override fun getIndex(node: TreeNode?): Int = children.indexOf(node)

    /**
     * The root and folders may hold children, but isLeaf goes by actual children, so an empty
     * folder shows as a leaf.
     */
    override fun getAllowsChildren(): Boolean = value == null || value.isFolder

    override fun isLeaf(): Boolean = children.isEmpty()

    /**
     * Enumerates a copy of the list, so the caller gets a snapshot.
     */
    override fun children(): Enumeration<out TreeNode> = Collections.enumeration(children.toList())

    /**
     * The last element of the definition's path, e.g. "Motor" for "[default]_types_/Pumps/Motor".
     */
    override fun toString(): String = value?.path?.itemName ?: "root"

    companion object {
        /**
         * A root over the given top level folders and definitions.
         */
        fun createRoot(types: List<TypeDefBrowseValue>): UdtFilterTreeNode =
            UdtFilterTreeNode(null, null).apply { children = types.map { create(this, it) } }

        private fun create(parent: UdtFilterTreeNode, value: TypeDefBrowseValue): UdtFilterTreeNode =
            UdtFilterTreeNode(parent, value).apply {
                // Builds the whole subtree at once, recursively; a value with no children list
                // becomes a leaf.
                children = value.children.orElse(emptyList()).map { create(this, it) }
            }
    }
}
