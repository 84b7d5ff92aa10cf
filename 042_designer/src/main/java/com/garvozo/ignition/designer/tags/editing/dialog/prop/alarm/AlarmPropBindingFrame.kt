/*
 * Edits how one alarm property gets its value from a binding. The frame hosts an
 * AlarmBindingSelectionPanel and preselects the mode that matches the property's current bind
 * type. On apply, it writes the selected panel's binding back into the AlarmDefinition held by the
 * AlarmPropContext. The constructor must run before doApply, because doApply reads the selector's
 * chosen panel.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.AlarmDefinition
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame
import com.garvozo.ignition.designer.tags.editing.dialog.prop.getTagPathFrameTitle

class AlarmPropBindingFrame
internal constructor(val context: AlarmPropContext, onApply: Runnable?) : TagPropEditFrame(context.prop, onApply) {
    private var selector = AlarmBindingSelectionPanel(context)
    init {
        val controller: TagEditController = context.controller
        val frameTitle = getTagPathFrameTitle(controller)
        val displayName =
            (prop as? DescriptiveProperty<*>)?.displayName ?: prop.name

        title = i18n("TagEditor.Alarming.PropertyBinding.FrameTitle", frameTitle, context.alarmDef.name, displayName)
        content.add(selector, "push, grow")
        // Tag, Expression and UDTParameter bindings map to their shared BindingItem; no binding,
        // or any other type, leaves nothing selected.
        val boundProperty: BoundAlarmProperty? = context.alarmDef.getBoundProperty(prop)
        val item: BindingItem? =
            when (boundProperty?.bindType) {
                BoundAlarmProperty.BindType.Tag -> tagItem
                BoundAlarmProperty.BindType.Expression -> expressionItem
                BoundAlarmProperty.BindType.UDTParameter -> parameterItem
                else -> null
            }

        selector.setSelectedItem(item)
    }

    // Returns true only when the definition was changed. For example, a property bound to a Tag
    // whose panel now yields an Expression binding is overwritten and returns true; a binding
    // equal by == to the stored one returns false.
    override fun doApply(): Boolean {
        val def: AlarmDefinition = context.alarmDef
        val boundProperty: BoundAlarmProperty? = selector.selectedPanel?.createBinding()
        return if (!def.isPropertyBound(prop)) {
            if (boundProperty != null) {
                def.setBoundProperty(prop, boundProperty)
                true
            } else {
                false
            }
        } else {
            val original = def.getBoundProperty(prop)
            if (original == null || original == boundProperty) {
                false
            } else {
                if (boundProperty != null) {
                    def.setBoundProperty(prop, boundProperty)
                } else {
                    // The selected panel produced no binding, so the existing one is dropped.
                    def.remove(prop)
                }
                true
            }
        }
    }
}
