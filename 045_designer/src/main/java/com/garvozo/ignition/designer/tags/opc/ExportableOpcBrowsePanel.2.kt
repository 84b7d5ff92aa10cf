package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode

import javax.swing.JTree
import javax.swing.tree.TreePath

/**
 * Only selected nodes that can become tags are kept: other node types, meta nodes and server nodes
 * are dropped, so a selection of just those yields an empty list.
 */
private fun filterSelectedItemNodes(tree: JTree): List<OPCTreeNode> {
    // A tree with nothing selected returns null here, which becomes an empty list.
    val selectionPaths = tree.selectionPaths ?: return emptyList()
    return selectionPaths
        .asSequence()
        .map(TreePath::getLastPathComponent)
        .filterIsInstance<OPCTreeNode>()
        .filter { !(it.isMetaNode || it.itemType === OPCItemType.SERVER) }
        .toList()
}
