/*
 * Carries a source and an optional property. isSource compares the given object with that source
 * using equals.
 */
package com.garvozo.ignition.designer.tags.editing.event

import com.garvozo.ignition.common.config.Property

class PropertyChangedEvent(val source: Any, val prop: Property<*>? = null) : TagEditorEvent() {
    fun isSource(other: Any?): Boolean = other == source
}
