/*
 * Builds a two-level tree-table model of tag references: a root holding the reference list, one
 * child per reference's primary location, and one grandchild per entry in that location's
 * reference map. Cell values come from SubscriptionsTableColumns by column index, except on the
 * root, which is not a SubscriptionsTreeNode and reports null. Children are added in init blocks,
 * so the whole tree exists once the root is constructed.
 */
package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode

sealed class SubscriptionsTreeNode(userObject: Any?) : AbstractMutableTreeTableNode(userObject, true) {
    override fun getValueAt(colIndex: Int): Any? = SubscriptionsTableColumns[colIndex].getValue(this)

    override fun getColumnCount(): Int = SubscriptionsTableColumns.size()

    data class RootNode(
        val references: List<TagReference>,
    ) : AbstractMutableTreeTableNode(references, true) {
        init {
            references.forEach { ref ->
                add(LocationItem(ref.primaryLocation, ref.time, ref.count))
            }
        }

        // Sorts a copy, so references keeps its original order; every LocationItem and its
        // SubElementItem children are rebuilt rather than moved.
        fun sortBy(comparator: Comparator<TagReference>) {
            children.clear()
            references.sortedWith(comparator).forEach { ref ->
                add(LocationItem(ref.primaryLocation, ref.time, ref.count))
            }
        }

        // The root row shows no cell values.
        override fun getValueAt(colIndex: Int): Any? = null

        override fun getColumnCount(): Int = SubscriptionsTableColumns.size()
    }

    data class LocationItem(
        val location: TagReferenceLocation,
        val time: Long,
        val count: Long,
    ) : SubscriptionsTreeNode(location) {
        init {
            // Adds one SubElementItem per map entry, in the map's iteration order; an empty map
            // gives a leaf.
            location.referenceMap.entries.forEach { detail ->
                add(SubElementItem(detail))
            }
        }
    }

    /**
     * Holds the map entry rather than a copy of its key and value.
     */
    data class SubElementItem(val entry: Map.Entry<String, String>) : SubscriptionsTreeNode(entry)
}
