/*
 * Wraps a TagConfiguration as a browse tree node and reads its path, type, name and value source
 * straight from that configuration, writing path changes back into it. Only Folder-typed nodes
 * pass child additions and removals on to the superclass; for other types those calls do nothing.
 * updateChildPaths carries a folder's new path down to its descendants after a rename.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.config.TagConfiguration
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagPath

class StagingNode(val config: TagConfiguration, parent: BrowseTreeNode) : AbstractStagingNode(null, parent) {
    var committed = false

    override fun getTagPath(): TagPath? {
        return config.path
    }

    fun setTagPath(newTagPath: TagPath) {
        config.path = newTagPath
    }

    override fun getTagType(): TagObjectType {
        return config.type
    }

    /**
     * Unchecked cast of the ValueSource property: a missing entry gives null, while a non-String
     * value would throw ClassCastException.
     */
    val subId: String?
        get() = config.tagProperties[WellKnownTagProps.ValueSource] as String?

    override fun toString(): String {
        return config.name
    }

    override fun getName(): String {
        return config.name
    }

    override fun addChildNode(node: BrowseTreeNode) {
        if (config.type == TagObjectType.Folder) super.addChildNode(node)
    }

    override fun removeChildren(nodes: List<BrowseTreeNode>) {
        if (config.type == TagObjectType.Folder) super.removeChildren(nodes)
    }

    /**
     * Depth-first rewrite where each StagingNode child gets parentPath plus its own name, so
     * parent a/b with child c becomes a/b/c, and folder children repeat this with their new path.
     * A null parentPath leaves every child unchanged, and children that are not StagingNodes are
     * skipped.
     */
    fun updateChildPaths(parentPath: TagPath?) {
        if (tagType != TagObjectType.Folder) return
        for (node in children()) {
            if (node is StagingNode) {
                (parentPath?.getChildPath(node.name))?.let { newPath: TagPath ->
                    node.setTagPath(newPath)
                    if (TagObjectType.Folder == node.tagType) node.updateChildPaths(newPath)
                }
            }
        }
    }
}
