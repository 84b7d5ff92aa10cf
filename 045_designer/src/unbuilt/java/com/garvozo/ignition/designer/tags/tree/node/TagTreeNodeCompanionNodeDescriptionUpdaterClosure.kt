package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode

/**
 * Collects the nodes it is given and reads their node descriptions in a single batch
 */
class TagTreeNodeCompanionNodeDescriptionUpdaterClosure : TagTreeNode.Companion.NodeUpdater<TagTreeNode<*>> {
    /**
     * Written inside synchronized add and execute, so at most one run is pending; cleared in
     * execute's finally so the next add schedules again.
     */
    @Volatile
    private var scheduled: Boolean = false

    /**
     * Insertion-ordered set: a node added twice before the run is read once, and reads keep the
     * order nodes arrived in.
     */
    private val nodesToUpdate: MutableSet<TagTreeNode<*>> = LinkedHashSet<TagTreeNode<*>>()

    @Synchronized
    override fun add(node: TagTreeNode<*>) {
        nodesToUpdate.add(node)
        if (!scheduled) {
            scheduled = true
            // Only the first add of a batch schedules; later adds within the 250 ms join the same
            // read.
            node.treeModel.context.executionManager.executeOnce(::execute, 250L)
        }
    }

    /**
     * This method is run on some execution-manager thread, 250 ms after the first pending node was added
     */
    @Synchronized
    private fun execute() {
        val logError = NodeDescriptionUpdateErrorLogger
        try {
            TagTreeNode.log.trace("Executing NodeDescriptionUpdate for ${nodesToUpdate.size} nodes")

            // All nodes in one batch are assumed to share the context of the first; an empty set
            // would throw here and be logged.
            val context = nodesToUpdate.first().treeModel.context
            val tagManager = context.tagManager
            // copying this to a list ensures the list can't be modified while we're operating on it
            val nodes = nodesToUpdate.toList()
            // One path per node, so the callback can pair each result with nodes by index.
            val readPaths = nodes.map { PropertyAlteredTagPath(it.tagPath, RuntimeTagProps.NodeDescription) }
            tagManager
                .readAsync(readPaths)
                .whenComplete(TagTreeNodeCompanionNodeDescriptionUpdaterExecuteClosure1x1(this, logError, nodes))
        } catch (e: Exception) {
            logError(e)
        } finally {
            scheduled = false
            // Runs even when scheduling the read failed, so a failing batch is dropped rather than
            // retried.
            nodesToUpdate.clear()
        }
    }

    /**
     * Checks parent nodes to see if any of them are a [complex tag][TagObjectType.isComplexTag]
     * This could be a UDT or an Array of UDTs
     */
    internal fun isChildOfComplexNode(parent: BrowseTreeNode<*>?): Boolean {
        var current = parent
        // Walks upward until a node with no tag type, such as a root, ends the search.
        while (current?.tagType != null) {
            if (current.tagType.isComplexTag) {
                return true
            } else {
                current = current.parent
            }
        }
        return false
    }
}
