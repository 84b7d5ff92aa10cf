/*
 * Supplies the property list for the reference menu of the alarm expression editor, and entries
 * picked from it are inserted into the CodeEditor by the reference handler. Each call rebuilds the
 * list from the alarm config properties, the current mode's properties, the allowed extension
 * properties and any other properties already set on the alarm. Evaluation-time and info
 * properties are then appended.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.AlarmMode
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties
import com.garvozo.ignition.common.alarming.config.AssociatedData
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties
import com.garvozo.ignition.common.alarming.config.EvaluationTimeProperties
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory
import com.garvozo.ignition.common.config.BasicDescriptiveProperty
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.sqltags.model.TagEditResources
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu
import com.jidesoft.editor.CodeEditor

class AlarmPopupMenu(val context: AlarmPropContext, editor: CodeEditor) :
    AbstractPropertyMenuCustomizer(ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor)) {
    override fun getProperties(): Collection<Property<*>> {
            // The getter returns a fresh copy each time, so appending here never changes
            // CONFIG_PROPS.
            val props = alarmProps

            props += EvaluationTimeProperties.getProperties()
                .map { BasicDescriptiveProperty(it, "TagEditor.Alarming.AlarmPropReference.EvaluationProperties") }
            props += CommonAlarmProperties.INFO_PROPERTIES

            return props
        }

    private val alarmProps: MutableList<Property<*>>
        get() {
            val props: MutableList<Property<*>> = CommonAlarmProperties.CONFIG_PROPS.toMutableList()
            // All mode-specific properties are stripped first so that only the active mode's set
            // is added back below.
            props -= AlarmModeProperties.MODE_PROPERTIES.toSet()

            // An alarm with no mode set is treated as Equality.
            val mode = context.alarmDef.getNonNull(AlarmModeProperties.Mode, AlarmMode.Equality)

            mode.properties?.takeIf { it.isNotEmpty() }?.let { props += it }

            context.controller.model.getAllowedValues(TagEditResources.ALARM_EXT_PROP_RESOURCE).ifPresent { props += it }

            // Properties on the alarm not listed yet are added as well-known properties or associated data
            props += (context.alarmDef.properties - props - AlarmModeProperties.MODE_PROPERTIES).map {
                    // Well-known names resolve to their directory entry; anything else becomes
                    // associated data that keeps the alarm property's name and type.
                    if (WellKnownAlarmPropertyDirectory.contains(it)) {
                        WellKnownAlarmPropertyDirectory.get(it.name)
                    } else {
                        AssociatedData(it.name, it.type)
                    }
                }

            return props
        }
}
