package com.garvozo.ignition.designer.tags.editing.event

import com.garvozo.ignition.common.config.Property

/** requests selection of the given property's category */
class SelectCategoryEvent(val prop: Property<*>) : TagEditorEvent()
