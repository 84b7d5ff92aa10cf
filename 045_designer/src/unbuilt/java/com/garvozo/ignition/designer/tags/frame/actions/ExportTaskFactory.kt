/*
 * Builds the file-writing task used to export tags to a chosen file. For client tag exports it
 * looks each path up in the provider named "client" and writes the tags with ClientTagExporter.
 * Otherwise it asks the gateway over RPC for an export string, in XML or JSON as picked from the
 * file extension, and writes that text. When the client provider is not a SubManagerAdapter, an
 * error dialog is shown and null is returned instead of a task.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager
import com.garvozo.ignition.client.script.ClientFileUtilities
import com.garvozo.ignition.client.sqltags.ClientSubManager
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.sqltags.importexport.ClientTagExporter
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import java.io.File
import java.io.Serializable
import org.apache.commons.io.FilenameUtils

private class ExportTaskFactory(
    private val context: DesignerContext,
    private val tagPaths: List<TagPath>,
    private val clientTagExport: Boolean
) : ClientFileUtilities.FileWritingTaskFactory {

    override fun createWritingTask(file: File): ClientFileUtilities.FileWritingTask? {
        return if (clientTagExport) {
            // Only a SubManagerAdapter exposes the ClientSubManager target used to look up tags;
            // any other result, including null, goes to the error branch.
            when (val clientProvider = context.getTagManager().getClientTagProvider("client")) {
                is SubManagerAdapter -> {
                    val provider: ClientSubManager = clientProvider.target
                    // Tags are looked up here, when the task is created, not later when it writes
                    // the file.
                    val clientTags = tagPaths.map { provider.getTag(it) }
                    TagExporterTask(file) { fw ->
                        val clientTagExporter = ClientTagExporter()
                        clientTagExporter.exportTags(clientTags, fw, null, null)
                    }
                }
                else ->{
                    showError("No 'Client' provider found")
                    null
                }
            }
        } else {
            val extension = FilenameUtils.getExtension(file.absolutePath)
            // Example: tags.XML lowercases to xml and exports as XML, while tags.txt, or a name
            // with no extension, falls back to JSON.
            val exportType = when (extension.lowercase()) {
                "xml" -> "xml"
                else -> "json"
            }
            TagExporterTask(file) { fw ->
                val gc = GatewayConnectionManager.getInstance().gatewayInterface
                // The RPC runs inside the task body, so the gateway is contacted only when the
                // task executes; the reply is cast to String and written whole.
                val tagExport = gc.invoke(
                    "TagProviderRpc.getTagExport",
                    tagPaths as Serializable, true, exportType
                ) as String

                fw.write(tagExport)
            }
        }
    }

    fun showError(message: String?) {
        ErrorUtil.showError(message)
    }
}
