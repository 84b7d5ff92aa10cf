/*
 * Tag editor event carrying a property name and description text, either of which may be null.
 */
package com.garvozo.ignition.designer.tags.editing.event

open class UpdateDescriptionEvent(
    val propName: String?,
    val desc: String?
) : TagEditorEvent()
