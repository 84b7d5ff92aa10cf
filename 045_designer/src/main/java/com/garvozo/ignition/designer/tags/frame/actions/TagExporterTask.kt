/*
 * Writes exported tags to a file as a cancellable background task. run shows an indeterminate
 * progress note and calls the inherited writeToFile(file). The Writer overload here passes the
 * writer to exportFunction inside use, so it is closed even on failure, and wraps any exception in
 * IOException. run catches what escapes and shows an error dialog instead of rethrowing.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.script.ClientFileUtilities
import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.functional.FragileConsumer
import com.garvozo.ignition.common.gui.progress.TaskProgressListener

import java.io.File
import java.io.IOException
import java.io.Writer

internal class TagExporterTask(val file: File, val exportFunction: FragileConsumer<Writer, Exception>) :
    ClientFileUtilities.CharFileWritingTask(), AsyncClientTask {

    override fun getTaskTitle(): String = i18n("Designer.Tasks.Export.Tags.Title")

    override fun canCancel() = true

    override fun run(progressListener: TaskProgressListener) {
        progressListener.setIndeterminate(true)
        progressListener.setNote(i18n("Designer.Tasks.Export.Tags.WritingTags"))
        try {
            writeToFile(file)
        } catch (e: Exception) {
            ErrorUtil.showError("Error exporting tags.", e)
        }
    }

    override fun writeToFile(fw: Writer) {
        try {
            fw.use {
                exportFunction.accept(it)
            }
        } catch (e: Exception) {
            throw IOException(e)
        }
    }
}
