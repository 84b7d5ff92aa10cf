package com.garvozo.ignition.designer.tags.editing.dialog.prop

import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.common.config.PropertyConfigurationController
import com.garvozo.ignition.designer.model.DesignerContext

/**
 * What a property edit frame works on: the property [prop], edited through [controller], in the
 * designer [designerContext].
 */
open class PropContext<T : PropertyConfigurationController>(
    val prop: Property<*>,
    val controller: T,
    val designerContext: DesignerContext,
)
