package com.garvozo.ignition.designer.tags.opc

import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCBrowserBasePanel
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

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

    /**
     * Does nothing when there is no consumer or when the filtered selection is empty, so the
     * consumer never gets an empty list.
     */
    fun exportSelection() {
        opcConsumer?.let {
            val list = filterSelectedItemNodes(opcPanel.tree)
            if (list.isNotEmpty())
                it(list)
        }
    }

}
