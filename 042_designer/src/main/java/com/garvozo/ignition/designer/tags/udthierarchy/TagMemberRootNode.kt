/*
 * Defines a tree root node that allows no new object types, returns the no-rights edit value and
 * reports no parent.
 */
package com.garvozo.ignition.designer.tags.udthierarchy

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.EditRights
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.designer.tags.tree.node.AbstractTagTreeNode
import com.garvozo.ignition.designer.tags.tree.node.TagSource

class TagMemberRootNode(info: NodeBrowseInfo?, source: TagSource) :
     AbstractTagTreeNode(info, source) {
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor> = mutableSetOf()
    override fun getEditRights(): EditRights = EditRights.noRights()

    /**
     * A null parent ends any upward walk through ancestors at this node.
     */
    override fun getParent(): BrowseTreeNode? = null
}
