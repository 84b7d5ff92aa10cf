/*
 * Provides the event-script editing panel of the tag edit dialog, bound to the EventScripts
 * property. The panel wraps a ScriptPanel property editor, and that editor holds a ScriptEditor.
 * Typing in the script editor schedules saveCurrent after a quiet period. onModify then either
 * writes the scripts to the edit target or removes the property from it. After either path,
 * ScriptPanel.onChange marks the dialog modified and fires ItemCountChangedEvent. An external
 * PropertyChangedEvent for EventScripts reloads the panel.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.client.util.EDTUtil
import com.garvozo.ignition.client.util.gui.CatchAllListener
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.common.sqltags.model.scripts.ExtendedTagEventScripts
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps.EventScripts
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.component.AbstractTagPropEditor
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.ItemCountChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.garvozo.ignition.designer.tags.editing.propeditors.events.EventScriptEditor

import javax.swing.JCheckBox

import net.miginfocom.swing.MigLayout

class ScriptCategoryPanel(context: DesignerContext, parentEditor: TagEditParent) : AbstractCategoryPanel(context, parentEditor) {
    private val scripts = ScriptPanel()

    init {
        layout = MigLayout("ins 8, fill")
        border = lineBorder()

        add(scripts, "push, grow")
    }

    override fun initPanel() {
        // The controller is only null-checked here; with no controller the script panel is not
        // re-initialized.
        editParent.controller?.run {
            this@ScriptCategoryPanel.scripts.init()
        }
    }

    override fun onPanelSelected() {
        editParent.fireEvent(HideMetaEvent.Panel.description)
    }

    override fun handleEvent(e: TagEditorEvent) {
        when (e) {
            is PropertyChangedEvent -> {
                // Other properties are ignored, and after a reload the item count event lets
                // dependent views refresh their counts.
                if (e.prop == EventScripts) {
                    initPanel()
                    editParent.fireEvent(ItemCountChangedEvent)
                }
            }
            else -> Unit
        }
    }

    private inner class ScriptPanel :
        AbstractTagPropEditor<ScriptEditor>(EventScripts, editParent, ScriptEditor()) {
        init {
            layout = MigLayout("ins 0, fill")
            // The inherited multiBox checkbox is moved into the editor's tree panel rather than
            // this panel.
            editComponent.addIntersection(multiBox)
            add(editComponent, "push, grow")
        }

        override fun initValue() {
            editComponent.initialize(editParent.controller, EventScripts)
        }

        /**
         * Each committed or removed change ends here, so the value, the modified flag and the item
         * count stay in step.
         */
        fun onChange() {
            valueChanged()
            editParent.markModified()
            editParent.fireEvent(ItemCountChangedEvent)
        }
    }

    private inner class ScriptEditor : EventScriptEditor(context) {
        /**
         * We commit after half a second of no typing
         */
        val notifier: CatchAllListener = CatchAllListener.create {
            // Repeated keystrokes within 500 ms collapse into one save.
            EDTUtil.coalescingInvokeLater({ saveCurrent() }, 500)
        }

        init {
            editor.document.addDocumentListener(notifier)
        }

        /**
         * Adds the intersection box
         */
        fun addIntersection(multiBox: JCheckBox) {
            // Index 1 places the checkbox second among the tree panel's children.
            treePanel.add(multiBox, "aligny top, hidemode 3", 1)
        }

        override fun onModify() {
            // A new script with an empty collection writes nothing, but still calls onChange at
            // the end.
            if (!newScript || eventScripts.count > 0) {
                editParent.controller?.run {
                    if (isInherited) {
                        this@ScriptCategoryPanel.editParent.target?.let { configuration ->
                            if (EventScripts in configuration) {
                                if (eventScripts.containsNoOverrides) {
                                    this@ScriptCategoryPanel.editParent.target?.remove(EventScripts)
                                    scripts.onChange()
                                    return
                                }
                            }
                        }
                    }
                }
                editParent.target?.set(PropertyValue(EventScripts, eventScripts))
            }

            scripts.onChange()
        }

        private val TagEventScripts.containsNoOverrides: Boolean
            get() = (this as? ExtendedTagEventScripts)?.local?.count == 0
    }
}
