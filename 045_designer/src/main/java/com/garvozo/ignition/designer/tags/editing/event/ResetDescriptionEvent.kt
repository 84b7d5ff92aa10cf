/*
 * A singleton description update whose name and text are both null.
 */
package com.garvozo.ignition.designer.tags.editing.event

object ResetDescriptionEvent : UpdateDescriptionEvent(null, null)
