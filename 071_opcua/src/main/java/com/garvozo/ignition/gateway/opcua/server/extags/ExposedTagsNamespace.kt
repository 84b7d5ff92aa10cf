/*
 * Exposes gateway tags as an OPC UA namespace at a fixed index, where any NodeId whose string
 * identifier parses as a tag path stands for that tag. Only one static node, the Tag Providers
 * folder, is stored in the node manager; every other node's references and attributes are computed
 * on request from the tag manager, with a shared description cache that browsing fills and reads
 * consume. Browse, read and write calls block the server thread on coroutines owned by one
 * supervisor job, which shutdown cancels. Monitored items on tag values subscribe to tag change
 * events directly, while every other monitored item goes through the Milo SubscriptionModel.
 * onStartup must run before any browse, because the Tag Providers folder is created there.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.common.collect.ImmutableList
import com.google.common.collect.Maps
import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig
import com.garvozo.ignition.common.browsing.BrowseFilter
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.sqltags.model.TagProp
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps
import com.garvozo.ignition.common.tags.config.types.TagObjectType
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.common.user.AuthenticatedUser
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.OpcUaModuleContext
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServer
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.core.ValueRank
import org.eclipse.milo.opcua.sdk.server.AccessContext
import org.eclipse.milo.opcua.sdk.server.AddressSpace
import org.eclipse.milo.opcua.sdk.server.AttributeReader
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.items.DataItem
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.Namespace
import org.eclipse.milo.opcua.sdk.server.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaServerNode
import org.eclipse.milo.opcua.sdk.server.util.SubscriptionModel
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.OpcUaDataType
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit

/**
 * Registers its namespace URI as soon as it is constructed, but is only registered with the
 * server's address space manager between onStartup and onShutdown.
 */
class ExposedTagsNamespace(
    private val moduleContext: OpcUaModuleContext,
    ignitionServer: IgnitionOpcUaServer,
) : AbstractLifecycle(),
    AddressSpaceFragment,
    Namespace {
    internal val logger: Logger = LoggerFactory.getLogger("opcua.gateway.ExposedTagsNamespace")

    internal val context: GatewayContext = OpcUaModule.context

    private val server: OpcUaServer = ignitionServer.server

    /**
     * Holds at most 10,000 descriptions, each dropped two minutes after it was last put, so a
     * description used by a read can be up to two minutes older than the tag's configuration.
     * browseTag fills it with child descriptions and readNodeDescriptions with descriptions it had
     * to fetch.
     */
    private val nodeDescriptionCache: Cache<TagPath, NodeDescription> =
        CacheBuilder.newBuilder().maximumSize(10_000).expireAfterWrite(2, TimeUnit.MINUTES).build()

    /**
     * Every request below runs as a child of this job, so onShutdown can cancel and await them
     * all; as a supervisor, one failed child does not cancel the others.
     */
    private val supervisor: CompletableJob = SupervisorJob()
    private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    /**
     * Holds a listener for each monitored item that reads a tag value; entries are added when
     * items are created and removed, with their listener shut down, when items are deleted.
     */
    private val subscribedDataItems: ConcurrentMap<DataItem, SubscribedTagValue> = Maps.newConcurrentMap()

    /**
     * Receives only the monitored items that are not tag values, so their handling stays apart
     * from the direct tag subscriptions.
     */
    private val subscriptionModel = SubscriptionModel(server, this)

    /**
     * Matches on namespace index alone, so the server sends every NodeId in namespace 2 here,
     * whatever its identifier.
     */
    private val addressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId -> nodeId.namespaceIndex == namespaceIndex }

    /**
     * Holds only the Tag Providers folder; tag nodes are never added, so lookups here return null
     * for them and fall through to the tag-based code paths.
     */
    internal val nodeManager = UaNodeManager()

    private val nodeContext =
        object : UaNodeContext {
            override fun getServer(): OpcUaServer = this@ExposedTagsNamespace.server

            override fun getNodeManager(): UaNodeManager = this@ExposedTagsNamespace.nodeManager
        }

    internal val tagManager: GatewayTagManager = context.tagManager

    /**
     * Assigned only in onStartup; browsing before startup would throw because this is still
     * uninitialized.
     */
    private lateinit var tagProvidersFolder: UaNode

    init {
        // Done at construction rather than at startup, so the index-to-URI mapping is in the table
        // before any request can name this namespace.
        server.namespaceTable.set(NAMESPACE_INDEX, NAMESPACE_URI)
    }

    override fun onStartup() {
        tagProvidersFolder =
            UaFolderNode(
                nodeContext,
                NodeId(namespaceIndex, "Tag Providers"),
                QualifiedName(namespaceIndex, "Tag Providers"),
                LocalizedText.english("Tag Providers"),
            )

        // Putting the folder in the node manager lets browse and readNodes find it without asking
        // the tag manager.
        nodeManager.addNode(tagProvidersFolder)

        // The inverse Organizes reference to the Objects folder lets a browse of this folder lead
        // back up to Objects.
        tagProvidersFolder.addReference(
            Reference(
                tagProvidersFolder.nodeId,
                NodeIds.Organizes,
                NodeIds.ObjectsFolder.expanded(),
                Reference.Direction.INVERSE,
            ),
        )

        server.addressSpaceManager.register(this)
        server.addressSpaceManager.register(nodeManager)

        // Started only after both registrations, so the items it samples are already routable to
        // this namespace.
        subscriptionModel.startup()
    }

    override fun onShutdown() {
        logger.info("Shutting down ExposedTagsNamespace...")

        // Each tag listener is unsubscribed while the tag manager is still reachable; the entries
        // themselves stay in the map.
        for (it in subscribedDataItems.values) {
            it.shutdown()
        }

        // Cancels in-flight browse, read and write coroutines and waits for them; the job is not
        // recreated, so any later request runs in an already cancelled context.
        runBlocking {
            supervisor.cancelAndJoin()
        }

        server.addressSpaceManager.unregister(this)
        server.addressSpaceManager.unregister(nodeManager)

        // The subscription model is stopped last, after this namespace is no longer registered.
        subscriptionModel.shutdown()

        logger.info("Shutdown of ExposedTagsNamespace complete.")
    }

    override fun getNamespaceUri(): String {
        return NAMESPACE_URI
    }

    override fun getNamespaceIndex(): UShort {
        return NAMESPACE_INDEX
    }

    override fun getFilter(): AddressSpaceFilter {
        return addressSpaceFilter
    }

    /**
     * Returns only references held by the node manager, so the provider and tag references that
     * browse computes are not part of this result.
     */
    override fun gather(
        context: AddressSpace.BrowseContext,
        view: ViewDescription,
        nodeId: NodeId,
    ): AddressSpace.ReferenceResult.ReferenceList {
        logger.debug("gather: $nodeId")
        return AddressSpace.ReferenceResult.of(nodeManager.getReferences(nodeId))
    }

    override fun browse(
        context: AddressSpace.BrowseContext,
        view: ViewDescription,
        nodeIds: List<NodeId>,
    ): List<AddressSpace.ReferenceResult> {
        // With no session, securityContext later falls back to the system context for the tag
        // browse.
        val session = context.session.orElse(null)

        // Each node is browsed on its own, so one unknown node does not fail the others.
        return nodeIds.map { nodeId ->
            logger.debug("Browsing nodeId=$nodeId")

            try {
                // Blocks the calling server thread until the suspending browse finishes; passing
                // the scope's context makes that coroutine a child of the supervisor job.
                AddressSpace.ReferenceResult.of(runBlocking(coroutineScope.coroutineContext) { browse(session, nodeId) })
            } catch (t: Throwable) {
                // Every failure, including the UaException that browseTag throws for unknown or
                // unreadable paths, becomes an unknown result for just this node.
                logger.debug("browse failed: $nodeId", t)
                AddressSpace.ReferenceResult.unknown()
            }
        }
    }

    /**
     * Looks first in the node manager and falls back to browseTag only when the node is not stored
     * there. For the Tag Providers folder, the stored references are followed by one forward
     * Organizes reference per provider, built at browse time from the current provider list, so a
     * provider named default yields a target NodeId with the identifier "[default]".
     */
    private suspend fun browse(
        session: Session?,
        nodeId: NodeId,
    ): List<Reference> {
        val node: UaNode? = nodeManager.get(nodeId)
        val references =
            if (node != null) {
                if (node.nodeId == tagProvidersFolder.nodeId) {
                    // Only include references to Tag Providers that can be represented as browse paths.
                    val validProviders = tagManager.tagProviders.filter { TagPathParser.parseSafe("[${it.name}]") != null }

                    node.references +
                        validProviders.map { tagProvider ->
                            Reference(
                                nodeId,
                                NodeIds.Organizes,
                                NodeId(NAMESPACE_INDEX, "[${tagProvider.name}]").expanded(),
                                Reference.Direction.FORWARD,
                            )
                        }
                } else {
                    node.references
                }
            } else {
                null
            }

        // The result is null only when the node manager lacks the node, so stored nodes are never
        // re-browsed as tags.
        return references ?: browseTag(session, nodeId)
    }

    /**
     * Builds a tag node's references in three parts: forward references to its children, one
     * inverse reference to its parent, and a HasTypeDefinition reference. The tag is first browsed
     * under the session's security context, so a path the session cannot browse, or a browse of
     * non-Good quality, is reported as an unknown node.
     */
    internal suspend fun browseTag(
        session: Session?,
        nodeId: NodeId,
    ): List<Reference> {
        // An identifier such as "[default]Folder/Tag" parses to a tag path; numeric or unparsable
        // identifiers end here as Bad_NodeIdUnknown.
        val tagPath = parseTagPath(nodeId) ?: throw UaException(StatusCodes.Bad_NodeIdUnknown)

        val parentTagPath = tagPath.parentPath

        val results: Results<NodeDescription> =
            tagManager.browseAsync(tagPath, BrowseFilter.NONE, securityContext(session)).await()

        if (results.resultQuality.isNotGood) {
            throw UaException(StatusCodes.Bad_NodeIdUnknown)
        }

        // Both object types come from one batched description lookup, in input order; if either
        // path has no description or object type, the whole browse fails as an unknown node.
        val objectTypes: List<TagObjectType> = readTagObjectTypes(listOf(tagPath, parentTagPath))

        val tagObjectType = objectTypes[0]
        val parentTagObjectType = objectTypes[1]

        // Folders and providers get FolderType, atomic tags BaseDataVariableType and UDT instances
        // BaseObjectType; any other object type gets no type definition reference.
        val typeDefinitionReference =
            when (tagObjectType) {
                TagObjectType.Folder, TagObjectType.Provider -> Reference(
                    nodeId,
                    NodeIds.HasTypeDefinition,
                    NodeIds.FolderType.expanded(),
                    true,
                )

                TagObjectType.AtomicTag -> Reference(
                    nodeId,
                    NodeIds.HasTypeDefinition,
                    NodeIds.BaseDataVariableType.expanded(),
                    true,
                )

                TagObjectType.UdtInstance -> Reference(
                    nodeId,
                    NodeIds.HasTypeDefinition,
                    NodeIds.BaseObjectType.expanded(),
                    true,
                )

                else -> null
            }

        // The inverse reference type matches the forward one a parent gives its children below:
        // Organizes under folders and providers, HasComponent under atomic tags and UDT instances.
        // Other parent types yield no parent reference.
        val parentReference =
            when (parentTagObjectType) {
                TagObjectType.Folder -> Reference(
                    nodeId,
                    NodeIds.Organizes,
                    NodeId(NAMESPACE_INDEX, parentTagPath.toStringFull()).expanded(),
                    false,
                )

                // A provider's parent path is the provider itself, so the provider is organized
                // under the shared Tag Providers folder and a tag whose parent is a provider under
                // that provider's NodeId, matching the forward references of both.
                TagObjectType.Provider -> Reference(
                    nodeId,
                    NodeIds.Organizes,
                    if (tagObjectType == TagObjectType.Provider) {
                        tagProvidersFolder.nodeId.expanded()
                    } else {
                        NodeId(NAMESPACE_INDEX, parentTagPath.toStringFull()).expanded()
                    },
                    false,
                )

                TagObjectType.AtomicTag, TagObjectType.UdtInstance -> Reference(
                    nodeId,
                    NodeIds.HasComponent,
                    NodeId(NAMESPACE_INDEX, parentTagPath.toStringFull()).expanded(),
                    false,
                )

                else -> null
            }

        // Children named "_types_" and children of DataSet type are left out of every browse
        // result.
        val childDescriptions: List<NodeDescription> =
            results.results.orEmpty()
                .filterNot { it.name == "_types_" }
                .filterNot { it.dataType == DataType.DataSet }

        val childReferences =
            childDescriptions.map { childDescription ->
                val targetNodeId = NodeId(NAMESPACE_INDEX, "${nodeId.identifier}/${childDescription.name}")

                // Caching the child's description here lets a later read of that child skip a tag
                // manager round trip, as long as the new identifier parses.
                parseTagPath(targetNodeId)?.let { targetTagPath ->
                    nodeDescriptionCache.put(targetTagPath, childDescription)
                }

                // Children whose object type matches neither branch yield null and are dropped by
                // the final filter.
                when (childDescription.objectType) {
                    TagObjectType.Folder, TagObjectType.Provider ->
                        Reference(
                            nodeId,
                            NodeIds.Organizes,
                            targetNodeId.expanded(),
                            Reference.Direction.FORWARD,
                        )

                    TagObjectType.AtomicTag, TagObjectType.UdtInstance ->
                        Reference(
                            nodeId,
                            NodeIds.HasComponent,
                            targetNodeId.expanded(),
                            Reference.Direction.FORWARD,
                        )

                    else -> null
                }
            }

        // The order is children first, then the parent reference, then the type definition; null
        // entries are removed.
        return (childReferences + listOf(parentReference, typeDefinitionReference)).filterNotNull()
    }

    override fun read(
        context: AddressSpace.ReadContext,
        maxAge: Double?,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> =
        try {
            // The whole read is handed to ReadRequestTask, which receives this namespace, and the
            // server thread is blocked until it returns.
            runBlocking(coroutineScope.coroutineContext, block = ReadRequestTask(readValueIds, context, this, timestamps))
        } catch (t: Throwable) {
            logger.error("uncaught Throwable during read", t)
            // A UaException found in the cause chain keeps its own status code.
            val status = UaException.extract(t).map { it.statusCode }.orElse(StatusCode(StatusCodes.Bad_InternalError))
            // On failure every requested item gets the same status, so the result list still has
            // one entry per ReadValueId.
            readValueIds.map { DataValue(status) }
        }

    /**
     * Serves reads of nodes stored in the node manager through Milo's AttributeReader; ids that
     * are not stored, or are not server nodes, get Bad_NodeIdUnknown, and results keep the request
     * order.
     */
    internal fun readNodes(
        context: AccessContext,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> =
        readValueIds.map { readValueId ->
            (nodeManager.get(readValueId.nodeId) as? UaServerNode)?.let { node ->
                AttributeReader.readAttribute(
                    context,
                    node,
                    readValueId.attributeId,
                timestamps,
                    readValueId.indexRange,
                    readValueId.dataEncoding,
                )
            } ?: DataValue(StatusCodes.Bad_NodeIdUnknown)
        }

    /**
     * Splits the ids by a status key and hands each group to a ReadStatusGroup made for that key.
     * The checks run in a fixed order: an unknown attribute id first, then any index range, then
     * whether the NodeId parses to a tag path with no property or the Value property. Ids that
     * pass every check get the key 0.
     */
    internal suspend fun readTagsStage1(
        session: Session?,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> =
        groupMapCollateSuspending(
            readValueIds,
            { readValueId: ReadValueId ->
                when {
                    AttributeId.from(readValueId.attributeId).isEmpty -> StatusCodes.Bad_AttributeIdInvalid
                    // The attribute check comes first, so an id with both an invalid attribute id
                    // and an index range is keyed Bad_AttributeIdInvalid.
                    readValueId.indexRange != null -> 2151481344L
                    else -> {
                        val tagPath = parseTagPath(readValueId.nodeId)
                        // A path with no property, or with the Value property, passes; a path
                        // naming any other property is keyed Bad_NodeIdUnknown.
                        if (tagPath != null && tagPath.isPropertyAllowed()) {
                            0L
                        } else {
                            StatusCodes.Bad_NodeIdUnknown
                        }
                    }
                }
            },
            { statusCode: Long -> ReadStatusGroup(statusCode, this, session, timestamps) },
        )

    /**
     * Requires that every NodeId parses to a tag path, since the non-null assertion throws
     * otherwise; the ids that passed stage 1's checks meet this. Each id is paired with its
     * description, which may be null, and grouped by the key from ReadTargetNodeClassKey.
     */
    internal suspend fun readTagsStage2(
        session: Session?,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>,
    ): List<DataValue> {
        val tagPaths = readValueIds.map { parseTagPath(it.nodeId)!! }
        // One description comes back for each path, in input order, which the zip below relies on
        // to pair each id with its own description.
        val nodeDescriptions = readNodeDescriptions(tagPaths)

        return groupMapCollateSuspending(
            readValueIds.zip(nodeDescriptions),
            ReadTargetNodeClassKey(this),
            NodeClassGroupReaderFactory(this, session, timestamps),
        )
    }

    /**
     * Groups the id and description pairs by ReadTargetAttributeIdKey and gives each group to a
     * ReadAttributeGroup built for that attribute id.
     */
    internal suspend fun readTagsStage3(
        session: Session?,
        timestamps: TimestampsToReturn,
        readTargets: List<Pair<ReadValueId, NodeDescription?>>,
    ): List<DataValue> =
        groupMapCollateSuspending(
            readTargets,
            ReadTargetAttributeIdKey,
            { attributeId: AttributeId -> ReadAttributeGroup(attributeId, this, session, timestamps) },
        )

    override fun write(
        context: AddressSpace.WriteContext,
        writeValues: List<WriteValue>,
    ): List<StatusCode> =
        try {
            // Mirrors read: WriteRequestTask receives this namespace, the server thread blocks,
            // and on failure every write gets the same status.
            runBlocking(coroutineScope.coroutineContext, block = WriteRequestTask(writeValues, context, this))
        } catch (t: Throwable) {
            logger.error("uncaught Throwable during write", t)
            val status = UaException.extract(t).map { it.statusCode }.orElse(StatusCode(StatusCodes.Bad_InternalError))
            writeValues.map { status }
        }

    /**
     * Tag-value items get a revised sampling interval of 0.0 because their values arrive through
     * tag change events rather than sampling; the requested queue size is kept. Other items get
     * the default revision.
     */
    override fun onCreateDataItem(
        itemToMonitor: ReadValueId,
        requestedSamplingInterval: Double,
        requestedQueueSize: UInteger,
    ): AddressSpace.RevisedDataItemParameters =
        if (itemToMonitor.isTagValue) {
            AddressSpace.RevisedDataItemParameters(0.0, requestedQueueSize)
        } else {
            super<AddressSpaceFragment>.onCreateDataItem(itemToMonitor, requestedSamplingInterval, requestedQueueSize)
        }

    override fun onModifyDataItem(
        itemToModify: ReadValueId,
        requestedSamplingInterval: Double,
        requestedQueueSize: UInteger,
    ): AddressSpace.RevisedDataItemParameters =
        if (itemToModify.isTagValue) {
            AddressSpace.RevisedDataItemParameters(0.0, requestedQueueSize)
        } else {
            super<AddressSpaceFragment>.onModifyDataItem(itemToModify, requestedSamplingInterval, requestedQueueSize)
        }

    /**
     * Each tag-value item gets its own listener, started before it is stored; startup blocks until
     * the tag manager subscription completes. Every other item goes to the subscription model in
     * one batch.
     */
    override fun onDataItemsCreated(items: List<DataItem>) {
        val modelItems = mutableListOf<DataItem>()

        for (item in items) {
            val readValueId = item.readValueId

            if (readValueId.isTagValue) {
                val value = SubscribedTagValue(item)
                value.startup()
                subscribedDataItems[item] = value
            } else {
                modelItems.add(item)
            }
        }

        if (modelItems.isNotEmpty()) {
            subscriptionModel.onDataItemsCreated(modelItems)
        }
    }

    /**
     * The model gets the whole list, tag-value items included, when at least one item is not a tag
     * value; when all are tag values nothing is forwarded, since their interval stays 0.0 and
     * their tag subscription is unchanged.
     */
    override fun onDataItemsModified(items: List<DataItem>) {
        if (items.any { !it.readValueId.isTagValue }) {
            subscriptionModel.onDataItemsModified(items)
        }
    }

    /**
     * Removing the map entry also shuts down its listener, which unsubscribes from the tag; items
     * that have no entry are skipped.
     */
    override fun onDataItemsDeleted(items: List<DataItem>) {
        for (item in items) {
            subscribedDataItems.remove(item)?.shutdown()
        }

        if (items.any { !it.readValueId.isTagValue }) {
            subscriptionModel.onDataItemsDeleted(items)
        }
    }

    /**
     * Tag-value items need no forwarding here because their listener checks whether sampling is
     * enabled on every tag change.
     */
    override fun onMonitoringModeChanged(items: List<MonitoredItem>) {
        if (items.any { !it.readValueId.isTagValue }) {
            subscriptionModel.onMonitoringModeChanged(items)
        }
    }

    /**
     * Derives object attributes without reading any tag value. NodeId, NodeClass, Description and
     * the masks are constants; BrowseName and DisplayName need a non-null description and throw
     * without one. Any other attribute returns a bare Bad_AttributeIdInvalid value with no
     * timestamps, so a Value read on a folder gets that status.
     */
    internal fun deriveObjectAttribute(
        nodeId: NodeId,
        attributeId: AttributeId,
        description: NodeDescription?,
        timestamps: TimestampsToReturn,
    ): DataValue = when (attributeId) {
        AttributeId.NodeId -> nodeId
        AttributeId.NodeClass -> NodeClass.Object
        AttributeId.BrowseName -> QualifiedName(NAMESPACE_INDEX, description!!.name)
        AttributeId.DisplayName -> LocalizedText(description!!.name)
        AttributeId.Description -> LocalizedText.NULL_VALUE
        AttributeId.WriteMask -> Unsigned.uint(0)
        AttributeId.UserWriteMask -> Unsigned.uint(0)
        AttributeId.EventNotifier -> Unsigned.ubyte(0)
        else -> return DataValue(StatusCodes.Bad_AttributeIdInvalid)
    }.let { value ->
        DataValue.newValue()
            .setValue(Variant(value))
            .setStatus(StatusCode.GOOD)
            .applyTimestamps(attributeId, timestamps)
            .build()
    }

    /**
     * Derives variable attributes from the tag's description alone. Value, AccessLevel and
     * UserAccessLevel are rejected with IllegalArgumentException because they depend on the tag's
     * runtime value or the session's permissions. For example Int4Array gives Int32, OneDimension
     * and dimensions [0], while Float8 gives Double, Scalar and null dimensions.
     */
    internal fun deriveVariableAttribute(
        nodeId: NodeId,
        attributeId: AttributeId,
        description: NodeDescription?,
        timestamps: TimestampsToReturn,
    ): DataValue {
        require(attributeId != AttributeId.Value && attributeId != AttributeId.AccessLevel && attributeId != AttributeId.UserAccessLevel) {
            "$attributeId cannot not be derived"
        }

        return when (attributeId) {
            AttributeId.NodeId -> nodeId

            AttributeId.NodeClass -> NodeClass.Variable

            AttributeId.BrowseName -> QualifiedName(NAMESPACE_INDEX, description!!.name)

            AttributeId.DisplayName -> LocalizedText(description!!.name)

            AttributeId.Description -> LocalizedText.NULL_VALUE

            AttributeId.WriteMask, AttributeId.UserWriteMask -> Unsigned.uint(0)

            AttributeId.DataType -> description!!.dataType.toOpcUaDataType().nodeId

            AttributeId.ValueRank -> description!!.dataType.toValueRank().value

            AttributeId.ArrayDimensions -> description!!.dataType.toArrayDimensions()

            // Zero matches the 0.0 sampling interval given to tag-value monitored items.
            AttributeId.MinimumSamplingInterval -> 0.0

            AttributeId.Historizing -> false

            else -> return DataValue(StatusCodes.Bad_AttributeIdInvalid)
        }.let { value ->
            DataValue.newValue()
                .setValue(Variant(value))
                .setStatus(StatusCode.GOOD)
                .applyTimestamps(attributeId, timestamps)
                .build()
        }
    }

    /**
     * Works out the access levels each session gets for each tag. The read-only flag and the read
     * and write permission configs are read for all tags in one call under the system context, so
     * they are found regardless of the session's own rights; the session's context is then checked
     * against them.
     */
    internal suspend fun readAccessLevels(
        session: Session?,
        tagPaths: List<TagPath>,
    ): List<Set<AccessLevel>> {
        // Each tag contributes exactly three property paths in a fixed order, which the window
        // indexes below depend on.
        val propertyTagPaths =
            tagPaths.map { tagPath: TagPath ->
                listOf(
                    PropertyAlteredTagPath(tagPath, WellKnownTagProps.ReadOnly),
                    PropertyAlteredTagPath(tagPath, WellKnownTagProps.ReadPermissions),
                    PropertyAlteredTagPath(tagPath, WellKnownTagProps.WritePermissions),
                )
            }

        val values: List<QualifiedValue> =
            tagManager.read(propertyTagPaths.flatten(), SecurityContext.systemContext())

        val tagSecurityContext = securityContext(session)

        // With two tags, six values form two windows of three. This assumes one value per path in
        // request order; a trailing incomplete window would be dropped.
        return values.windowed(3, step = 3) { window ->
            val readOnly = window[0].value as? Boolean ?: false
            val readPermissions = window[1].value as? PermissionsConfig ?: PermissionsConfig.DEFAULT
            val writePermissions = window[2].value as? PermissionsConfig ?: PermissionsConfig.DEFAULT

            val accessLevels = mutableSetOf<AccessLevel>()

            if (TagPermissionsUtil.hasAccess(tagSecurityContext, readPermissions)) {
                accessLevels.add(AccessLevel.CurrentRead)
            }

            // Write access needs both a tag that is not read-only and the write permissions; read
            // access depends only on the read permissions.
            if (!readOnly && TagPermissionsUtil.hasAccess(tagSecurityContext, writePermissions)) {
                accessLevels.add(AccessLevel.CurrentWrite)
            }

            accessLevels
        }
    }

    /**
     * Returns one description or null for each input path, in input order. Cached descriptions are
     * used first, and the rest are read in one batch of NodeDescription runtime property paths
     * under the system context.
     */
    private suspend fun readNodeDescriptions(tagPaths: List<TagPath>): List<NodeDescription?> {
        val descriptionsByPath = mutableMapOf<TagPath, NodeDescription?>()

        for (tagPath in tagPaths) {
            nodeDescriptionCache.getIfPresent(tagPath)?.let { description ->
                descriptionsByPath[tagPath] = description
            }
        }

        // toSet removes duplicates, so each unresolved path is read once, and the map lookup at
        // the end gives every duplicate the same result.
        val unresolvedTagPaths = tagPaths.filter { it !in descriptionsByPath }.toSet()

        logger.debug("readNodeDescriptions() tagPaths.size=${tagPaths.size} unresolvedTagPaths.size=${unresolvedTagPaths.size}")

        if (unresolvedTagPaths.isNotEmpty()) {
            val descriptionPaths = unresolvedTagPaths.map { it.getChildPath(RuntimeTagProps.NodeDescription) }

            val values: List<QualifiedValue> =
                tagManager.read(descriptionPaths, SecurityContext.systemContext())

            // The paths and values line up because descriptionPaths was built by iterating this
            // same set in order.
            for ((tagPath, value) in unresolvedTagPaths.zip(values)) {
                // A value that is not a NodeDescription is stored as null and not cached, so that
                // path is read again on every call.
                val description = value.value as? NodeDescription
                description?.let { nodeDescriptionCache.put(tagPath, it) }
                descriptionsByPath[tagPath] = description
            }
        }

        return tagPaths.map { descriptionsByPath[it] }
    }

    /**
     * Throws Bad_NodeIdUnknown as soon as any path has no description or no object type, so either
     * every path resolves or the call fails.
     */
    private suspend fun readTagObjectTypes(tagPaths: List<TagPath>): List<TagObjectType> =
        readNodeDescriptions(tagPaths).map { description ->
            val objectType = description?.objectType

            objectType
                ?: throw UaException(StatusCodes.Bad_NodeIdUnknown)
        }

    internal fun toNodeClass(description: NodeDescription?): NodeClass? = description?.objectType?.toNodeClass()

    /**
     * Folders, providers and UDT instances are Objects, atomic tags are Variables, and other
     * object types have no node class.
     */
    private fun TagObjectType.toNodeClass(): NodeClass? =
        when (this) {
            TagObjectType.Folder -> NodeClass.Object
            TagObjectType.Provider -> NodeClass.Object
            TagObjectType.AtomicTag -> NodeClass.Variable
            TagObjectType.UdtInstance -> NodeClass.Object
            else -> null
        }

    /**
     * Converts a tag value to an OPC UA DataValue. A value whose quality is not Good carries only
     * a status code, with no value or timestamps; a Good value requires a non-null description and
     * is converted according to the description's data type.
     */
    internal fun toDataValue(
        qualifiedValue: QualifiedValue,
        description: NodeDescription?,
        timestamps: TimestampsToReturn,
    ): DataValue {
        val quality = qualifiedValue.quality

        return if (quality.isGood) {
            val value =
                when (description!!.dataType) {
                    DataType.DataSet ->
                        // We do not support DataSets currently.
                        null

                    // Documents are sent as their string form, and a value of the wrong class
                    // becomes null.
                    DataType.Document -> (qualifiedValue.value as? DocumentElement)?.toString()

                    DataType.DateTime -> (qualifiedValue.value as? Date)?.let { DateTime(it) }

                    DataType.DateTimeArray -> {
                        // Note, we do not currently support multi-dimensional arrays.
                        (qualifiedValue.value as? Array<*>)?.map {
                            // Elements that are not Dates become DateTime.NULL_VALUE, so the array
                            // keeps its length.
                            if (it is Date) {
                                DateTime(it)
                            } else {
                                DateTime.NULL_VALUE
                            }
                        }?.toTypedArray()
                    }

                    else -> qualifiedValue.value
                }

            // The source time is the tag value's own timestamp and the server time is now; both
            // are then handed to applyTimestamps along with the requested TimestampsToReturn.
            DataValue.newValue()
                .setValue(Variant(value))
                .setStatus(quality.toStatusCode())
                .setServerTime(DateTime.now())
                .setSourceTime(DateTime(qualifiedValue.timestamp))
                .applyTimestamps(AttributeId.Value, timestamps)
                .build()
        } else {
            DataValue(quality.toStatusCode())
        }
    }

    /**
     * Exact quality codes are checked before their category: Good and Good_Overload come before
     * isGood, the specific Bad codes before isBad, and the specific Uncertain codes before
     * isUncertain. Any other Good quality becomes GOOD, and a quality in no category becomes BAD.
     */
    internal fun QualityCode.toStatusCode(): StatusCode =
        when {
            this.`is`(QualityCode.Good) -> StatusCode.GOOD
            this.`is`(QualityCode.Good_Overload) -> StatusCode(3080192L)

            this.isGood -> StatusCode.GOOD
            this.`is`(QualityCode.Error_Configuration) -> StatusCode(StatusCodes.Bad_ConfigurationError)
            this.`is`(QualityCode.Bad) -> StatusCode.BAD
            this.`is`(QualityCode.Bad_AccessDenied) -> StatusCode(2149515264L)
            this.`is`(QualityCode.Bad_Disabled) -> StatusCode(2156724224L)
            this.`is`(QualityCode.Bad_NotConnected) -> StatusCode(2150694912L)
            this.`is`(QualityCode.Bad_NotFound) -> StatusCode(StatusCodes.Bad_NodeIdUnknown)
            this.`is`(QualityCode.Bad_ReadOnly) -> StatusCode(StatusCodes.Bad_NotWritable)
            this.isBad -> StatusCode.BAD
            this.`is`(QualityCode.Uncertain) -> StatusCode.UNCERTAIN
            this.`is`(QualityCode.Uncertain_InitialValue) -> StatusCode(StatusCodes.Uncertain_InitialValue)
            this.`is`(QualityCode.Uncertain_LastKnownValue) -> StatusCode(1083179008L)
            this.isUncertain -> StatusCode.UNCERTAIN
            else -> StatusCode.BAD
        }

    /**
     * Scalars and arrays map to the same element type, ByteArray shares SByte with Int1, and every
     * unlisted type, including Document and DataSet, is reported as String.
     */
    private fun DataType.toOpcUaDataType(): OpcUaDataType =
        when (this) {
            DataType.DateTime, DataType.DateTimeArray -> OpcUaDataType.DateTime
            DataType.Boolean, DataType.BooleanArray -> OpcUaDataType.Boolean
            DataType.Int1, DataType.Int1Array, DataType.ByteArray -> OpcUaDataType.SByte
            DataType.Int2, DataType.Int2Array -> OpcUaDataType.Int16
            DataType.Int4, DataType.Int4Array -> OpcUaDataType.Int32
            DataType.Int8, DataType.Int8Array -> OpcUaDataType.Int64
            DataType.Float4, DataType.Float4Array -> OpcUaDataType.Float
            DataType.Float8, DataType.Float8Array -> OpcUaDataType.Double
            else -> OpcUaDataType.String
        }

    /**
     * Arrays are one-dimensional, with 0 as the length of that dimension, matching the
     * OneDimension value rank below.
     */
    private fun DataType.toArrayDimensions(): Array<UInteger>? =
        if (this.isArray) arrayOf(Unsigned.uint(0)) else null

    private fun DataType.toValueRank(): ValueRank = if (this.isArray) ValueRank.OneDimension else ValueRank.Scalar

    /**
     * A missing session gets the system context; a session whose identity carries an
     * AuthenticatedUser gets that user's roles and zones; any other identity, or none, gets an
     * empty context.
     */
    internal fun securityContext(session: Session?): SecurityContext {
        if (session == null) {
            return SecurityContext.systemContext()
        }

        val user = session.identity?.userData as? AuthenticatedUser

        return if (user != null) {
            val (roles, zones) = getRolesAndZones(user, session)

            SecurityContext.fromRolesAndZones(
                ImmutableList.copyOf(roles),
                ImmutableList.copyOf(zones),
            )
        } else {
            SecurityContext.emptyContext()
        }
    }

    private fun getRolesAndZones(
        user: AuthenticatedUser?,
        session: Session,
    ): Pair<List<String>, List<String>> {
        if (user == null) {
            return emptyList<String>() to emptyList()
        }

        val roles = user.roles.toList()
        // Only String entries of the zone list are kept.
        val zones: List<String> =
            user.getNonNull(AuthenticatedUser.SecurityZones, SessionSecurityZonesSupplier(this, user, session))
                .filterIsInstance<String>()

        logger.debug("username=${user.username}, roles=$roles, zones=$zones")

        return roles to zones
    }

    internal fun TagPath.isPropertyAllowed() = property == null || property == TagProp.Value.property()

    /**
     * True only for a Value attribute read on a NodeId that parses to a tag path with no property
     * or the Value property. These items are served by direct tag subscriptions; all others go to
     * the subscription model.
     */
    private val ReadValueId.isTagValue: Boolean
        get() {
            if (attributeId == AttributeId.Value.uid()) {
                val path = parseTagPath(nodeId)
                if (path != null && path.isPropertyAllowed()) {
                    return true
                }
            }

            return false
        }

    /**
     * Only string identifiers can name tags; numeric or other identifier kinds, and strings that
     * fail to parse, give null.
     */
    internal fun parseTagPath(nodeId: NodeId): TagPath? {
        val nodeIdString = nodeId.identifier as? String ?: return null
        return TagPathParser.parseSafe(nodeIdString)
    }

    /**
     * Forwards one tag's value changes to one monitored item. Startup and shutdown block until the
     * tag manager has finished subscribing or unsubscribing this listener; a NodeId that does not
     * parse never subscribes.
     */
    inner class SubscribedTagValue(private val item: DataItem) : AbstractLifecycle(), TagChangeListener {
        override fun onStartup() {
            val tagPath = parseTagPath(item.readValueId.nodeId)
            if (tagPath != null) {
                tagManager.subscribeAsync(tagPath, this).get()
            }
        }

        override fun onShutdown() {
            val tagPath = parseTagPath(item.readValueId.nodeId)
            if (tagPath != null) {
                tagManager.unsubscribeAsync(tagPath, this).get()
            }
        }

        override fun tagChanged(e: TagChangeEvent) {
            // Changes that arrive while sampling is disabled are dropped rather than queued.
            if (item.isSamplingEnabled) {
                val qv = e.value

                // Unlike toDataValue, a value whose quality is not Good still carries its value
                // and timestamps here, and the conversion is chosen from the value's runtime class
                // rather than from a description.
                val dataValue =
                    DataValue.newValue()
                        .setValue(Variant(maybeConvertValue(qv.value)))
                        .setStatus(qv.quality.toStatusCode())
                        .setServerTime(DateTime.now())
                        .setSourceTime(DateTime(qv.timestamp))
                        .applyTimestamps(AttributeId.Value, item.timestampsToReturn)
                        .build()

                item.setValue(dataValue)
            }
        }

        /**
         * Worked out from the item's session on each call, not cached.
         */
        override fun getSecurityContext(): SecurityContext = securityContext(item.session)

        /**
         * Date arrays become DateTime arrays, single Dates become DateTime, documents become
         * strings and Datasets become null; other values pass through unchanged.
         */
        private fun maybeConvertValue(value: Any?): Any? {
            return if (value.isDateTimeArray) {
                (value as? Array<*>)?.map { if (it is Date) DateTime(it) else DateTime.NULL_VALUE }?.toTypedArray()
            } else {
                when (value) {
                    is Dataset -> null
                    is Date -> DateTime(value)
                    is DocumentElement -> value.toString()
                    else -> value
                }
            }
        }

        /**
         * True only for arrays whose component type is exactly Date; an Object array that happens
         * to hold Dates is not matched and passes through unchanged.
         */
        private val Any?.isDateTimeArray: Boolean
            get() =
                if (this == null) {
                    false
                } else {
                    javaClass.componentType == Date::class.java && javaClass.isArray
                }
    }

    companion object {
        /**
         * The namespace index is fixed at 2 and written into the server's namespace table in init.
         */
        val NAMESPACE_INDEX: UShort = Unsigned.ushort(2)
        const val NAMESPACE_URI: String = "urn:garvozo:ignition:opcua:tags"
    }
}
