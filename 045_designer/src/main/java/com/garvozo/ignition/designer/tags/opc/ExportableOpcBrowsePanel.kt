/*
 * Wraps an OPC browser panel so items can be dragged out of its tree and the current selection can
 * be handed to a callback. The init block installs a custom transfer handler on the browser's
 * tree. exportSelection runs the selection through filterSelectedItemNodes, which keeps only OPC
 * nodes that are neither meta nodes nor servers.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserBasePanel
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType

import javax.swing.JTree
import javax.swing.tree.TreePath

class ExportableOpcBrowsePanel(var opcConsumer: ((List<OPCTreeNode>) -> Unit)? = null)
    : JPanel(MigLayout("ins 0")) {

    val opcPanel: OPCBrowserBasePanel = OPCBrowserBasePanel()

    init {
        add(opcPanel, "push, grow")

        opcPanel.apply {
            tree.dragEnabled = true
            tree.transferHandler = OpcTreeTransferHandler(tree)
        }
    }

    fun exportSelection() {
        opcConsumer?.let {
            val list = filterSelectedItemNodes(opcPanel.tree)
            // An empty filtered result skips the consumer, so it is never called with an empty
            // list.
            if (list.isNotEmpty())
                it(list)
        }
    }

}

internal fun filterSelectedItemNodes(tree: JTree): List<OPCTreeNode> {
    // With nothing selected, selectionPaths is null, and this returns an empty list instead.
    val selectionPaths = tree.selectionPaths ?: return emptyList()
    return selectionPaths
        .asSequence()
        .map(TreePath::getLastPathComponent)
        .filterIsInstance<OPCTreeNode>()
        .filter { !(it.isMetaNode || it.itemType === OPCItemType.SERVER) }
        .toList()
}
