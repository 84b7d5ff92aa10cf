/*
 * Selection listener for the script list that commits edits to the old script before the editor
 * switches to the newly selected one.
 */
package com.garvozo.ignition.designer.scripteditor

import com.garvozo.ignition.common.script.ScheduledScript
import javax.swing.JList
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

internal class ScheduledScriptEditorSpecialInlinedAlsoLambda1(private val list: JList<*>,
                                                private val editor: ScheduledScriptEditor) : ListSelectionListener {

    override fun valueChanged(it: ListSelectionEvent) {
        // Intermediate events fired while the selection is still adjusting are ignored, so each
        // switch is handled once.
        if (!it.valueIsAdjusting) {
            // Save any edits to the current script before switching
            with(editor) {
                applyCurrentEdit()

                // A cleared selection yields null, which leaves the editor with no current script.
                currentScript = list.selectedValue as ScheduledScript?
                deleteAction.updateEnabled()
            }
        }
    }
}
