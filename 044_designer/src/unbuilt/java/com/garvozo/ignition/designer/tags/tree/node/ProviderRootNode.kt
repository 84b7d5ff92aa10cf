/*
 * Root node of one tag provider's tree, built with a generated Provider-type description named
 * after the provider and located at its path. It keeps the provider props so the allowed new
 * object types come from the provider. It hides the _types_ top-level folder from its children and
 * never offers UDT types for creation here.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class ProviderRootNode(
    context: DesignerContext,
    providerProps: TagProviderProps,
) : RootFrameNode(
    context,
    NodeBrowseInfo(
        providerProps.path,
        NodeDescription.newBuilder()
            .name(providerProps.name)
            .objectType(TagObjectType.Provider)
            .build(),
    ),
) {

    private val props = providerProps

    override fun createChildNode(childInfo: NodeBrowseInfo?): BrowseTreeNode? {
        // Only the first path component is checked, case-insensitively, so "_Types_" is skipped
        // too; a null child info gives a null folder name and falls through to super.
        val topFolder: String? = childInfo?.fullPath?.getPathComponent(0)
        if ("_types_".equals(topFolder, ignoreCase = true)) {
            return null // the _types_ folder is ignored
        }
        return super.createChildNode(childInfo)
    }

    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor>? =
        getProviderProps().getAllowedTypes().filterNotTo(mutableSetOf()) { it.objectType == TagObjectType.UdtType }

    override fun getProviderProps(): TagProviderProps = props
}
