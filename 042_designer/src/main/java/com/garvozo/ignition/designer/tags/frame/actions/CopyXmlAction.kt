/*
 * A menu action that passes the selected nodes, or the provider node when nothing is selected, to
 * CopyTagXmlTask on the client progress manager, so the export runs as a background task.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

/**
 * Context menu action to copy the selected tag(s) to the clipboard as XML.
 */
class CopyXmlAction(val frame: TagBrowserFrame, support: PropertyChangeSupport) : TagAction(
    frame.context as DesignerContext,
    copyXmlName,
    VectorIcons.get("copy-path"),
    support
) {

    /**
     * The node is ignored: the action is enabled only while the selected provider is "client",
     * compared without regard to case.
     */
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        return "client".equals(frame.getSelectedProvider(), true)
    }

    override fun actionPerformed(e: ActionEvent?) {
        // With no selection and no provider node the list is empty, and the task then does
        // nothing.
        val toCopy = this.nodes.takeIf { it.isNotEmpty() }
            ?: providerNode?.let { listOf(it) }
            ?: emptyList()

        ClientProgressManager.getInstance().runTask(CopyTagXmlTask(context, toCopy))
    }

}

/**
 * Name of the copy-as-XML action, also the title of its background task.
 */
internal val copyXmlName: String
    get() = BundleUtil.i18n("Actions.CopyXml.Name")
