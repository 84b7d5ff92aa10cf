/*
 * Tracks whether a tag-tree folder holds staged content, either directly or somewhere beneath it,
 * and keeps the ancestor folders' flags current. Each add or remove compares the flag before and
 * after the change. Only when the flag actually flips does the parent folder re-scan its own child
 * folders. The re-scan climbs the tree one level at a time and stops at the first ancestor whose
 * flag does not change.
 */
package com.garvozo.ignition.designer.tags.tree.node.staging

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.creator.TagCreatorSession
import com.garvozo.ignition.designer.tags.tree.node.TagSource
import kotlin.sequences.asSequence
import kotlin.sequences.filterIsInstance

class ImmutableFolderNode(
    session: TagCreatorSession,
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode?
) : StagingNode(session, info, tagSource, parent) {

    var hasStagedChildren: Boolean = false
        set(value) {
            field = value
        }
        get() {
            // True if a child folder reported staged content or a child was added directly, so
            // setting false has no effect while the direct list is non-empty.
            return field || stagedChildren.isNotEmpty()
        }

    private val stagedChildren = mutableListOf<BrowseTreeNode>()

    // Track added/removed children so that a change in staged state is propagated to the parent folder.
    override fun addChildNode(node: BrowseTreeNode) {
        val old = hasStagedChildren
        super.addChildNode(node)
        stagedChildren.add(node)

        if (old != hasStagedChildren) {
           (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        val old = hasStagedChildren
        super.removeChildren(nodes)
        // Drops the removed nodes from the direct list so the getter can turn false once none
        // remain.
        stagedChildren.removeAll(nodes)
        if (old != hasStagedChildren) {
            (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }

    private fun evaluateChildren() {
        val old = hasStagedChildren
        // Only child folders of this class are checked, so a staged node under B flips B, B
        // re-scans its parent A, and A flips if it was false.
        hasStagedChildren = children().asSequence()
            .filterIsInstance<ImmutableFolderNode>()
            .any {
                it.hasStagedChildren
            }

        if (old != hasStagedChildren) {
            (parent as? ImmutableFolderNode)?.evaluateChildren()
        }
    }
}
