package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor

/**
 * A folder of UDT definitions: it holds only definitions and folders of definitions, and is drawn
 * with the UDT folder icon.
 */
open class TypeFolderNode(
    info: NodeBrowseInfo?,
    tagSource: TagSource,
    parent: BrowseTreeNode,
) : FolderNode(info, tagSource, parent) {

    /**
     * New objects in this folder are limited to folders and UDT definitions; other tag types
     * cannot be created here.
     */
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor> =
        setOf(TagTypeDescriptor.FOLDER, TagTypeDescriptor.UDT_TYPE)
}
