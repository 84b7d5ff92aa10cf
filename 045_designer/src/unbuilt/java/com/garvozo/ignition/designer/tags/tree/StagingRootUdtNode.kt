/*
 * Root of the staging tree for the provider's _types_ folder. It is built as a Folder node whose
 * path is the provider path with a _types_ child appended, and whose name and subtype id are both
 * _types_.
 */
package com.garvozo.ignition.designer.tags.tree

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

class StagingRootUdtNode(
    context: DesignerContext,
    override val providerProps: TagProviderProps
) : RootStagingNode(
    context = context,
    info = NodeBrowseInfo(
        providerProps.path.getChildPath("_types_"),
        NodeDescription.newBuilder()
            .name("_types_")
            .subTypeId("_types_")
            .objectType(TagObjectType.Folder)
            .build()
    )
)
