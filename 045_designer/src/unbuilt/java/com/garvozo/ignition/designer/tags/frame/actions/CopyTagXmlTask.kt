/*
 * Background task that exports client tags for the given nodes to a string and copies that string
 * to the clipboard. Unlike the JSON task, it makes no gateway call: the tags come from the
 * designer's client tag manager and are written by ClientTagExporter, which also receives the
 * progress listener.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.client.util.ClipboardUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.sqltags.importexport.ClientTagExporter
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.util.TagUtilities

import java.awt.datatransfer.StringSelection
import java.io.StringWriter

internal class CopyTagXmlTask(
    val context: DesignerContext,
    val nodes: List<BrowseTreeNode>,
) : AsyncClientTask {
    override fun canCancel(): Boolean = true

    override fun getTaskTitle(): String = copyXmlName

    override fun run(progressListener: TaskProgressListener) {
        if (nodes.isNotEmpty()) {
            progressListener.setIndeterminate(true)
            progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"))

            val tagPaths = nodes.map {
                it.tagPath
            }

            // Every selected path must have the source "client"; a single path with any other
            // source stops the run with an exception before any tags are read.
            if (tagPaths.any { "client" != it.source }) {
                throw Exception("Cannot select client tags and non-client tags at the same time")
            }

            val clientManager = TagUtilities.getClientTagManager(context)
            val clientTags = clientManager.getTags(tagPaths)

            // The exporter writes into this in-memory writer, and its whole text becomes the
            // clipboard contents.
            val sw = StringWriter()

            ClientTagExporter().exportTags(clientTags, sw, progressListener, null)
            val exportedTags = sw.toString()

            ClipboardUtil.doCopyTransferableToClipboard(StringSelection(exportedTags))
        }
    }
}
