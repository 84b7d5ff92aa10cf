package com.garvozo.ignition.common.opc

/**
 * A traversable tree of browse elements. Each node holds its element and an optional list of child nodes,
 * which is null when no children have been populated.
 */
class BrowseElementTree(val children: List<Node>) {
    /**
     * Children is mutable so a node can be filled in after creation; null means not yet populated,
     * which differs from an empty list.
     */
    data class Node(val element: BrowseElement, var children: List<Node>? = null)
}
