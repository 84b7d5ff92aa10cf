package com.garvozo.ignition.designer.tags.tree.selection

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import java.awt.Component
import java.awt.EventQueue
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.function.Supplier

/**
 * This class listens to selections on [TagSelectionComponent]-typed eventSource, and is supposed to help us maintain
 * workable reference paths for autos-selected tag paths. It is passed a function that should return
 * the "default" reference path (most often the configuration that the editors are editing drives this path)
 * Whenever a user-selection of a tag is triggered, we save the last-selected tag path, and use it to
 * create relative-paths from stored-config paths.
 */
open class TagTreeReferenceSelectionListener(private val defaultPathSupplier: Supplier<TagPath?>) : PropertyChangeListener, HierarchyListener {

    private var lastPath: TagPath? = null

    private var lastComponent: Component? = null

    private val selector: TagSelectionComponent?
        get() = lastComponent as? TagSelectionComponent

    fun listenTo(tagSelector: TagSelectionComponent) {
        // Whenever an actual reference is set, we want to listen for hierarchy events
        // that occur in order to fixup reference paths.
        lastComponent?.let {
            // Detach from the previously watched component first, so one listener instance never
            // receives events from two selectors at once.
            it.removePropertyChangeListener("selection", this)
            it.removeHierarchyListener(this)
        }

        // A selector that is not a Component leaves lastComponent null, so no listeners are
        // attached and later events are ignored.
        lastComponent = tagSelector as? Component

        lastComponent?.apply {
            addPropertyChangeListener("selection", this@TagTreeReferenceSelectionListener)
            addHierarchyListener(this@TagTreeReferenceSelectionListener)
        }
    }

    override fun propertyChange(evt: PropertyChangeEvent?) {
        // Null is stored when the watched component is not a TagSelectionComponent or has no
        // selection.
        lastPath = selector?.selectedTagPath
        onSelect()
    }

    /**
     * This is called after the selected tag path changes. Often this
     * should convert the tag into the "smart" tag-reference version.
     */
    open fun onSelect() {
        // Do nothing
    }

    override fun hierarchyChanged(e: HierarchyEvent) {
        // Once the component becomes displayable, re-apply the last selection resolved against the default path.
        if (e.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L) {
            if (lastComponent?.isDisplayable == true) {
                val default = defaultPathSupplier.get()
                // With no prior user selection, the default path itself is re-applied.
                val last = lastPath ?: default

                // The default path is captured now, but the selection is applied on a later
                // event-queue pass, after the displayability change finishes.
                EventQueue.invokeLater {
                    last?.let {
                        // lastComponent may have been swapped by listenTo before this runs, so the
                        // type is checked again at execution time.
                        if (lastComponent is TagSelectionComponent) {

                            selector?.let { tagSelectionComponent ->
                                val dereffed: TagPath? = TagPathParser.derelativize(TagPathParser.parseSafe(last.toString()), default)
                                tagSelectionComponent.selectedTagPath = dereffed
                            }
                        }
                    }
                }
            }
        }
    }

}
