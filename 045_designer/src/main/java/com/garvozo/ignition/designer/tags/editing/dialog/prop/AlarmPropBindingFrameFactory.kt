/*
 * Builds, on each invocation, a new binding frame for alarm property p of alarm definition def,
 * wrapping p, def, the tag edit controller and the designer context in one alarm property context.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.alarming.config.AlarmDefinition
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm.AlarmPropBindingFrame
import com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm.AlarmPropContext

/**
 * Builds the frame that binds alarm property [p] of alarm [def].
 */
internal class AlarmPropBindingFrameFactory(
    private val p: Property<*>,
    private val def: AlarmDefinition,
    private val c: TagEditController,
    private val context: DesignerContext,
    private val onApply: Runnable?,
) : () -> TagPropEditFrame {
    /**
     * onApply is passed through unchanged and may be null.
     */
    override fun invoke(): TagPropEditFrame = AlarmPropBindingFrame(AlarmPropContext(p, def, c, context), onApply)
}
