/*
 * A table-refresh event that carries only its source object.
 */
package com.garvozo.ignition.designer.tags.editing.event

class PropertyTableModelChangedEvent(source: Any) : TableRefreshEvent(source)
