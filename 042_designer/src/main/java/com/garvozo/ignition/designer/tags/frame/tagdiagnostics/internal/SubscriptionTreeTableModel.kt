package com.garvozo.ignition.designer.tags.frame.tagdiagnostics.internal

import com.garvozo.ignition.common.tags.config.model.TagReference
import org.jdesktop.swingx.treetable.DefaultTreeTableModel

/**
 * The references of one location selection: one row per reference location, with its reference
 * map entries as child rows. Read-only.
 */
internal class SubscriptionTreeTableModel(references: List<TagReference>) :
    DefaultTreeTableModel(SubscriptionsTreeNode.RootNode(references), SubscriptionsTableColumns.entries.map { it.title }) {

    // Declaring Date for the time column is what makes the table pick the panel's time renderer
    // for it.
    override fun getColumnClass(column: Int): Class<*> = SubscriptionsTableColumns[column].clazz

    override fun isCellEditable(node: Any?, column: Int): Boolean = false
}
