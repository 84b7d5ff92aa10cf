/*
 * Builds a root frame node for one tag provider, browsing the provider's "_types_" child path and
 * describing it as a folder.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

/**
 * The browse path comes from providerProps.path, so this node sits directly under the given
 * provider's path. The name and subTypeId reuse the same literal as the path.
 */
class UdtRootNode(context: DesignerContext, override val providerProps: TagProviderProps) :
    RootFrameNode(
        context,
        NodeBrowseInfo(
            providerProps.path.getChildPath("_types_"),
            NodeDescription.newBuilder()
                .name("_types_")
                .subTypeId("_types_")
                .objectType(TagObjectType.Folder)
                .build()
        )
    )
