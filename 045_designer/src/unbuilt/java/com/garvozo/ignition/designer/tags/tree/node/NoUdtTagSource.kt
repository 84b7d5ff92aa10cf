/*
 * Wraps another tag source and passes config reads and updates straight through to it. From browse
 * results, it drops each node whose path starts with the _types_ component.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.config.BoundPropertySetDiff
import com.garvozo.ignition.common.tags.model.TagPath

/**
 * Filters out UdtDefinition nodes from the tree browse.
 */
class NoUdtTagSource(private val tagSource: TagSource) : TagSource {

    override suspend fun getConfig(path: TagPath): TagConfigResult {
        return tagSource.getConfig(path)
    }

    override suspend fun updateConfig(path: TagPath, config: BoundPropertySetDiff) {
        tagSource.updateConfig(path, config);
    }

    override suspend fun browse(parent: BrowseTreeNode, path: TagPath, single: Boolean): List<BrowseTreeNode> {
        val nodes: List<BrowseTreeNode> = tagSource.browse(parent, path, single)

        // The match ignores case, so _TYPES_ is dropped too. A node with a null path or first
        // component is kept.
        return nodes.filterNot { "_types_".equals(it.tagPath?.getPathComponent(0), ignoreCase = true) }.toMutableList()
    }
}
