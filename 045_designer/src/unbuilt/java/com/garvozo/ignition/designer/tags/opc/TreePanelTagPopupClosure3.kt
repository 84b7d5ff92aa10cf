/*
 * A runnable that has the popup's tree panel remove its current selection.
 */
package com.garvozo.ignition.designer.tags.opc

internal class TreePanelTagPopupClosure3(private val popup: TreePanel.TagPopup) : Runnable {
    override fun run() {
        popup.treePanel.removeSelection()
    }
}
