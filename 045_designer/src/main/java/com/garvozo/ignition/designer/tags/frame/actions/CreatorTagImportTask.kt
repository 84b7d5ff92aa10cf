/*
 * Reads a tag export file, has the tag manager create an import session from it, sets the
 * session's collision policy, and then opens the tag creator on the event thread. Each gateway
 * call waits up to 60 seconds, and any exception from them reaches the single catch at the end.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater
import com.garvozo.ignition.common.tags.config.CollisionPolicy
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.getSelectedProvider
import com.garvozo.ignition.designer.tags.import_.ImportBrowseStrategy
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * Starts a tag creator import session from a tag export file, then opens the tag creator on it so
 * the file's tags can be staged under [selectedPath] before they are saved.
 */
internal class CreatorTagImportTask(
    val context: DesignerContext,
    private val frame: TagBrowserFrame,
    private val file: File,
    private val selectedPath: TagPath,
    private val policy: CollisionPolicy,
) : AsyncClientTask {

    override fun getTaskTitle(): String = BundleUtil.i18n("Designer.Tasks.TagImport.Title")

    override fun canCancel(): Boolean = true

    override fun run(progressListener: TaskProgressListener) {
        val progressUpdater = TaskProgressUpdater(progressListener)
        // No step count is known, so the progress stays indeterminate.
        progressUpdater.setIndeterminate(true)
        progressUpdater.setNote(BundleUtil.i18n("Designer.Tasks.ImportTag.Importing"))

        // The provider chosen in the frame wins; without it the selected path's source is used,
        // and with neither the task ends without any message.
        val provider = frame.getSelectedProvider() ?: selectedPath.source ?: return
        val fileText = try {
            Files.readString(file.toPath())
        } catch (e: Exception) {
            // A file that cannot be read ends the task here, before any gateway call.
            ErrorUtil.showError(BundleUtil.i18n("Designer.Tasks.ImportTag.FileError", e))
            return
        }

        try {
            // The gateway decodes the file by type name: json, xml or csv.
            val modify = TagCreatorUtil.Modify.CreateImportSession(ImportType.fromString(file).name.lowercase(), fileText)
            val sessionInfo = TagCreatorUtil.SessionInfo.create(
                context.tagManager.creatorModify(provider, "", modify.toConfig())[60, TimeUnit.SECONDS]
            )
            // Cancellation is checked only here, once the session exists; the steps after it are
            // not checked again.
            if (progressListener.isCanceled) return

            // An error in the session info is shown and stops the task before the policy is
            // changed.
            sessionInfo.error?.let {
                ErrorUtil.showError(it.toString())
                return
            }

            // The chosen collision policy is the session's starting policy.
            context.tagManager.creatorModify(
                provider,
                sessionInfo.key,
                TagCreatorUtil.Modify.ChangeCollisionPolicy(policy).toConfig()
            )[60, TimeUnit.SECONDS]

            // Opened on the Swing event thread; the frame supplies the argument from which the
            // import browse strategy for the selected path is built.
            SwingUtilities.invokeLater {
                frame.openTagCreator({ ImportBrowseStrategy(selectedPath, it) }, sessionInfo)
            }
        } catch (e: Exception) {
            ErrorUtil.showError(e)
        }
    }
}
