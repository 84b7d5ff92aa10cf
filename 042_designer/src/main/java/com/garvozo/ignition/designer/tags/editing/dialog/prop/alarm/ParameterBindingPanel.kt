/*
 * Lets an alarm property be bound to one of the controller's bindable UDT parameters through a
 * combo box. The choice is stored as the parameter name wrapped in braces.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.designer.ext.i18n
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.swing.MigLayout

class ParameterBindingPanel(val context: AlarmPropContext): BindingEditPanel() {
    private val paramList: JComboBox<String>

    init {
        // A controller with no bindables gives an empty list.
        paramList = JComboBox(context.controller.bindables ?: arrayOf())
        val binding = context.alarmDef.getBoundProperty(context.prop)

        // An existing UDTParameter binding such as {Motor} preselects Motor. Otherwise the empty
        // string is set, which a non-editable combo box ignores when that string is not in its
        // list.
        paramList.selectedItem = binding
                .takeIf { it?.bindType == BoundAlarmProperty.BindType.UDTParameter }
                ?.stringRepresentation
                ?.removeSurrounding("{", "}")
                ?: ""

        layout = MigLayout("ins 0, fill, align 50% 50%")

        add(
                JPanel().apply {
                    add(JLabel("TagEditor.PropertyBinding.Parameter.Name".i18n + ":"))
                    add(paramList)
                },
                "growx"
        )
    }

    /**
     * Adds back the braces stripped in init, so selecting Motor yields {Motor}.
     */
    override fun createBinding(): BoundAlarmProperty? {
        return BoundAlarmProperty("{${paramList.selectedItem}}", BoundAlarmProperty.BindType.UDTParameter)
    }
}
