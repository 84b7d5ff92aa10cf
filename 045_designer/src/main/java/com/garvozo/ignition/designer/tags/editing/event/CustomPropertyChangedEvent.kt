/*
 * A table-refresh event carrying only its source object.
 */
package com.garvozo.ignition.designer.tags.editing.event

class CustomPropertyChangedEvent(source: Any) : TableRefreshEvent(source)
