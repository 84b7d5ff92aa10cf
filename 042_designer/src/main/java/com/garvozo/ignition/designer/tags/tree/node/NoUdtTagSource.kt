/*
 * Passes config reads and writes straight through to the wrapped source and filters only browse
 * results, dropping every node whose path starts with the `_types_` folder.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.model.TagPath

/**
 * Wraps a [TagSource] and hides the `_types_` folder from browse results.
 */

class NoUdtTagSource(
    private val tagSource: TagSource
) : TagSource {
    override suspend fun getConfig(path: TagPath): TagConfigResult {
        return tagSource.getConfig(path)
    }

    override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {
        tagSource.updateConfig(path, config)
    }

    /**
     * A node is dropped when its first path component equals `_types_` in any letter case, so
     * `_Types_/Motor` is removed. A node with a null tagPath compares against null, never matches,
     * and is kept.
     */
    override suspend fun browse(
        parent: BrowseTreeNode,
        path: TagPath,
        single: Boolean
    ): MutableList<BrowseTreeNode> = tagSource.browse(parent, path, single).filter { n: BrowseTreeNode ->
        !"_types_".equals(
            n.tagPath?.getPathComponent(0),
            ignoreCase = true
        )
    }.toMutableList()
}
