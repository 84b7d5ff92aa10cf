/*
 * Tag editor tab for alarms, with a dropdown for the alarm-evaluation flag above an alarm list
 * editor, both bound to the edit parent's controller. initPanel loads both only when a controller
 * exists, and handleEvent reruns it when either property changes. Edits in the list go through
 * AlarmPropEditor.onModify, which writes or removes the Alarms value on the target, then
 * AlarmsEditor.modified marks the tag dirty and fires an item-count event.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration
import com.garvozo.ignition.common.config.PropertyValue
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.designer.ext.getI18n
import com.garvozo.ignition.designer.ext.lineBorder
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditParent
import com.garvozo.ignition.designer.tags.editing.dialog.component.AbstractTagPropEditor
import com.garvozo.ignition.designer.tags.editing.dialog.component.BooleanPropertyDropdown
import com.garvozo.ignition.designer.tags.editing.event.HideMetaEvent
import com.garvozo.ignition.designer.tags.editing.event.ItemCountChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.PropertyChangedEvent
import com.garvozo.ignition.designer.tags.editing.event.TagEditorEvent
import com.garvozo.ignition.designer.tags.editing.propeditors.alarms.AlarmPropertyCustomEditor
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class AlarmCategoryPanel(context: DesignerContext, editParent: TagEditParent) :
    AbstractCategoryPanel(context, editParent) {
    
    private val evalDropdown = EvalDropdown()
    private val alarms = AlarmsEditor()
    
    init {
        border = lineBorder()
        layout = MigLayout("ins 8, fill")
        add(evalDropdown, "gapbottom 8, wrap")
        add(alarms, "push, grow")
    }
    
    override fun initPanel() {
        // Without a controller neither editor is loaded.
        if (editParent.controller != null) {
            evalDropdown.init()
            alarms.init()
        }
    }
    
    override fun onPanelSelected() {
        editParent.fireEvent(HideMetaEvent.Panel.description)
    }
    
    override fun handleEvent(e: TagEditorEvent) {
        // Only the flag and the Alarms list cause a reload, and only an Alarms change also fires
        // ItemCountChangedEvent.
        if (e is PropertyChangedEvent) {
            if (e.prop == WellKnownTagProps.AlarmEvalEnabled || e.prop == WellKnownTagProps.Alarms) {
                initPanel()
                if (e.prop == WellKnownTagProps.Alarms) {
                    editParent.fireEvent(ItemCountChangedEvent)
                }
            }
        }
    }
    
    private inner class EvalDropdown : BooleanPropertyDropdown(WellKnownTagProps.AlarmEvalEnabled, editParent, 166) {
        init {
            label.text = getI18n("tags.editing.prop.alarmEvalEnabled")
        }
    }
    
    private inner class AlarmsEditor : AbstractTagPropEditor<AlarmPropEditor>(
        WellKnownTagProps.Alarms, editParent,
        AlarmPropEditor()
    ) {
        init {
            // Puts multiBox at index 0 of the alarm list panel, ahead of the alarm entries;
            // hidemode 3 makes it take no space while invisible.
            editComponent.alarmListPanel.add(multiBox, "aligny top, hidemode 3", 0)
            editComponent.parentFrame = editParent.frame
            layout = MigLayout("ins 0, fill")
            add(editComponent, "push, grow")
        }
        
        override fun initValue() {
            editComponent.initialize(editParent.controller, WellKnownTagProps.Alarms)
        }
        
        /**
         * Runs after each alarm edit: refreshes the base editor's value state, flags the tag as
         * modified and signals that the alarm count may have changed.
         */
        fun modified() {
            valueChanged()
            editParent.markModified()
            editParent.fireEvent(ItemCountChangedEvent)
        }
    }
    
    private inner class AlarmPropEditor() : AlarmPropertyCustomEditor(context) {
        
        val alarmListPanel: JPanel
            get() = alarmList.listPanel
        
        /**
         * For an inherited tag whose target holds its own Alarms, an edit that leaves no overrides
         * removes that local property instead of storing an empty configuration.
         */
        override fun onModify() {
            val controller = editParent.controller
            
            if (controller != null && controller.isInherited) {
                val target = editParent.target
                val containsAlarms = target != null && target.contains(WellKnownTagProps.Alarms)
                
                if (containsAlarms) {
                    val isEmpty = getContainsNoOverrides(currentCfg)
                    
                    if (isEmpty) {
                        editParent.target?.remove(WellKnownTagProps.Alarms)
                        alarms.modified()
                        return
                    }
                }
            }
            // Every other case stores the whole current configuration. With no controller or
            // target the write is skipped, but modified() still runs.
            editParent.controller?.target?.set(PropertyValue(WellKnownTagProps.Alarms, currentCfg))
            alarms.modified()
        }
        
        /**
         * True only for an ExtendedAlarmConfiguration whose count is 0. A plain AlarmConfiguration
         * always returns false, so it is treated as having overrides.
         */
        private fun getContainsNoOverrides(config: AlarmConfiguration): Boolean {
            val configuration = config as? ExtendedAlarmConfiguration
            return configuration != null && configuration.count == 0
        }
    }
}
