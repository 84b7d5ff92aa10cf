/*
 * Roots a designer tag browse tree at one tag provider, building the root's browse info from the
 * provider's path and name, typed as Provider. Child creation goes to the parent class, except for
 * children whose first full-path component is the types folder.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class ProviderRootNode(
    context: DesignerContext,
    private val providerProps: TagProviderProps
) :
    RootFrameNode(
        context,
        NodeBrowseInfo(
            providerProps.path,
            NodeDescription.newBuilder()
                .name(providerProps.name).objectType(TagObjectType.Provider).build()
        )
    ) {
    override fun getProviderProps(): TagProviderProps {
        return providerProps
    }

    override fun createChildNode(childInfo: NodeBrowseInfo?): BrowseTreeNode? {
        // A null childInfo or path leaves this null, which matches nothing and falls through to
        // the parent.
        val pathComponent = childInfo?.getFullPath()?.getPathComponent(0)

        // the _types_ folder gets no node in this tree
        if ("_types_".equals(pathComponent, ignoreCase = true)) {
            return null
        }
        return super.createChildNode(childInfo)
    }
}
