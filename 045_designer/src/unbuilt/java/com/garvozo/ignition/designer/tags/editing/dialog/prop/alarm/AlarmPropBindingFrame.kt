package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import com.garvozo.ignition.common.config.DescriptiveProperty
import com.garvozo.ignition.designer.ext.i18n
import com.garvozo.ignition.designer.tags.editing.dialog.prop.TagPropEditFrame
import com.garvozo.ignition.designer.tags.editing.dialog.prop.getTagPathFrameTitle

/**
 * An "edit binding" dialog for a [com.garvozo.ignition.common.alarming.config.AlarmDefinition]'s property.
 *
 * Allows for a selection of binding type - essentially a tag, parameter, or expression - and delegates editing
 * of the configured binding options to the respective editing panel subtype.
 */
class AlarmPropBindingFrame(val context: AlarmPropContext, onApply: Runnable?) :
    TagPropEditFrame(context.prop, onApply) {

    /**
     * The selector owns the binding-type choice and the panel that edits it; doApply reads
     * whichever panel is currently shown.
     */
    private val selector = AlarmBindingSelectionPanel(context)

    init {
        title = i18n(
            "TagEditor.Alarming.PropertyBinding.FrameTitle",
            getTagPathFrameTitle(context.controller),
            context.alarmDef.name,
            ((prop as? DescriptiveProperty)?.displayName) ?: prop.name
        )

        content.add(selector, "push, grow")

        // Preselect the item matching the existing binding so its panel opens with the stored
        // value; an unbound property leaves nothing selected.
        selector.selectedItem = when (context.alarmDef.getBoundProperty(prop)?.bindType) {
            null -> null
            BoundAlarmProperty.BindType.Tag -> tagItem
            BoundAlarmProperty.BindType.Expression -> expressionItem
            BoundAlarmProperty.BindType.UDTParameter -> parameterItem
        }
    }

    /**
     * Returns true only when the alarm definition was changed, so an unchanged dialog reports no
     * edit.
     */
    override fun doApply(): Boolean {
        val alarmDef = context.alarmDef
        // With no type selected, selectedPanel is null and so is the new binding, which means "no
        // binding" below.
        val boundPropConfig = with(selector) {
            return@with (selectedPanel as BindingEditPanel?)?.createBinding()
        }

        // When first loading, there isn't a binding, null is present.
        return if (!alarmDef.isPropertyBound(prop)) {
            // Attempt to create a binding, otherwise nothing has been changed.
            if (boundPropConfig != null) alarmDef.setBoundProperty(prop, boundPropConfig).let { true }
            else false
        } else {
            // Compare binding state with current config:
            val currentBinding = alarmDef.getBoundProperty(prop)
            // An identical binding is not rewritten, so reopening and applying without edits
            // changes nothing.
            if (currentBinding != null && currentBinding != boundPropConfig) {
                // If config is null, a new binding cannot be generated
                if (boundPropConfig == null) alarmDef.remove(prop) else {
                    // Replaces the existing binding, which may also switch its bind type, e.g.
                    // from Tag to Expression.
                    alarmDef.setBoundProperty(prop, boundPropConfig)
                }

                true
            } else false
        }
    }

}
