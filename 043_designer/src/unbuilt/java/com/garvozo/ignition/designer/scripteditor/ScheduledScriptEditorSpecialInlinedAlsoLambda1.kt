/*
 * Keeps a ScheduledScriptEditor in step with a list selection. On each change it commits the
 * pending edit before switching to the selected script, then refreshes the delete action's enabled
 * state.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript

import javax.swing.JList
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

internal class ScheduledScriptEditorSpecialInlinedAlsoLambda1(
    private val list: JList<*>,
    private val editor: ScheduledScriptEditor
) : ListSelectionListener {

    override fun valueChanged(event: ListSelectionEvent) {
        editor.applyCurrentEdit()
        editor.currentScript = list.selectedValue as ScheduledScript?
        editor.deleteAction.updateEnabled()
    }
}
