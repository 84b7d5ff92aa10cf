/*
 * Builds the node tree for one tag reference, where each node's constructor creates its own
 * children, so one top-level node yields its whole subtree: references hold locations, and
 * locations hold key/value leaves.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import javax.swing.tree.DefaultMutableTreeNode

internal sealed class ReferenceDetailsTreeNode(userObject: Any?) : DefaultMutableTreeNode(userObject) {
    /**
     * Four fixed key/value leaves come first, followed by one LocationItem per location in path
     * order.
     */
    data class RawReferenceItem(val reference: TagReference) : ReferenceDetailsTreeNode(reference) {
        init {
            add(ReferenceDetailsTreeNode.SubElementItem("Path", reference.tagPath.toStringFull()))
            add(ReferenceDetailsTreeNode.SubElementItem("Type", reference.type.name))
            add(ReferenceDetailsTreeNode.SubElementItem("Quality", reference.quality.toString()))
            add(ReferenceDetailsTreeNode.SubElementItem("Time", reference.time.toString()))

            for (location in reference.referencePath.locations) {
                add(ReferenceDetailsTreeNode.LocationItem(location))
            }
        }
    }

    /**
     * Like RawReferenceItem but without the four summary leaves, so an empty location list leaves
     * it childless.
     */
    data class ReferenceItem(val reference: TagReference) : ReferenceDetailsTreeNode(reference) {
        init {
            for (location in reference.referencePath.locations) {
                add(ReferenceDetailsTreeNode.LocationItem(location))
            }
        }
    }

    data class LocationItem(val location: TagReferenceLocation) : ReferenceDetailsTreeNode(location) {
        init {
            for ((key, value) in location.entriesWithProjectResourceId()) {
                add(ReferenceDetailsTreeNode.SubElementItem(key, value))
            }
        }
    }

    /**
     * Passes null as the user object, so its content lives only in key and value.
     */
    data class SubElementItem(val key: String, val value: String) : ReferenceDetailsTreeNode(null)
}
