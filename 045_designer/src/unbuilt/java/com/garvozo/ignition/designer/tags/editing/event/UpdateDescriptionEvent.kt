package com.garvozo.ignition.designer.tags.editing.event

/** carries a property name and its description text. */
open class UpdateDescriptionEvent(val propName: String?, val desc: String?) : TagEditorEvent()
