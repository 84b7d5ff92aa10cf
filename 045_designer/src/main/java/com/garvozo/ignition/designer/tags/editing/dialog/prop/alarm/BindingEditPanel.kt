package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty
import net.miginfocom.swing.MigLayout
import javax.swing.JPanel

/**
 * Binding edit panels should be able to construct a valid [BoundAlarmProperty],
 * to be assigned to the parent [AlarmDefinition].
 */
abstract class BindingEditPanel : JPanel(MigLayout("fill, ins 16")) {

    /**
     * Builds the binding from the panel's current input; null means the panel has nothing to bind.
     */
    abstract fun createBinding(): BoundAlarmProperty?

}
