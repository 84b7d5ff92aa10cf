/*
 * Menu action that starts the client-tag XML copy as a background task run by the progress
 * manager.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

class CopyXmlAction(
    val frame: TagBrowserFrame,
    support: PropertyChangeSupport,
) : TagAction(
    frame.context,
    copyXmlName,
    VectorIcons.get("copy-path"),
    support,
) {
    /**
     * Enabled only while the frame's selected provider is named "client", in any letter case,
     * whatever node is passed in.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean = "client".equals(frame.getSelectedProvider(), ignoreCase = true)

    override fun actionPerformed(e: ActionEvent?) {
        // When nothing is selected, only the provider node is exported. If that is also null, the
        // task gets an empty list and copies nothing.
        val nodes = nodes.ifEmpty {
            listOfNotNull(providerNode)
        }

        ClientProgressManager.getInstance().runTask(
            CopyTagXmlTask(context, nodes),
        )
    }
}
