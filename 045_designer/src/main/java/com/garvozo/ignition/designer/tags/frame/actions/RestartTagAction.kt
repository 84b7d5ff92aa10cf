/*
 * Restarts tags by asking the tag manager to reinitialize them, either for the selected nodes or
 * for the whole provider chosen in the frame. A whole-provider restart first asks for confirmation
 * in a dialog. The asynchronous result is handed to waitAndShowErrors.
 */
package com.garvozo.ignition.designer.tags.frame.actions

import com.garvozo.ignition.common.BundleUtil.i18n
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.BasicTagPath
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.frame.TagBrowserFrame
import com.garvozo.ignition.designer.tags.frame.selectedProvider
import java.awt.Component
import java.awt.event.ActionEvent
import java.beans.PropertyChangeSupport
import javax.swing.JOptionPane

class RestartTagAction(val frame: TagBrowserFrame, support: PropertyChangeSupport) :
    TagAction(frame.context as DesignerContext, i18n("Actions.RestartTag.Name"), support = support) {

    override fun actionPerformed(e: ActionEvent?) {
        // This is true when node has fallen back to the root because nothing usable is selected,
        // or when the root itself is selected.
        val isProviderNode = node == providerNode

        if (isProviderNode) {
            // The dialog returns the index of the clicked button. Restart is index 0, which equals
            // OK_OPTION. Cancel is 1, and closing the dialog gives CLOSED_OPTION, so only Restart
            // proceeds.
            if (confirmRestartTag() == JOptionPane.OK_OPTION) {
                reinitializeTags()
            }
        } else {
            reinitializeTags()
        }
    }

    private fun confirmRestartTag(): Int {
        val dialogParent = context.frame as Component
        val message = i18n("Actions.RestartTag.Confirm.Message")
        val title = i18n("Actions.RestartTag.Confirm.Title")
        val options = arrayOf(
            i18n("Actions.RestartTag.Name"),
            i18n("Actions.Cancel.Name")
        )

        // The last null means the dialog preselects no default button.
        return JOptionPane.showOptionDialog(
            dialogParent,
            message,
            title,
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            null
        )
    }

    private fun reinitializeTags() {
        val paths: List<TagPath> =
            if (nodes.isNotEmpty())
                nodes.map { it.tagPath }.toList()
            else
                listOf(BasicTagPath(frame.selectedProvider))

        val future = context.tagManager.reinitializeTagsAsync(paths)
        waitAndShowErrors(future)
    }
}
