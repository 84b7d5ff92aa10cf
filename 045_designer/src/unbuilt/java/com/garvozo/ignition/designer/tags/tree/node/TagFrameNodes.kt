package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.i18n.LocalizedString
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.model.DesignerContext

/**
 * Creates a new root node for the given context and provider.
 *
 * @param context the designer context to use
 * @param props the tag provider props to represent. An [EmptyRootNode] is created if this parameter is null.
 * @return the new root node
 */
fun newRootTagNode(context: DesignerContext, props: TagProviderProps?): RootFrameNode = when (props) {
    // A null provider yields an empty root instead of failing.
    null -> EmptyRootNode(context)
    else -> {
        val rootNodeDescription = NodeBrowseInfo(props.path, NodeDescription.newBuilder().apply {
            objectType(TagObjectType.Provider)
            name(props.name)
        }.build())
        // UDT types are dropped from the allowed types, and the source below is wrapped to skip
        // UDTs, since the UDT tree is rooted separately.
        val allowedNodeTypes = props.allowedTypes.filterNot { it.objectType == TagObjectType.UdtType }.toSet()
        RootFrameNode(context, props, rootNodeDescription, allowedNodeTypes, TagProviderSource(context).ignoreUdt())
    }
}

fun newRootUdtNode(context: DesignerContext, props: TagProviderProps?): RootFrameNode = when (props) {
    null -> EmptyRootNode(context)
    else -> {
        // The UDT root is the "_types_" folder under the provider path, and it permits only
        // folders and UDT types.
        val rootNodeDescription = NodeBrowseInfo(props.path.getChildPath("_types_"), NodeDescription.newBuilder().apply {
            objectType(TagObjectType.Folder)
            name("_types_")
            subTypeId("_types_")
        }.build())
        RootFrameNode(
            context,
            props,
            rootNodeDescription,
            setOf(TagTypeDescriptor.FOLDER, TagTypeDescriptor.UDT_TYPE),
            TagProviderSource(context)
        )
    }
}

/**
 * Returns a new TagSource that will not include UDTs in its results.
 */
fun TagSource.ignoreUdt(): TagSource = NoUdtTagSource(this)

val CLIENT_TAG_TYPE = TagTypeDescriptor(
    TagObjectType.AtomicTag,
    "client",
    LocalizedString("tags.tagtypes.atomic.client")
)

/**
 * Private to this file; nothing in this file writes to it.
 */
private val log = LoggerEx.newBuilder().build("TagFrameNodes")
