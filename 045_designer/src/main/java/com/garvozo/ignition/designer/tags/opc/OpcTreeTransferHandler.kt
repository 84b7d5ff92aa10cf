/*
 * Lets an OPC browser tree act only as a drag source: drops are refused, drags always copy, and
 * the dragged data wraps the nodes that filterSelectedItemNodes returns for the tree.
 */
package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemTransferable
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.TransferHandler

class OpcTreeTransferHandler(val tree: JTree) : TransferHandler() {
    override fun canImport(comp: JComponent?, transferFlavors: Array<out DataFlavor>?): Boolean {
        return false
    }

    override fun getSourceActions(c: JComponent?): Int = TransferHandler.COPY

    override fun createTransferable(c: JComponent?): Transferable? {
        // An empty node list becomes null, and Swing starts no drag for a null transferable; a
        // non-empty list goes to the OPCItemTransferable constructor.
        return filterSelectedItemNodes(tree).takeIf(List<OPCTreeNode>::isNotEmpty)?.let(::OPCItemTransferable)
    }
}
