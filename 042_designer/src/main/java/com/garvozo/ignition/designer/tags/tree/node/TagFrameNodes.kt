/*
 * Builds the root frame nodes for the designer's tag tree and UDT tree from a provider's
 * properties, using an empty root when the properties are null. The tag root browses the provider
 * path itself, drops the UDT type from its allowed types and wraps its source so UDTs are skipped.
 * The UDT root browses the provider's "_types_" child folder and allows only folders and UDT
 * types.
 */
package com.garvozo.ignition.designer.tags.tree.node

import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.i18n.LocalizedString
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.TagProviderProps
import com.garvozo.ignition.designer.model.DesignerContext

val CLIENT_TAG_TYPE = TagTypeDescriptor(
    TagObjectType.AtomicTag,
    "client",
    LocalizedString("tags.tagtypes.atomic.client")
)

/**
 * The alarm metrics setting is read from the toggle once, when this root is built, so a later
 * toggle change does not alter this root's filter.
 */
fun newRootTagNode(context: DesignerContext, props: TagProviderProps?): RootFrameNode =
    if (props == null) EmptyRootNode(context)
    else RootFrameNode(
        context,
        props,
        NodeBrowseInfo(props.path, NodeDescription.newBuilder().name(props.name).objectType(TagObjectType.Provider)
            .build()),
        props.allowedTypes.asSequence()
            .filterNot { it.objectType == TagObjectType.UdtType }
            .toSet(),
        TagProviderSource(
            context,
            BrowseFilter().setIncludeAlarmMetrics(
                context.tagBrowser.actions.alarmMetricsToggle.alarmMetricsVisible
            )
        ).ignoreUdt()
    )

fun newRootUdtNode(context: DesignerContext, props: TagProviderProps?) =
    if (props == null) EmptyRootNode(context)
    else RootFrameNode(
        context,
        props,
        NodeBrowseInfo(
            props.path.getChildPath("_types_"),
            NodeDescription.newBuilder().name("_types_").subTypeId("_types_").objectType(TagObjectType.Folder).build()
        ),
        setOf(TagTypeDescriptor.FOLDER, TagTypeDescriptor.UDT_TYPE),
        TagProviderSource(context, BrowseFilter())
    )

/**
 * Wraps the source in a NoUdtTagSource, which the tag root uses.
 */
fun TagSource.ignoreUdt(): TagSource = NoUdtTagSource(this)
