/*
 * Copies tag JSON by running a CopyTagJsonTask under the client progress manager. It is enabled
 * only when the frame has a selected provider whose name is neither "client" nor "system", in any
 * letter case. The selected nodes are copied. With no selection it falls back to the provider
 * node, and an empty list is passed when that is missing too.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.icons.VectorIcons
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.selectedProvider

import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport

/**
 * Copies the JSON of the selected tags, or of the provider when nothing is selected.
 */
class CopyJsonAction(frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(
        frame.context as DesignerContext,
        copyJsonName,
        VectorIcons.get("copy-path"),
        support
    ) {
    override fun shouldBeEnabled(node: BrowseTreeNode?): Boolean {
        val provider = frame.selectedProvider ?: return false

        return !("client".equals(provider, ignoreCase = true) || "system".equals(provider, ignoreCase = true))
    }

    override fun actionPerformed(e: ActionEvent?) {
        val nodes = this.nodes
        // For example, no selected nodes and a present provider node gives a one-element list.
        val nodesList = nodes.ifEmpty { listOfNotNull(this.providerNode) }
        ClientProgressManager.getInstance().runTask(CopyTagJsonTask(nodesList))
    }

    /**
     * Kept as a property because shouldBeEnabled reads the frame's selected provider.
     */
    val frame: TagBrowserFrame = frame
}

/**
 * Name of the copy-as-JSON action, also the title of its background task.
 */
internal val copyJsonName: String
    get() = BundleUtil.i18n("Actions.CopyJson.Name")
