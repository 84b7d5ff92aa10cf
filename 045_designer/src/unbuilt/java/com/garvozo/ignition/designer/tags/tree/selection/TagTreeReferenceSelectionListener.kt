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
 * Listens for tag reference selections and resolves relative tag paths
 *
 * The last selected tag path is remembered, and once the listened component becomes displayable again the selection
 * is restored, derelativized against the path supplied by [defaultPathSupplier].
 */
open class TagTreeReferenceSelectionListener(private val defaultPathSupplier: Supplier<TagPath?>) : PropertyChangeListener, HierarchyListener {
    /**
     * Last tag path selected in the listened component
     */
    private var lastPath: TagPath? = null

    /**
     * Tracks the component we're actively listening to for tag selections
     */
    private var lastComponent: Component? = null

    /**
     * The listened component as a tag selection component, if it is one
     */
    private val selector: TagSelectionComponent?
        get() = lastComponent as? TagSelectionComponent

    /**
     * Adds this listener to the provided selector if it is a component and removes it from any previously listened to
     * component
     *
     * @param tagSelector Component that we're listening to for tag selection changes
     */
    fun listenTo(tagSelector: TagSelectionComponent) {
        // Detach from the previous component first so a stale component can no longer update the
        // remembered path or trigger a restore.
        lastComponent?.run {
            removePropertyChangeListener("selection", this@TagTreeReferenceSelectionListener)
            removeHierarchyListener(this@TagTreeReferenceSelectionListener)
        }

        // A selector that is not a Component cannot be listened to, so nothing is attached and
        // lastComponent becomes null.
        lastComponent = (tagSelector as? Component)
            ?.apply {
                addPropertyChangeListener("selection", this@TagTreeReferenceSelectionListener)
                addHierarchyListener(this@TagTreeReferenceSelectionListener)
            }
    }

    /**
     * Primary listener for capturing tag selection so we can resolve it if needed
     *
     * @param evt (ignored)
     */
    override fun propertyChange(evt: PropertyChangeEvent?) {
        // The event is ignored and the path is read from the component, so a null selection clears
        // the remembered path.
        lastPath = selector?.selectedTagPath
        onSelect()
    }

    /**
     * Override to implement any specific code that should occur after the selection has occurred
     */
    open fun onSelect() { }

    /**
     * When the listened component becomes displayable, restores the last selection derelativized against the default
     * path.
     *
     * @param e Associated hierarchy change event
     */
    override fun hierarchyChanged(e: HierarchyEvent) {
        // Only displayability changes matter here; other hierarchy changes such as showing or
        // parent changes are skipped.
        if (e.changeFlags.toInt() and HierarchyEvent.DISPLAYABILITY_CHANGED != 0) {
            if (lastComponent?.isDisplayable == true) {
                val targetPath: TagPath? = defaultPathSupplier.get()
                // With no earlier selection, the default path itself is used as the starting
                // selection.
                val startPath = lastPath ?: targetPath

                // Deferred to the event queue so the component is updated after the current
                // hierarchy event finishes.
                EventQueue.invokeLater(Runnable {
                    // Checked again inside the deferred task because listenTo may have switched to
                    // a different component before it runs.
                    if (startPath != null && lastComponent is TagSelectionComponent) {
                        selector?.run {
                            selectedTagPath = TagPathParser.parseSafe(startPath.toString())
                                .let { TagPathParser.derelativize(it, targetPath) }
                        }
                    }
                })
            }
        }
    }
}
