/*
 * Lets the user bind an alarm property to a UDT parameter picked from the controller's bindables,
 * and stores the chosen name wrapped in braces.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.designer.ext.i18n
import net.miginfocom.swing.MigLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

class ParameterBindingPanel(val context: AlarmPropContext) : BindingEditPanel() {

    private val paramList = JComboBox(
        context.controller.bindables ?: emptyArray<String>()
    ).apply {
        // Preselects an existing UDTParameter binding with its braces stripped, so {Speed} becomes
        // Speed; otherwise the selection is the empty string.
        selectedItem = context.alarmDef.getBoundProperty(context.prop)
            ?.takeIf { it.bindType == BoundAlarmProperty.BindType.UDTParameter }
            ?.stringRepresentation
            ?.removeSurrounding(prefix = "{", suffix = "}")
            ?: ""
    }

    init {
        // Replaces the base class's 16-pixel insets with none and centres the content.
        layout = MigLayout("ins 0, fill, align 50% 50%")
        add(
            JPanel().apply {
                add(JLabel("${"TagEditor.PropertyBinding.Parameter.Name".i18n}:"))
                add(paramList)
            }, "growx"
        )
    }

    override fun createBinding(): BoundAlarmProperty? {
        // Reverses the preselection step, so Speed becomes {Speed}.
        return BoundAlarmProperty("{${paramList.selectedItem}}", BoundAlarmProperty.BindType.UDTParameter)
    }

}
