/*
 * Provider-level root of the staging tree, described by a browse info whose path and name come
 * from the provider properties and whose object type is Provider.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class StagingRootProviderNode(
    context: DesignerContext,
    override val providerProps: TagProviderProps
) : RootStagingNode(
    context = context,
    info = NodeBrowseInfo(
        providerProps.path,
        NodeDescription.newBuilder()
            .name(providerProps.name)
            .objectType(TagObjectType.Provider)
            .build()
    )
) {

    // The _types_ folder is left out of the provider tree
    override fun createChildNode(childInfo: NodeBrowseInfo?): BrowseTreeNode? {
        // The first path component is compared case-insensitively, so a child under _types_ or
        // _TYPES_ yields null instead of a node. A null childInfo or path makes the comparison
        // false and falls through to the superclass.
        return if ("_types_".equals(childInfo?.fullPath?.getPathComponent(0), ignoreCase = true))
            null
        else
            super.createChildNode(childInfo)
    }
}
