/*
 * A base for events that carry a source; isSource tests equality with it.
 */
package com.garvozo.ignition.designer.tags.editing.event

abstract class TableRefreshEvent(val source: Any) : TagEditorEvent() {
    fun isSource(other: Any?): Boolean = other == source
}
