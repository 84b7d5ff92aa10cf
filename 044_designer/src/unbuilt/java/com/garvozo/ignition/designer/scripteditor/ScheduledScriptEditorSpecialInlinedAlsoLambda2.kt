/*
 * Duplicates the current script under a fresh name, adds it to the list and selects it.
 */
package com.garvozo.ignition.designer.scripteditor

import java.awt.EventQueue
import javax.swing.JList

internal class ScheduledScriptEditorSpecialInlinedAlsoLambda2(private val list: JList<*>,
                              private val editor: ScheduledScriptEditor) : Runnable {

    override fun run() {
        val script = editor.currentScript

        // Nothing happens when no script is current.
        script?.let {
            with(editor) {
                applyCurrentEdit()

                // The copy keeps every field except the name, which nextName derives from the
                // original's name.
                with(script.copy(name = nextName(it.name))) {
                    listModel.add(this)
                    EventQueue.invokeLater { list.setSelectedValue(this, true) }
                }
            }
        }
    }
}
