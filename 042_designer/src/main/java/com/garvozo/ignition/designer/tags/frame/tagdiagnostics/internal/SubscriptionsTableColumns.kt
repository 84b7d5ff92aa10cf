package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.designer.ext.getI18n
import java.util.Date

/**
 * Columns of the active subscriptions table. The declaration order fixes the column indexes: the
 * location column holds the tree, a location item shows when and how often it subscribed, and the
 * entries of its reference map show as "key: value" rows below it.
 */
enum class SubscriptionsTableColumns(val clazz: Class<*>, var width: Int) {
    Location(TagReferenceLocation::class.java, 900),
    Time(Date::class.java, 240),
    /**
     * The boxed class, since a count cell holds a java.lang.Long rather than a primitive.
     */
    Count(Long::class.javaObjectType, 90);

    /**
     * The bundle key is built from the entry name, so renaming an entry changes its key.
     */
    val title = getI18n("TagDiagnostics.Tab.ActiveSubscriptions.Columns.$name")

    fun getValue(node: SubscriptionsTreeNode): Any? = when (node) {
        is SubscriptionsTreeNode.LocationItem -> when (this) {
            Location -> node.location
            // node.time is taken as epoch milliseconds, the unit Date expects.
            Time -> Date(node.time)
            Count -> node.count
        }
        is SubscriptionsTreeNode.SubElementItem -> when (this) {
            Location -> "${node.entry.key}: ${node.entry.value}"
            // Map entry rows leave time and count blank.
            Time, Count -> null
        }
    }

    companion object {
        operator fun get(index: Int): SubscriptionsTableColumns = entries[index]

        fun size(): Int = entries.size
    }
}
