/*
 * Handles the result of a batched node description fetch: an error goes to the logger, otherwise
 * each good NodeDescription is applied to its matching node on the AWT event thread.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode.LoadingStatus
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import java.awt.EventQueue
import java.util.function.BiConsumer

internal class TagTreeNodeCompanionNodeDescriptionUpdaterExecuteClosure1x1(
    private val updater: TagTreeNodeCompanionNodeDescriptionUpdaterClosure,
    private val logError: (Throwable) -> Unit,
    private val nodes: List<TagTreeNode>,
) : BiConsumer<List<QualifiedValue>, Throwable> {

    override fun accept(values: List<QualifiedValue>?, e: Throwable?) {
        if (e != null) {
            logError(e)
        } else {
            // Apply the fetched descriptions on the event thread
            EventQueue.invokeLater {
                // Each value pairs with the node at the same index, so values[2] updates nodes[2].
                for (i in values!!.indices) {
                    // Values with bad quality, or values that are not a NodeDescription, are
                    // skipped and leave their node unchanged.
                    values[i].takeIf { it.quality.isGood }?.let { qv ->
                        (qv.value as? NodeDescription)?.let { nd ->
                            val node = nodes[i]
                            node.info?.updateDescription(nd)
                            // A node is reloaded only if it is an atomic tag, its children are
                            // already loaded, and its parent is inside a complex node.
                            if (node.tagType == TagObjectType.AtomicTag &&
                                node.childStatus == LoadingStatus.LOADED &&
                                updater.isChildOfComplexNode(node.parent)
                            ) {
                                node.reload()
                            }
                        }
                    }
                }
            }
        }
    }
}
