/*
 * Builds, on each invocation, a new custom edit frame that edits property p with the given custom
 * editor, the controller c and the designer context being bundled into a property context.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.propertyeditor.config.api.CustomPropertyEditor

/**
 * Builds the frame that edits property [p] with its custom [editor].
 */
internal class CustomEditFrameFactory<T : PropertyConfigurationController>(
    private val editor: CustomPropertyEditor<T>,
    private val p: Property<*>,
    private val c: T,
    private val context: DesignerContext,
    private val onApply: Runnable?,
) : () -> TagPropEditFrame {
    /**
     * A null onApply is passed on as is.
     */
    override fun invoke(): TagPropEditFrame = CustomEditFrame(editor, PropContext(p, c, context), onApply)
}
