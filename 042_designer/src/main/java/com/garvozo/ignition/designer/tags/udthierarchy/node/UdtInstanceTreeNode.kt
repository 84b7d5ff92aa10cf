package com.garvozo.ignition.designer.tags.udthierarchy.node

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.designer.tags.udthierarchy.node.loader.NodeLoader

/**
 * The first child of a UDT definition in the hierarchy tree; its children are the instances of
 * that definition. It carries the definition's browse info, so [loader] queries by the
 * definition's type id.
 */
internal class UdtInstanceTreeNode private constructor(
    parent: UdtTreeNode,
    loader: NodeLoader<NodeBrowseInfo, UdtTreeNode>,
) : UdtTreeNode(parent, parent.getInfo(), loader) {

    /**
     * Before loading it is never a leaf, so it shows as expandable. Once loaded, it is a leaf only
     * if no instance is visible.
     */
    override fun isLeaf(): Boolean = state is State.Loaded && state.visible.isEmpty()

    override fun getAllowsChildren(): Boolean = true

    /**
     * Labelled with a localized text, not the name of the definition whose info it shares.
     */
    override fun toString(): String = BundleUtil.i18n("UdtHierarchy.Instances")

    companion object {
        // The constructor is private, so every instances node is made here and always has a
        // UdtTreeNode parent.
        fun create(parent: UdtTreeNode, loader: NodeLoader<NodeBrowseInfo, UdtTreeNode>): UdtInstanceTreeNode =
            UdtInstanceTreeNode(parent, loader)
    }
}
