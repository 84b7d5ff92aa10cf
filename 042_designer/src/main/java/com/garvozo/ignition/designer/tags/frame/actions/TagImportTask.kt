/*
 * Runs a background import of tags from a file under a selected path. run sets indeterminate
 * progress, stops if the task is already canceled, and takes the import type from the file.
 * Client-source paths are parsed in the Designer and applied to the client provider's target.
 * Every other path is compressed and sent to the gateway, and the caller waits up to 45 seconds
 * for quality codes. Problems are shown in error dialogs rather than thrown to the caller.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter
import com.garvozo.ignition.client.tags.model.ClientTagProvider
import com.garvozo.ignition.client.util.ClientTagImportUtils
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater
import com.garvozo.ignition.common.sqltags.importexport.AbstractTagImporter
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter
import com.garvozo.ignition.common.tags.GzipUtil
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.model.DesignerContext

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

internal class TagImportTask(
    val context: DesignerContext,
    private val file: File,
    selectedPath: TagPath?,
    val policy: CollisionPolicy
) : AsyncClientTask
{
    // Never null; a null constructor argument becomes an empty BasicTagPath.
    var selectedPath: TagPath
    // Set at the start of run; reading it earlier throws.
    lateinit var progressUpdater: TaskProgressUpdater
    var log = LoggerEx.newBuilder().build("Tags.Importer")


    init {
        this.selectedPath = selectedPath ?: BasicTagPath("")
        // Logs the raw argument, so a null path prints as null rather than as the empty path.
        log.debugf("Starting import of tags under selected path '%s'", selectedPath);
    }

    override fun getTaskTitle(): String = BundleUtil.i18n("Designer.Tasks.TagImport.Title")

    override fun run(progressListener: TaskProgressListener) {
        progressUpdater = TaskProgressUpdater(progressListener)
        progressUpdater.setIndeterminate(true)

        progressUpdater.setNote(BundleUtil.i18n("Designer.Tasks.ImportTag.Importing"))
        if (progressListener.isCanceled)
            return

        // The type picks the local importer, and its name is what the gateway receives.
        val importType = ImportType.fromString(file)

        // Only the source "client" is handled locally; any other source, including the empty
        // default path's, goes to the gateway.
        if (selectedPath.source == "client") {
            importClientTags(context, progressUpdater, file, importType)
        } else
            sendToGateway(context, progressUpdater, file, importType)
    }

    private fun importClientTags(context: DesignerContext, progressListener: TaskProgressUpdater, file: File, importType: ImportType) {
        val fileContents = readFile(file)

        // A read failure, already reported by readFile, or a blank file ends the import quietly.
        if (fileContents.isNullOrBlank())
            return

        val importer: AbstractTagImporter =
            if (importType == ImportType.CSV)
                // CSV uses the client CSV importer; every other type uses the XML importer flagged
                // for client tags.
                ClientTagCSVImporter(selectedPath)
            else
                TagXMLImporter(selectedPath).apply {
                    setIsClientTagImporter(true)
                }

        val configs = importer.importFromString(fileContents, progressListener)
        val clientProvider: ClientTagProvider = context.tagManager.getClientTagProvider("client")
        // The parsed configs are applied only when the provider is a SubManagerAdapter; otherwise
        // nothing is written.
        if (clientProvider is SubManagerAdapter) {
            val client = clientProvider.target
            progressListener.setIndeterminate(true)
            ClientTagImportUtils.importTagConfigurations(client, configs, selectedPath, policy)
        }
    }

    private fun sendToGateway(context: DesignerContext, progress: TaskProgressListener, file: File, importType: ImportType) {
        val importData = GzipUtil.getCompressedBytes(file)!!
        // Empty compressed data ends the task without contacting the gateway.
        if (importData.isEmpty())
            return

        try {
            // Blocks up to 45000 ms for the result; a timeout throws and is shown by the catch
            // below.
            val qcList =
                context.tagManager.importTagsZippedAsync(
                    selectedPath,
                    importData,
                    importType.name,
                    policy,
                    SecurityContext.emptyContext()
                )[45000, TimeUnit.MILLISECONDS]!!

            // If the user canceled during the wait, results are not reported.
            if (!progress.isCanceled) {
                val sb = StringBuilder()

                for (qc in qcList) {
                    // Collects each non-good code on its own line; for example, two bad codes give
                    // one dialog with two lines.
                    if (qc.isNotGood) {
                        sb.append(qc)
                        sb.append("\n")
                    }
                }

                if (sb.isNotEmpty()) {
                    ErrorUtil.showError("Tag errors occurred during tag import\n$sb")
                }
            }
        } catch (e: Exception) {
            ErrorUtil.showError(e)
        }
    }

    fun readFile(file: File): String? {
        return try {
            // Reads the whole file into one string as UTF-8.
            Files.readString(file.toPath())
        } catch (e: Exception) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.ImportTag.FileError", e))
            null
        }
    }

    override fun canCancel(): Boolean {
        // Cancellation is checked only before the import starts and after the gateway replies.
        return true
    }
}
