/*
 * Bundles an alarm definition with the property, controller and designer context that PropContext
 * already holds, so alarm binding editors can read and change that definition.
 */
package com.garvozo.ignition.designer.tags.editing.dialog.prop.alarm

import com.garvozo.ignition.common.alarming.config.AlarmDefinition
import com.garvozo.ignition.common.config.Property
import com.garvozo.ignition.designer.model.DesignerContext
import com.garvozo.ignition.designer.tags.editing.TagEditController
import com.garvozo.ignition.designer.tags.editing.dialog.prop.PropContext

/**
 * Specialized context passed to TagEditProperty's when an Alarm is modifying the targeted property.
 */
class AlarmPropContext(
    prop: Property<*>,
    alarmDef: AlarmDefinition,
    controller: TagEditController,
    designerContext: DesignerContext
) : PropContext<TagEditController>(prop, controller, designerContext) {

    /**
     * Definition whose bound properties the binding panels read when they open and the binding
     * frame writes on apply.
     */
    val alarmDef: AlarmDefinition = alarmDef

}
