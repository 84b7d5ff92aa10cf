/*
 * Runs a tag import as a background client task: it reads the chosen file, then either parses the
 * tags locally and adds them to the client tag provider, or hands the raw text to the gateway and
 * waits for quality codes. run stores the progress updater in progressUpdater before any import
 * work starts, and each import path uses it. Both import paths use the same selectedPath and
 * collision policy. File read errors, gateway failures and bad quality codes are shown through
 * ErrorUtil rather than thrown.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter
import com.garvozo.ignition.client.tags.model.ClientTagProvider
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter
import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.util.TagUtilities

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Imports a set of tags from a given file under the given path and reports any bad quality codes detected during import
 */
internal class TagImportTask(
    val context: DesignerContext,
    private val file: File,
    selectedPath: TagPath?,
    val policy: CollisionPolicy,
) : AsyncClientTask {
    /**
     * A null path from the constructor becomes a BasicTagPath built from an empty string, so later
     * code never needs a null check.
     */
    var selectedPath: TagPath = selectedPath ?: BasicTagPath("")
    /**
     * Assigned only inside run, so reading it before run starts throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressUpdater: TaskProgressUpdater
    var log = LoggerEx.newBuilder().build("Tags.Importer")

    init {
        // This reads the constructor parameter, not the property, so a null path is logged as
        // null.
        log.debugf("Starting import of tags under selected path '%s'", selectedPath)
    }

    override fun getTaskTitle(): String = BundleUtil.i18n("Designer.Tasks.TagImport.Title")

    override fun run(progressListener: TaskProgressListener) {
        val updater = TaskProgressUpdater(progressListener)
        updater.setIndeterminate(true)
        updater.setNote(BundleUtil.i18n("Designer.Tasks.ImportTag.ReadingTags"))
        progressUpdater = updater

        val importText: String? = readFile(file)

        // readFile has already shown an error when it returns null; a blank file or a cancel
        // before parsing ends the task without importing anything.
        if (importText == null || importText.isBlank() || progressListener.isCanceled) {
            return
        }

        val importType = ImportType.fromString(file)

        // Only a path whose source is exactly "client" is imported locally; every other provider
        // goes to the gateway.
        if (this.selectedPath.source == "client") {
            importClientTags(context, progressUpdater, importText, importType)
        } else {
            sendToGateway(context, progressUpdater, importText, importType)
        }
    }

    private fun importClientTags(
        context: DesignerContext,
        progressListener: TaskProgressUpdater,
        importText: String,
        importType: ImportType,
    ) {
        // Any type other than CSV falls through to the XML importer. Both importers are marked as
        // client tag importers.
        val importer = if (importType == ImportType.CSV) {
            object : TagCSVImporter(selectedPath) {
                override fun isClientTagImporter(): Boolean {
                    return true
                }
            }
        } else {
            val xmlImporter = TagXMLImporter(selectedPath)
            xmlImporter.setIsClientTagImporter(true)
            xmlImporter
        }

        val tags: List<TagConfiguration> = importer.importFromString(importText, progressListener)

        val manager: ClientTagProvider = context.tagManager.getClientTagProvider("client")
        // When the provider is not a SubManagerAdapter, the parsed tags are dropped and nothing is
        // added.
        if (manager is SubManagerAdapter) {
            val client = manager.target
            // Tags are added one at a time in path order, each under the collision policy, and
            // progress advances once per tag.
            tags.sortedBy { it.path }.forEach {
                val def = TagUtilities.buildClientTag(it)
                val finalPath = TagUtilities.buildClientTagPath(client, it, selectedPath)
                client.addTags(finalPath, listOf(def), policy)
                progressListener.increment()
            }
        }
    }

    private fun sendToGateway(
        context: DesignerContext,
        progress: TaskProgressListener,
        importText: String,
        importType: ImportType,
    ) {
        try {
            // Blocks for at most 45000 ms (45 seconds). A timeout, an interruption or a gateway
            // failure is caught below and shown as an error.
            val qcList: List<QualityCode> = context.tagManager.importTagsAsync(
                selectedPath,
                importText,
                importType.name,
                policy,
            ).get(45000L, TimeUnit.MILLISECONDS)
            // If the task was canceled during the wait, the returned codes are not reported.
            if (!progress.isCanceled()) {
                val badCodes = StringBuilder()
                // Each code that is not good is appended on its own line, so one dialog lists
                // every failure.
                for (qc in qcList) {
                    if (qc.isNotGood) {
                        badCodes.append(qc)
                        badCodes.append("\n")
                    }
                }

                if (badCodes.isNotEmpty()) {
                    ErrorUtil.showError("Tag errors occurred during tag import\n$badCodes")
                }
            }
        } catch (e: Exception) {
            ErrorUtil.showError(e)
        }
    }

    /**
     * Reads the whole file as one string and returns null after showing a localized error if
     * reading fails.
     */
    fun readFile(file: File): String? {
        return try {
            Files.readString(file.toPath())
        } catch (e: Exception) {
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.ImportTag.FileError", e))
            null
        }
    }

    // TODO: Support cancelling?
    override fun canCancel(): Boolean {
        return true
    }
}
