package com.garvozo.ignition.designer.tags.editing.event

abstract class TableRefreshEvent(val source: Any) : TagEditorEvent()
{
    /**
     * @return true if the object being edited is triggering this event, false if the object calling it is something else
     */
    fun isSource(other: Any?): Boolean
    {
        // Equality uses the source's equals, so an equal but distinct object also counts as the
        // source.
        return other == source
    }
}
