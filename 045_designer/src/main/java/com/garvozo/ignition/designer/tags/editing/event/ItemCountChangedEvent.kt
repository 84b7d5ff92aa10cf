/*
 * A stateless singleton event, so every use shares one instance.
 */
package com.garvozo.ignition.designer.tags.editing.event

object ItemCountChangedEvent : TagEditorEvent()
