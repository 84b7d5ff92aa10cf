/*
 * A runnable that asks the popup's tree panel to edit its selection.
 */
package com.garvozo.ignition.designer.tags.opc

internal class TreePanelTagPopupClosure2(private val popup: TreePanel.TagPopup) : Runnable {
    override fun run() {
        popup.treePanel.editSelection()
    }
}
