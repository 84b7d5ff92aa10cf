/*
 * Builds a root frame node for the provider's `_types_` child path, described as a folder, and
 * limits what may be created under it to folders and UDT types regardless of provider settings.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class UdtRootNode(
    context: DesignerContext,
    override val providerProps: TagProviderProps
) : RootFrameNode(
    context,
    NodeBrowseInfo(
        providerProps.path.getChildPath("_types_"),
        NodeDescription.newBuilder()
            .name("_types_")
            .subTypeId("_types_")
            .objectType(TagObjectType.Folder)
            .build()
    )
) {
    /**
     * Ignores the provider's allowed types and any parent node, returning a new set on each call,
     * so callers may modify it.
     */
    override fun getAllowedNewObjectTypes(): Set<TagTypeDescriptor> {
        return mutableSetOf(
            TagTypeDescriptor.FOLDER,
            TagTypeDescriptor.UDT_TYPE
        )
    }
}
