package com.garvozo.ignition.designer.tags.editing.event

/**
 * State change events of the tag editor.
 */
sealed class TagEditorEvent
