/*
 * Bundles a list of browse tree nodes with a single drop node.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode

data class Import(
    val nodes: List<BrowseTreeNode>,
    val dropNode: BrowseTreeNode
)
