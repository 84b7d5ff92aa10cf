/*
 * Shows the alarm settings of the tag being edited: a dropdown for the alarm-evaluation flag above
 * a list editor for the alarms themselves. Both are filled from the edit parent's controller in
 * initPanel, and they are filled again whenever a PropertyChangedEvent names either property.
 * Edits in the list flow through AlarmPropEditor.onModify. That method either writes the new
 * configuration to the controller's target, or removes the property when an inherited
 * configuration no longer has local entries. It then calls AlarmsEditor.modified, which marks the
 * parent modified and fires ItemCountChangedEvent.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.category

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

    /**
     * These two fields must stay declared above the init block that adds them, because Kotlin runs
     * initializers in source order.
     */
    private val evalDropdown = EvalDropdown()
    private val alarms = AlarmsEditor()

    init {
        border = lineBorder()
        layout = MigLayout("ins 8, fill")

        add(evalDropdown, "gapbottom 8, wrap")
        add(alarms, "push, grow")
    }

    override fun initPanel() {
        // Both editors are initialized only when a controller exists; with a null controller the
        // panel keeps its previous contents.
        editParent.controller?.apply {
            evalDropdown.init()
            alarms.init()
        }
    }

    override fun onPanelSelected() {
        editParent.fireEvent(HideMetaEvent.Panel.description)
    }

    /**
     * Other events, and property changes for anything else, are ignored here.
     */
    override fun handleEvent(e: TagEditorEvent) {
        if (e is PropertyChangedEvent && (
                e.prop == WellKnownTagProps.AlarmEvalEnabled ||
                    e.prop == WellKnownTagProps.Alarms
                )
        ) {
            initPanel()
            // Only alarm list changes can alter the item count, so evaluation-flag changes skip
            // this event.
            if (e.prop == WellKnownTagProps.Alarms) {
                editParent.fireEvent(ItemCountChangedEvent)
            }
        }
    }

    private inner class EvalDropdown :
        BooleanPropertyDropdown(WellKnownTagProps.AlarmEvalEnabled, editParent, 166) {
        init {
            label.text = getI18n("tags.editing.prop.alarmEvalEnabled")
        }
    }

    private inner class AlarmPropEditor :
        AlarmPropertyCustomEditor(context) {
        val alarmListPanel: JPanel
            get() = alarmList.listPanel

        /**
         * This is called only after the user edits, so the outer alarms field is already
         * initialized when it runs.
         */
        override fun onModify() {
            // For an inherited controller, drop the alarms property when no local overrides remain
            if (editParent.controller?.isInherited == true
                && editParent.target?.contains(WellKnownTagProps.Alarms) == true
            ) {
                val cfg = currentCfg
                // Only an ExtendedAlarmConfiguration with an empty local part has no overrides
                val containsNoOverrides = cfg.let { it as? ExtendedAlarmConfiguration }
                    ?.local?.let { it.count == 0 }
                    ?: false

                // A configuration that is not an ExtendedAlarmConfiguration gives false here and
                // falls through to the set below.
                if (containsNoOverrides) {
                    editParent.target?.remove(WellKnownTagProps.Alarms)
                    alarms.modified()
                    return
                }
            }

            editParent.controller?.target?.set(PropertyValue(WellKnownTagProps.Alarms, currentCfg))
            alarms.modified()
        }
    }

    private inner class AlarmsEditor :
        AbstractTagPropEditor<AlarmPropEditor>(
            prop = WellKnownTagProps.Alarms,
            editParent = editParent,
            editComponent = AlarmPropEditor(),
        ) {

        /**
         * MigLayout's hidemode 3 lets the multi-value box take no space while hidden; inserting it
         * at index 0 puts it before the list's other components.
         */
        init {
            val editor = editComponent
            editor.alarmListPanel.add(
                multiBox,
                "aligny top, hidemode 3",
                0,
            ) // place at beginning
            editor.setParentFrame(editParent.frame)

            layout = MigLayout("ins 0, fill")
            add(editComponent, "push, grow")
        }

        override fun initValue() {
            editComponent.initialize(editParent.controller, WellKnownTagProps.Alarms)
        }

        /**
         * Shared by both branches of onModify, so a removal and a set both refresh the shown value
         * and notify the parent the same way.
         */
        fun modified() {
            valueChanged()
            editParent.markModified()
            editParent.fireEvent(ItemCountChangedEvent)
        }
    }
}
