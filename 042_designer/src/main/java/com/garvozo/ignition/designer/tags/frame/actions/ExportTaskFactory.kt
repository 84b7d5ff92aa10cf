/*
 * Builds the task that writes exported tags into the file the user picked. A client export looks
 * up the provider named client, reads each tag from its sub manager and writes them with
 * ClientTagExporter. Any other export asks the tag provider RPC for a text export of the paths and
 * writes that string in a format chosen from the file extension.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.rpc.PlatformRpcInstances
import com.garvozo.ignition.client.script.ClientFileUtilities
import com.garvozo.ignition.client.sqltags.ClientSubManager
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.sqltags.importexport.ClientTagExporter
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import org.apache.commons.io.FilenameUtils
import java.io.File
import java.io.Writer

internal class ExportTaskFactory(
    private val context: DesignerContext,
    private val tagPaths: List<TagPath>,
    private val clientTagExport: Boolean,
) : ClientFileUtilities.FileWritingTaskFactory {
    override fun createWritingTask(file: File): ClientFileUtilities.FileWritingTask? {
        if (clientTagExport) {
            val clientTagExporter = context.tagManager.getClientTagProvider("client")
            // If the provider is not a SubManagerAdapter, an error is shown and null is returned,
            // so no task is created.
            return if (clientTagExporter !is SubManagerAdapter) {
                ErrorUtil.showError("No 'Client' provider found")
                null
            } else {
                val client: ClientSubManager = clientTagExporter.target
                val clientTags = tagPaths.map { client.getTag(it) }
                TagExporterTask(file) { fw -> ClientTagExporter().exportTags(clientTags, fw, null, null) }
            }
        } else {
            val exe = FilenameUtils.getExtension(file.absolutePath).lowercase()
            // Only an xml extension, in any case, gives XML. For example, report.XML gives xml,
            // while tags.txt or a file with no extension gives json.
            val exportType = if ("xml" == exe) "xml" else "json"
            return TagExporterTask(file) { fw: Writer ->
                fw.write(
                    PlatformRpcInstances.TAG_PROVIDER_RPC
                        .getTagExport(tagPaths, true, exportType),
                )
            }
        }
    }

    fun showError(message: String?) {
        ErrorUtil.showError(message)
    }
}
