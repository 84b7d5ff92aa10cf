/*
 * Declares the suspending operations a tag tree uses to list a node's children, fetch a tag's
 * configuration and apply a configuration diff.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.model.TagPath

interface TagSource {

    suspend fun browse(
        parent: BrowseTreeNode,
        path: TagPath,
        single: Boolean
    ): List<BrowseTreeNode>

    suspend fun getConfig(path: TagPath): TagConfigResult

    suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff)

    companion object {
        // A no-op source: browse returns a new empty list, getConfig returns a result built from
        // null and an empty list, and updateConfig does nothing.
        val Empty: TagSource = object : TagSource {
            override suspend fun browse(parent: BrowseTreeNode, path: TagPath, single: Boolean) = mutableListOf<BrowseTreeNode>()

            override suspend fun getConfig(path: TagPath) = TagConfigResult(null, emptyList())

            override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {}
        }
    }
}
