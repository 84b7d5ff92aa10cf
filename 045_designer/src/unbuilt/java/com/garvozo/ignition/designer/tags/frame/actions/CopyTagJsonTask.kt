/*
 * Background task that exports the given browse nodes' tags as JSON through a gateway call and
 * puts the returned text on the clipboard. It shows indeterminate progress while the call runs.
 * With an empty node list it does nothing.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.ClipboardUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener

import java.awt.datatransfer.StringSelection
import java.io.Serializable

internal class CopyTagJsonTask(
    val nodes: List<BrowseTreeNode>,
) : AsyncClientTask {
    override fun canCancel(): Boolean = true

    override fun getTaskTitle(): String = copyJsonName

    override fun run(progressListener: TaskProgressListener) {
        if (nodes.isNotEmpty()) {
            progressListener.setIndeterminate(true)
            progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"))

            val tagPaths = nodes.map {
                it.tagPath
            }

            // The gateway receives the list of paths, a true flag and the format name "json", and
            // returns the whole export as one string.
            val exportedTags = GatewayConnectionManager.getInstance().getGatewayInterface().invoke<String>(
                "TagProviderRpc.getTagExport",
                *arrayOf<Serializable>(tagPaths as Serializable, true, "json"),
            )

            ClipboardUtil.doCopyTransferableToClipboard(StringSelection(exportedTags))
        }
    }
}
