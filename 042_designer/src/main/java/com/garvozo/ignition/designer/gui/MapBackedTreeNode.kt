/*
 * Keeps a Swing tree node's children in a map sorted by key with an alpha-numeric comparator, so
 * index-based TreeNode queries follow that sorted order. Each mutator sets or clears the child's
 * parent link along with the map change.
 */
package com.garvozo.ignition.designer.gui

import com.garvozo.ignition.common.util.Comparators
import java.util.Collections
import java.util.Enumeration
import javax.swing.tree.TreeNode

/**
 * A [TreeNode] whose children are kept in a map sorted by their [key].
 */
abstract class MapBackedTreeNode : TreeNode {
    private val _children: MutableMap<String, MapBackedTreeNode> = sortedMapOf(Comparators.alphaNumeric())
    val childMap: Map<String, MapBackedTreeNode> get() = Collections.unmodifiableMap(_children)
    /**
     * Builds a new list snapshot on every read, so getChildAt and getIndex copy all values on each
     * call; indices follow the key order.
     */
    val childList: List<MapBackedTreeNode> get() = Collections.unmodifiableList(_children.values.toList())
    abstract val key: String

    override fun getAllowsChildren() = true
    override fun getChildCount() = _children.size
    override fun isLeaf() = _children.isEmpty()
    override fun getChildAt(childIndex: Int): MapBackedTreeNode = childList[childIndex]
    override fun getIndex(node: TreeNode?) = childList.indexOf(node)

    private var _parent: MapBackedTreeNode? = null
    override fun getParent() = _parent
    override fun children(): Enumeration<out MapBackedTreeNode> = Collections.enumeration(_children.values)

    private fun adopt(child: MapBackedTreeNode) {
        child._parent = this
    }

    fun put(child: MapBackedTreeNode) {
        // A child whose key is already present replaces the existing entry.
        _children[child.key] = child
        adopt(child)
    }

    fun getOrPut(key: String, node: (String) -> MapBackedTreeNode): MapBackedTreeNode {
        // The factory runs and its node is adopted only when the key is absent; an existing node
        // is returned unchanged.
        return _children.getOrPut(key) { node(key).apply { adopt(this) } }
    }

    fun putAll(otherChildren: Map<String, MapBackedTreeNode>) {
        _children.putAll(otherChildren)
        otherChildren.values.forEach { adopt(it) }
    }

    fun clear() {
        _children.values.forEach { it._parent = null }
        _children.clear()
    }

    fun remove(child: MapBackedTreeNode) {
        _children.remove(child.key)?.let {
            it._parent = null
        }
    }
}
