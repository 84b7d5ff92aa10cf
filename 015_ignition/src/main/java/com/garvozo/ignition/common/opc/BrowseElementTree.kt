package com.garvozo.ignition.common.opc

/**
 * Hierarchical tree of browse elements that can be serialized to and from JSON.
 *
 * @property children the actual tree data. Each [Node] has a [BrowseElement] and a list of children nodes.
 *
 */
class BrowseElementTree(val children: List<Node>) {
    /**
     * children is null for a node whose children have not been filled in, as distinct from an
     * empty list.
     */
    data class Node(val element: BrowseElement, var children: List<Node>? = null)
}
