/*
 * Runs as a background task that removes the given tag paths through the tag manager, using an
 * empty security context. waitAndShowErrors then waits on the result. The task cannot be
 * cancelled.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask
import com.garvozo.ignition.common.gui.progress.TaskProgressListener
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.designer.model.DesignerContext

internal class DeleteTask(val context: DesignerContext, val paths: List<TagPath>) : AsyncClientTask {
    override fun getTaskTitle(): String {
        return "Deleting Tags"
    }

    override fun canCancel(): Boolean {
        return false
    }
    /**
     * The progress listener is never updated, so the task reports no steps.
     */
    override fun run(progressListener: TaskProgressListener) {
        val future = context.tagManager.removeTagsAsync(paths, SecurityContext.emptyContext())
        waitAndShowErrors(future)
    }
}
