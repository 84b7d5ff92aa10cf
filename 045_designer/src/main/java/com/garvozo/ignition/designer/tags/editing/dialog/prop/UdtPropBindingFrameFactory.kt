package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController

/**
 * Builds the frame that binds property [p] of a UDT member to an expression of its parameters.
 */
internal class UdtPropBindingFrameFactory(
    private val p: Property<*>,
    private val c: TagEditController,
    private val context: DesignerContext,
    private val onApply: Runnable?,
) : () -> TagPropEditFrame {
    /**
     * Each call builds a new PropContext and frame; a null onApply is passed on as it is.
     */
    override fun invoke(): TagPropEditFrame = UdtPropBindingFrame(PropContext(p, c, context), onApply)
}
