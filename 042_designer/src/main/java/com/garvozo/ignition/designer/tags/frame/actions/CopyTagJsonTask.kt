/*
 * Runs as a background task that exports the given nodes' tag paths as JSON through the tag
 * provider RPC. It puts the resulting text on the clipboard and shows an indeterminate progress
 * note while it works.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.rpc.PlatformRpcInstances
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.ClipboardUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import java.awt.datatransfer.StringSelection

internal class CopyTagJsonTask(val nodes: List<BrowseTreeNode>) : AsyncClientTask {

    override fun getTaskTitle(): String = copyJsonName

    override fun canCancel(): Boolean = true

    override fun run(progressListener: TaskProgressListener) {
        // An empty node list finishes at once, without calling the RPC or touching the clipboard.
        if (nodes.isNotEmpty()) {
            progressListener.setIndeterminate(true)
            progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"))

            val paths = nodes.map { it.tagPath }
            // All paths are sent in a single RPC call.
            val jsonStr = PlatformRpcInstances.TAG_PROVIDER_RPC.getTagExport(paths, true, "json")
            ClipboardUtil.doCopyTransferableToClipboard(StringSelection(jsonStr))
        }
    }
}
