/*
 * Sealed base type for tag editor events; subclasses must stay in this package and module.
 */
package com.garvozo.ignition.designer.tags.editing.event

sealed class TagEditorEvent
