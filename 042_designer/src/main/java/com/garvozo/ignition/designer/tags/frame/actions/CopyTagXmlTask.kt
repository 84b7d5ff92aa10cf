/*
 * Runs as a background task that exports client tags as XML. It checks that every selected path
 * belongs to the client source, fetches those tags from the client tag manager, writes them
 * through ClientTagExporter into a string and copies that string to the clipboard.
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

internal class CopyTagXmlTask(val context: DesignerContext, val nodes: List<BrowseTreeNode>) : AsyncClientTask {

    override fun getTaskTitle(): String = copyXmlName

    override fun canCancel(): Boolean = true

    override fun run(progressListener: TaskProgressListener) {
        if (nodes.isNotEmpty()) {
            progressListener.setIndeterminate(true)
            progressListener.setNote(BundleUtil.get().getStringLenient("Actions.CopyJson.InProgress"))

            val paths = nodes.map { it.tagPath }

            // A single path whose source is not exactly "client" aborts the whole task with an
            // exception, before any tag is fetched.
            val nonClientTagPresent = paths.any { it.source != "client" }
            if (nonClientTagPresent) {
                throw Exception(
                    "Cannot select client tags and non-client tags at the same time"
                )
            }

            val clientManager = TagUtilities.getClientTagManager(context)
            val tags = clientManager.getTags(paths)
            val xmlStr = StringWriter()
            // The exporter writes into the in-memory StringWriter and is given this task's
            // progress listener.
            ClientTagExporter().exportTags(tags, xmlStr, progressListener, null)
            ClipboardUtil.doCopyTransferableToClipboard(StringSelection(xmlStr.toString()))
        }
    }
}
