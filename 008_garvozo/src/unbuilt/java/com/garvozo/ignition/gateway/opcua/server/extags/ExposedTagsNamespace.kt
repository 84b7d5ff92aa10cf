/*
 * Exposes the gateway's tags as an OPC UA namespace at a fixed index. Only a static "Tag
 * Providers" folder is held in a UaNodeManager. Every other NodeId in the namespace is virtual:
 * its string identifier is parsed as a tag path and answered from the tag manager on demand.
 * Browse, read and write requests are launched on a supervisor-backed coroutine scope, and node
 * descriptions found while browsing are cached briefly so that later reads can reuse them.
 * Monitored items are split three ways: static-node attributes and non-Value tag attributes are
 * polled on the shared TickManager, while tag Values are pushed through tag-manager subscriptions.
 * onStartup must run before any browse, because the folder field is only assigned there.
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
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServer
import com.garvozo.ignition.gateway.opcua.util.SampledDataItem
import com.garvozo.ignition.gateway.opcua.util.TickManager
import com.garvozo.ignition.gateway.opcua.util.getValue
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil
import java.util.Date
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.TimeUnit
import java.util.function.BiConsumer
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.core.AccessLevel
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.core.ValueRank
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceFragment
import org.eclipse.milo.opcua.sdk.server.api.DataItem
import org.eclipse.milo.opcua.sdk.server.api.MonitoredItem
import org.eclipse.milo.opcua.sdk.server.api.Namespace
import org.eclipse.milo.opcua.sdk.server.api.SimpleAddressSpaceFilter
import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.sdk.server.api.services.ViewServices.BrowseContext
import org.eclipse.milo.opcua.sdk.server.nodes.AttributeContext
import org.eclipse.milo.opcua.sdk.server.nodes.UaFolderNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNode
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.BuiltinDataType
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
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

/**
 * Acts both as the address-space fragment that serves view, attribute and monitored-item services
 * for its namespace index, and as a lifecycle whose startup and shutdown register and unregister
 * it with the server.
 */
class ExposedTagsNamespace(
    internal val context: GatewayContext,
    private val server: IgnitionOpcUaServer
) : AbstractLifecycle(), AddressSpaceFragment, Namespace {

    /**
     * The logger name is the fixed prefix plus the simple class name, giving
     * "opcua.gateway.ExposedTagsNamespace".
     */
    internal val logger: Logger = LoggerFactory.getLogger(
        "opcua.gateway.${javaClass.simpleName}"
    )

    /**
     * Holds at most 1024 entries, each expiring one minute after it is written. browseTag fills it
     * for every child it lists, and readNodeDescription fills it on a miss. A tag whose type
     * changes can therefore be described with stale data for up to a minute.
     */
    private val nodeDescriptionCache: Cache<TagPath, NodeDescription> =
        CacheBuilder.newBuilder().maximumSize(1024)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build()

    /**
     * With a supervisor job, one failing request coroutine does not cancel its siblings.
     * onShutdown cancels this job and waits for its children to finish.
     */
    private val supervisor: CompletableJob = SupervisorJob()
    /**
     * Request handlers launch here, so suspended tag-manager awaits run on the Default dispatcher
     * rather than on the thread that delivered the service call.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    private val tickManager: TickManager = OpcUaModule.tickManager
    /**
     * Each DataItem is stored in exactly one of these two maps, chosen by onDataItemsCreated, and
     * deletion removes it from both.
     */
    private val sampledDataItems: ConcurrentMap<DataItem, SampledDataItem> = Maps.newConcurrentMap()
    private val subscribedDataItems: ConcurrentMap<DataItem, SubscribedTagValue> = Maps.newConcurrentMap()

    /**
     * Claims every NodeId carrying this namespace index, whether or not a static node exists for
     * it, because tag nodes are resolved lazily from their identifiers.
     */
    private val addressSpaceFilter: SimpleAddressSpaceFilter = SimpleAddressSpaceFilter.create { nodeId ->
        nodeId.namespaceIndex == namespaceIndex
    }

    /**
     * Within this class, only the Tag Providers folder is ever added to this manager.
     */
    private val nodeManager = UaNodeManager()
    /**
     * Nodes created with this context are bound to this server and to this class's node manager.
     */
    private val nodeContext: UaNodeContext = object : UaNodeContext {
        override fun getServer(): IgnitionOpcUaServer = this@ExposedTagsNamespace.server

        override fun getNodeManager(): UaNodeManager = this@ExposedTagsNamespace.nodeManager
    }

    /**
     * Assigned in onStartup. browse and browseTag read it, so calling them before startup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tagProvidersFolder: UaNode

    private val tagManager: GatewayTagManager = context.tagManager

    /**
     * The URI is bound to index 2 at construction, before startup, so NodeIds built from
     * namespaceIndex resolve as soon as the object exists.
     */
    init {
        server.namespaceTable.putUri(NAMESPACE_URI, NAMESPACE_INDEX)
    }

    override fun getNamespaceUri(): String = NAMESPACE_URI
    override fun getNamespaceIndex(): UShort = NAMESPACE_INDEX
    override fun getFilter(): AddressSpaceFilter = addressSpaceFilter

    /**
     * Builds the one static node. Its string NodeId is "Tag Providers", and it is linked to the
     * standard Objects folder by an inverse Organizes reference. The namespace and the node
     * manager are then registered with the server.
     */
    override fun onStartup() {
        tagProvidersFolder = UaFolderNode(
            nodeContext,
            NodeId(namespaceIndex, "Tag Providers"),
            QualifiedName(namespaceIndex, "Tag Providers"),
            LocalizedText.english("Tag Providers")
        )

        nodeManager.addNode(this.tagProvidersFolder)

        tagProvidersFolder.addReference(
            Reference(
                tagProvidersFolder.nodeId,
                Identifiers.Organizes,
                Identifiers.ObjectsFolder.expanded(),
                Reference.Direction.INVERSE
            )
        )

        server.addressSpaceManager.register(this)
        server.addressSpaceManager.register(nodeManager)
    }

    /**
     * The order matters here. Data items are stopped first so that no sampler or tag listener
     * keeps firing. Request coroutines are then cancelled and awaited, and only after that is the
     * namespace removed from the server.
     */
    override fun onShutdown() {
        logger.info("Shutting down ExposedTagsNamespace...")

        sampledDataItems.values.forEach(SampledDataItem::shutdown)
        subscribedDataItems.values.forEach(SubscribedTagValue::shutdown)

        // Blocks the shutdown thread until every coroutine launched in coroutineScope has
        // completed its cancellation.
        runBlocking {
            supervisor.cancelAndJoin()
        }

        server.addressSpaceManager.unregister(this)
        server.addressSpaceManager.unregister(nodeManager)

        logger.info("Shutdown of ExposedTagsNamespace complete.")
    }

    /**
     * Returns immediately. The references, or a failure, are delivered later through the
     * BrowseContext from the launched coroutine.
     */
    override fun browse(context: BrowseContext, view: ViewDescription, nodeId: NodeId) {
        logger.debug("browse: $nodeId")

        coroutineScope.launch {
            try {
                val result = browse(nodeId)

                context.success(result)
            } catch (throwable: Throwable) {
                // A UaException found anywhere in the cause chain is passed through, so statuses
                // such as Bad_NodeIdUnknown from browseTag reach the client. Any other throwable
                // is wrapped.
                context.failure(UaException.extract(throwable).orElse(UaException(throwable)))
            }
        }
    }

    /**
     * Answers synchronously from the static node manager only. Tag nodes are not resolved here.
     */
    override fun getReferences(context: BrowseContext, view: ViewDescription, nodeId: NodeId) {
        logger.debug("getReferences: $nodeId")

        context.success(nodeManager.getReferences(nodeId))
    }

    /**
     * For a static node, returns its stored references. For the Tag Providers folder, it also adds
     * one forward Organizes reference per provider, with a NodeId of "[name]"; a provider named
     * default becomes "[default]". Any NodeId without a static node is handed to browseTag.
     */
    internal suspend fun browse(nodeId: NodeId): List<Reference> {
        val node = nodeManager.get(nodeId) as UaNode?

        return if (node != null) {
            if (node.nodeId == tagProvidersFolder.nodeId) {
                // filter to those that are known to work with an OPC-UA TagPath
                val validProviders = tagManager.tagProviders.filter { tagProvider ->
                    TagPathParser.parseSafe("[${tagProvider.name}]") != null
                }

                // The provider list is recomputed on every browse, so added or removed providers
                // appear without a restart.
                node.references +
                    validProviders.map { tagProvider ->
                        Reference(
                            nodeId,
                            Identifiers.Organizes,
                            NodeId(namespaceIndex, "[${tagProvider.name}]").expanded(),
                            Reference.Direction.FORWARD
                        )
                    }
            } else {
                node.references
            }
        } else {
            // The elvis operator applies to the whole if-expression. Only this null branch,
            // meaning no static node, reaches browseTag.
            null
        } ?: browseTag(nodeId)
    }

    /**
     * Each ReadValueId is resolved independently. An existing static node answers first, and
     * everything else goes to readTag, which reports most per-item problems as bad DataValues
     * rather than exceptions.
     */
    override fun read(
        context: AttributeServices.ReadContext,
        maxAge: Double,
        timestamps: TimestampsToReturn,
        readValueIds: List<ReadValueId>
    ) {
        coroutineScope.launch {
            readValueIds.forEach {
                logger.debug("Reading ${it.nodeId} attribute=${it.attributeId}")
            }

            // A request without a session yields null, which readTag passes on to both the
            // value-read security context and the access-level checks.
            val session = context.session.orElse(null)

            // If any readTag throws, the whole request fails through context.failure instead of
            // returning partial results.
            try {
                val values = readValueIds.map { readValueId ->
                    val node: UaNode? = nodeManager.get(readValueId.nodeId)

                    node?.readAttribute(
                        AttributeContext(context),
                        readValueId.attributeId,
                        timestamps,
                        readValueId.indexRange,
                        readValueId.dataEncoding
                    ) ?: readTag(session, readValueId)
                }

                context.success(values)
            } catch (throwable: Throwable) {
                context.failure(UaException.extract(throwable).orElse(UaException(throwable)))
            }
        }
    }

    /**
     * Produces one StatusCode per WriteValue, in request order. Static nodes are not consulted, so
     * every write goes through writeTag.
     */
    override fun write(context: AttributeServices.WriteContext, writeValues: List<WriteValue>) {
        coroutineScope.launch {
            writeValues.forEach {
                logger.debug("Writing ${it.nodeId} attribute=${it.attributeId} value=${it.value}")
            }

            val session = context.session.orElse(null)

            val results = writeValues.map { writeTag(session, it) }

            context.success(results)
        }
    }

    /**
     * When the Value attribute of a parseable tag path is monitored, the sampling interval is
     * revised to 0.0 and the requested queue size is kept, because those values are pushed by
     * subscription. Any other item falls back to the AddressSpaceFragment default.
     */
    override fun onCreateDataItem(
        itemToMonitor: ReadValueId,
        requestedSamplingInterval: Double,
        requestedQueueSize: UInteger,
        revisionCallback: BiConsumer<Double, UInteger>
    ) {
        val nodeId = itemToMonitor.nodeId
        val tagPath = parseTagPath(nodeId)

        if (tagPath != null && itemToMonitor.attributeId == AttributeId.Value.uid()) {
            revisionCallback.accept(0.0, requestedQueueSize)
        } else {
            super<AddressSpaceFragment>.onCreateDataItem(
                itemToMonitor,
                requestedSamplingInterval,
                requestedQueueSize,
                revisionCallback
            )
        }
    }

    /**
     * Mirrors onCreateDataItem, so a modified tag Value item keeps a revised interval of 0.0.
     */
    override fun onModifyDataItem(
        itemToModify: ReadValueId,
        requestedSamplingInterval: Double,
        requestedQueueSize: UInteger,
        revisionCallback: BiConsumer<Double, UInteger>
    ) {
        val nodeId = itemToModify.nodeId
        val tagPath = parseTagPath(nodeId)

        if (tagPath != null && itemToModify.attributeId == AttributeId.Value.uid()) {
            revisionCallback.accept(0.0, requestedQueueSize)
        } else {
            super<AddressSpaceFragment>.onModifyDataItem(
                itemToModify,
                requestedSamplingInterval,
                requestedQueueSize,
                revisionCallback
            )
        }
    }

    /**
     * Routes each new item three ways. If the NodeId is the static folder, the item is polled via
     * SampledNode. If it is a tag's Value attribute, for example the Value of "[default]Motor",
     * the item gets a SubscribedTagValue. For another attribute of that same tag, such as
     * BrowseName, the item is polled by SampledTagNonValue. Startup runs before the item is
     * stored.
     */
    override fun onDataItemsCreated(items: List<DataItem>) {
        items.forEach { item ->
            val readValueId = item.readValueId
            val nodeId = readValueId.nodeId

            val node = nodeManager.get(nodeId) as UaNode?

            if (node != null) {
                val sampledNode = SampledNode(item, coroutineScope, node)

                sampledNode.startup()

                sampledDataItems[item] = sampledNode
            } else {
                if (readValueId.attributeId == AttributeId.Value.uid()) {
                    val subscribedValue = SubscribedTagValue(item)

                    // Startup blocks the calling thread on the access check and on the
                    // subscription request.
                    subscribedValue.startup()

                    subscribedDataItems[item] = subscribedValue
                } else {
                    val sampledTag = SampledTagNonValue(item, coroutineScope)

                    sampledTag.startup()

                    sampledDataItems[item] = sampledTag
                }
            }
        }
    }

    /**
     * Only polled items have a rate to change. Subscribed values are pushed on change and ignore
     * the sampling interval.
     */
    override fun onDataItemsModified(items: List<DataItem>) {
        items.forEach {
            sampledDataItems[it]?.modifyRate(it.samplingInterval)
        }
    }

    /**
     * Both removals are attempted because the item lives in only one map. Shutting down a
     * SubscribedTagValue unsubscribes it from the tag manager.
     */
    override fun onDataItemsDeleted(items: List<DataItem>) {
        items.forEach {
            sampledDataItems.remove(it)?.shutdown()
            subscribedDataItems.remove(it)?.shutdown()
        }
    }

    /**
     * Only polled items are looked up here, so a subscribed tag value keeps receiving changes
     * whatever the monitoring mode.
     */
    override fun onMonitoringModeChanged(items: List<MonitoredItem>) {
        items.forEach { item ->
            sampledDataItems[item]?.setSamplingEnabled(item.isSamplingEnabled)
        }
    }

    /**
     * Builds a tag node's references from a live child browse and from the object types of the
     * node and its parent. It throws Bad_NodeIdUnknown when the path does not parse, when the
     * browse quality is not good, or when either object type cannot be read. In the result,
     * children come first, followed by the parent link and the type definition.
     */
    internal suspend fun browseTag(nodeId: NodeId): List<Reference> {
        val tagPath: TagPath = parseTagPath(nodeId) ?: throw UaException(StatusCodes.Bad_NodeIdUnknown)
        val parentTagPath: TagPath = tagPath.parentPath
        val results: Results<NodeDescription> = tagManager.browseAsync(tagPath, BrowseFilter.NONE).await()

        if (results.resultQuality.isNotGood) {
            throw UaException(StatusCodes.Bad_NodeIdUnknown)
        }

        // Both lookups throw if no description exists, so a node whose parent cannot be described
        // cannot be browsed at all.
        val tagObjectType: TagObjectType = readTagObjectType(tagPath)
        val parentTagObjectType: TagObjectType = readTagObjectType(parentTagPath)

        // Folders and providers are typed as FolderType, atomic tags as BaseDataVariableType, and
        // UDT instances as BaseObjectType. Other object types get no type definition. The final
        // true marks the reference as forward.
        val typeDefinitionReference: Reference? = when (tagObjectType) {
            TagObjectType.Folder,
            TagObjectType.Provider -> Reference(
                nodeId,
                Identifiers.HasTypeDefinition,
                Identifiers.FolderType.expanded(),
                true
            )
            TagObjectType.AtomicTag -> Reference(
                nodeId,
                Identifiers.HasTypeDefinition,
                Identifiers.BaseDataVariableType.expanded(),
                true
            )
            TagObjectType.UdtInstance -> Reference(
                nodeId,
                Identifiers.HasTypeDefinition,
                Identifiers.BaseObjectType.expanded(),
                true
            )
            else -> null
        }

        // The final false makes each parent link an inverse reference. Atomic tags and UDT
        // instances use HasComponent, and folders use Organizes. The parent's NodeId is rebuilt
        // from parentTagPath.toStringFull().
        val parentReference: Reference? = when (parentTagObjectType) {
            // A provider's parent path is the provider itself, so the provider is organized under
            // the shared Tag Providers folder and a tag whose parent is a provider under that
            // provider's NodeId, matching the forward references of both.
            TagObjectType.Provider -> Reference(
                nodeId,
                Identifiers.Organizes,
                if (tagObjectType == TagObjectType.Provider) {
                    tagProvidersFolder.nodeId.expanded()
                } else {
                    NodeId(namespaceIndex, parentTagPath.toStringFull()).expanded()
                },
                false
            )
            TagObjectType.Folder -> Reference(
                nodeId,
                Identifiers.Organizes,
                NodeId(namespaceIndex, parentTagPath.toStringFull()).expanded(),
                false
            )
            TagObjectType.AtomicTag,
            TagObjectType.UdtInstance -> Reference(
                nodeId,
                Identifiers.HasComponent,
                NodeId(namespaceIndex, parentTagPath.toStringFull()).expanded(),
                false
            )
            else -> null
        }

        // Entries named "_types_" and DataSet-typed children are dropped. Each remaining child's
        // description is cached under its own tag path, so a following read or browse of that
        // child can skip a tag-manager read.
        val childReferences = results.results
            .filter { it.name != "_types_" }
            .filter { it.dataType != DataType.DataSet }
            .map { childDescription ->
                // child NodeIds are the parent identifier followed by "/<ChildName>"
                val targetNodeId = NodeId(
                    namespaceIndex,
                    "${nodeId.identifier}/${childDescription.name}"
                )

                // A child whose NodeId does not parse is still referenced but is not cached.
                parseTagPath(targetNodeId)?.let {
                    nodeDescriptionCache.put(it, childDescription)
                }

                // Children of any other object type map to null and are removed by the final
                // filterNotNull.
                when (childDescription.objectType) {
                    TagObjectType.Folder,
                    TagObjectType.Provider -> Reference(
                        nodeId,
                        Identifiers.Organizes,
                        targetNodeId.expanded(),
                        Reference.Direction.FORWARD
                    )
                    TagObjectType.AtomicTag,
                    TagObjectType.UdtInstance -> Reference(
                        nodeId,
                        Identifiers.HasComponent,
                        targetNodeId.expanded(),
                        Reference.Direction.FORWARD
                    )
                    else -> null
                }
            }

        return (childReferences +
            listOf(parentReference, typeDefinitionReference))
                                .filterNotNull()
    }

    /**
     * Tries to read the [TagObjectType] from a node description.
     * Failing that, it throws a UaException with StatusCode Bad_NodeIdUnknown
     */
    internal suspend fun readTagObjectType(tagPath: TagPath): TagObjectType {
        return readNodeDescription(tagPath)?.objectType
            ?: throw UaException(StatusCodes.Bad_NodeIdUnknown)
    }

    /**
     * Checks the cache first. On a miss, it reads the node's NodeDescription runtime property
     * under the system context, so the caller's permissions do not apply here. Only non-null
     * results are cached, which means an unknown path queries the tag manager on every call.
     */
    internal suspend fun readNodeDescription(tagPath: TagPath): NodeDescription? {
        val cachedDescription: NodeDescription? = nodeDescriptionCache.getIfPresent(tagPath)

        if (cachedDescription != null) {
            return cachedDescription
        }

        val descriptionPath = tagPath.getChildPath(RuntimeTagProps.NodeDescription)
        val context = SecurityContext.systemContext()

        val nodeDescriptionValue = tagManager.read(descriptionPath, context)

        val nodeDescription = nodeDescriptionValue.value as? NodeDescription

        if (nodeDescription != null) {
            nodeDescriptionCache.put(tagPath, nodeDescription)
        }

        return nodeDescription
    }

    /**
     * Given a ReadValueId, read the desired attribute of the tag it points to
     * and return a data value.
     * Tag paths naming a property other than Value, and index ranges, are rejected.
     */
    internal suspend fun readTag(session: Session?, readValueId: ReadValueId): DataValue {
        // The checks run in this order. An unparsable path, or a property other than Value, gives
        // Bad_NodeIdUnknown. A non-empty index range gives Bad_NotSupported. An unknown attribute
        // id, such as 99, gives Bad_AttributeIdInvalid. A missing description or object type gives
        // Bad_NodeIdUnknown again.
        val nodeId = readValueId.nodeId
        val tagPath = parseTagPath(nodeId)
        val targetPropertyIsAllowed = tagPath != null &&
            (tagPath.property == null || tagPath.property == TagProp.Value.property())

        if (tagPath == null || !targetPropertyIsAllowed) {
            return DataValue(StatusCodes.Bad_NodeIdUnknown)
        }

        val indexRange = readValueId.indexRange

        if (!indexRange.isNullOrEmpty()) {
            return DataValue(StatusCodes.Bad_NotSupported)
        }

        // The description is fetched before the attribute id is validated, so an invalid attribute
        // id still costs a lookup on a cache miss.
        val description = readNodeDescription(tagPath)
        val attributeId = AttributeId.from(readValueId.attributeId).orElse(null)
            ?: return DataValue(StatusCodes.Bad_AttributeIdInvalid)

        val type = description?.objectType

        if (description == null || type == null) {
            return DataValue(StatusCodes.Bad_NodeIdUnknown)
        }

        // Folders, providers and UDT instances are presented as Object nodes, and atomic tags as
        // Variable nodes. Any other object type is reported as unknown.
        return when (type) {
            TagObjectType.Folder,
            TagObjectType.Provider,
            TagObjectType.UdtInstance -> {
                readObjectAttribute(nodeId, attributeId, description)
            }
            TagObjectType.AtomicTag -> {
                readVariableAttribute(session, nodeId, attributeId, description, tagPath)
            }
            else -> DataValue(StatusCodes.Bad_NodeIdUnknown)
        }
    }

    /**
     * Only the Value attribute of a tag's Value property, written without an index range, is
     * accepted. Access levels are not computed here; instead, the session-derived security context
     * is handed to tagManager.write.
     */
    internal suspend fun writeTag(session: Session?, writeValue: WriteValue): StatusCode {
        val nodeId = writeValue.nodeId
        val tagPath: TagPath? = parseTagPath(nodeId)
        val targetPropertyIsValue = tagPath != null &&
            (tagPath.property == null || tagPath.property == TagProp.Value.property())
        val targetAttributeIsValue =
            writeValue.attributeId == AttributeId.Value.uid()

        if (tagPath == null || !targetPropertyIsValue || !targetAttributeIsValue) {
            return StatusCode(StatusCodes.Bad_NotWritable)
        }

        val indexRange = writeValue.indexRange

        if (!indexRange.isNullOrEmpty()) {
            return StatusCode(StatusCodes.Bad_WriteNotSupported)
        }

        // The chain unwraps the DataValue, then its Variant, then the raw Java object, before
        // getValue converts it.
        val value = getValue(null, writeValue.value.value.value)
        val context = securityContext(session)
        val quality = tagManager.write(tagPath, value, context)

        // Every non-good write quality maps to Bad_NotWritable.
        return if (quality.isGood) {
            StatusCode.GOOD
        } else {
            StatusCode(StatusCodes.Bad_NotWritable)
        }
    }

    /**
     * Returns fixed metadata for Object-class tag nodes. A write mask of 0 marks nothing as
     * writable, and an EventNotifier of 0 means no events. The inner return leaves the function,
     * so unsupported attributes yield Bad_AttributeIdInvalid rather than a Variant.
     */
    private fun readObjectAttribute(
        nodeId: NodeId,
        attributeId: AttributeId,
        description: NodeDescription
    ): DataValue {
        return DataValue(
            Variant(
                when (attributeId) {
                    AttributeId.NodeId -> nodeId
                    AttributeId.NodeClass -> NodeClass.Object
                    AttributeId.BrowseName -> QualifiedName(namespaceIndex, description.name)
                    AttributeId.DisplayName -> LocalizedText(description.name)
                    AttributeId.Description -> LocalizedText.NULL_VALUE
                    AttributeId.WriteMask -> Unsigned.uint(0)
                    AttributeId.UserWriteMask -> Unsigned.uint(0)
                    AttributeId.EventNotifier -> Unsigned.ubyte(0)
                    else -> return DataValue(StatusCodes.Bad_AttributeIdInvalid)
                }
            )
        )
    }

    /**
     * The Value attribute is checked against access levels computed for the session before the tag
     * is read with the session's security context. A good-quality value is converted by its
     * described data type. A bad-quality value is returned raw, with StatusCode.BAD and no
     * conversion.
     */
    internal suspend fun readVariableAttribute(
        session: Session?,
        nodeId: NodeId,
        attributeId: AttributeId,
        description: NodeDescription,
        tagPath: TagPath
    ): DataValue {
        if (attributeId == AttributeId.Value) {
            val accessLevels = readAccessLevels(session, tagPath)

            if (!accessLevels.contains(AccessLevel.CurrentRead)) {
                return DataValue(StatusCodes.Bad_UserAccessDenied)
            }

            val qv = tagManager.read(tagPath, securityContext(session))

            return if (qv.quality.isGood) {
                // Date values become OPC UA DateTime. In DateTime arrays, any element that is not
                // a Date becomes DateTime.NULL_VALUE. Datasets become null, giving an empty
                // Variant, and documents become their string form.
                val value = when (description.dataType) {
                    null -> {
                       qv.value
                    }
                    DataType.DateTime -> {
                        (qv.value as? Date)?.let { DateTime(it) }
                    }
                    DataType.DateTimeArray -> {
                        (qv.value as? Array<*>)?.map {
                            if (it is Date) {
                                DateTime(it)
                            } else {
                                DateTime.NULL_VALUE
                            }
                        }?.toTypedArray()
                    }
                    DataType.DataSet -> {
                        null
                    }
                    DataType.Document -> {
                        (qv.value as? DocumentElement)?.toString()
                    }
                    else -> {
                        qv.value
                    }
                }

                DataValue(Variant(value))
            } else {
                DataValue(Variant(qv.value), StatusCode.BAD)
            }
        }

        // Every other attribute is synthesized from the cached or read description, without
        // reading the tag value.
        return DataValue(
            Variant(
                when (attributeId) {
                    AttributeId.NodeId -> nodeId
                    AttributeId.NodeClass -> NodeClass.Variable
                    AttributeId.BrowseName -> QualifiedName(namespaceIndex, description.name)
                    AttributeId.DisplayName -> LocalizedText(description.name)
                    AttributeId.Description -> LocalizedText.NULL_VALUE
                    AttributeId.WriteMask, AttributeId.UserWriteMask -> Unsigned.uint(0)
                    AttributeId.DataType -> toUaDataType(description.dataType).nodeId
                    AttributeId.ValueRank -> {
                        // The scalar or array distinction lives here, because toUaDataType maps
                        // both forms to the same element type. For example, Int4Array reports
                        // Int32 with ValueRank OneDimension.
                        if (description.dataType.isArray) {
                            ValueRank.OneDimension.value
                        } else {
                            ValueRank.Scalar.value
                        }
                    }
                    // A single dimension of length 0 means one dimension whose length is not
                    // stated.
                    AttributeId.ArrayDimensions -> {
                        if (description.dataType.isArray) {
                            arrayOf(Unsigned.uint(0))
                        } else {
                            null
                        }
                    }
                    // AccessLevel and UserAccessLevel both use the same session-specific
                    // computation. For example, {CurrentRead, CurrentWrite} encodes as 3, and a
                    // read-only tag with read access encodes as 1.
                    AttributeId.AccessLevel, AttributeId.UserAccessLevel -> {
                        AccessLevel.toValue(readAccessLevels(session, tagPath))
                    }
                    // A value of 0.0 matches the interval that onCreateDataItem revises tag Value
                    // items to.
                    AttributeId.MinimumSamplingInterval -> 0.0
                    AttributeId.Historizing -> false
                    else -> return DataValue(StatusCodes.Bad_AttributeIdInvalid)
                }
            )
        )
    }

    /**
     * Combines read and write permissions and any other read and write tag props
     * to create a set of access levels.
     */
    internal suspend fun readAccessLevels(session: Session?, tagPath: TagPath): Set<AccessLevel> {
        // Permissions and the ReadOnly flag are always read under the system context. Only the
        // permission test itself uses the session's roles and zones. A missing or malformed
        // permissions value falls back to PermissionsConfig.DEFAULT. The result is a subset of
        // {CurrentRead, CurrentWrite}.
        val accessLevels = mutableSetOf<AccessLevel>()

        // A null session maps to the empty context here, with no roles or zones.
        // securityContext(null), by contrast, returns the system context.
        val securityContext = if (session != null) {
            // An identity that is not an AuthenticatedUser yields empty role and zone lists
            // through getRolesAndZones.
            val user: AuthenticatedUser? = session.identityObject as? AuthenticatedUser
            val (roles, zones) = getRolesAndZones(user, session)
            SecurityContext.fromRolesAndZones(
                ImmutableList.copyOf(roles),
                ImmutableList.copyOf(zones)
            )
        } else {
            SecurityContext.emptyContext()
        }

        val readPermissionsQv =
            tagManager.read(
                PropertyAlteredTagPath(tagPath, WellKnownTagProps.ReadPermissions),
                SecurityContext.systemContext()
            )

        val readPermissions = readPermissionsQv.value as? PermissionsConfig
            ?: PermissionsConfig.DEFAULT

        val hasRead = TagPermissionsUtil.hasAccess(securityContext, readPermissions)

        if (hasRead) {
            accessLevels.add(AccessLevel.CurrentRead)
        }

        // A missing or non-Boolean ReadOnly value counts as false. When it is true, the write
        // permission is never consulted.
        val readOnly = tagManager.read(
            PropertyAlteredTagPath(tagPath, WellKnownTagProps.ReadOnly),
            SecurityContext.systemContext()
        )
            .value as? Boolean ?: false

        if (readOnly) {
            return accessLevels
        }

        val writePermissionsQv =
            tagManager.read(
                PropertyAlteredTagPath(tagPath, WellKnownTagProps.WritePermissions),
                SecurityContext.systemContext()
            )

        val writePermissions = writePermissionsQv.value as? PermissionsConfig
            ?: PermissionsConfig.DEFAULT

        val hasWrite = TagPermissionsUtil.hasAccess(securityContext, writePermissions)

        if (hasWrite) {
            accessLevels.add(AccessLevel.CurrentWrite)
        }

        return accessLevels
    }

    /**
     * Array types map to their element type. ByteArray maps to SByte rather than to a byte string.
     * Every type not listed here, such as strings, datasets or documents, is reported as String.
     */
    private fun toUaDataType(dataType: DataType): BuiltinDataType {
        return when (dataType) {
            DataType.Boolean -> BuiltinDataType.Boolean
            DataType.BooleanArray -> BuiltinDataType.Boolean

            DataType.Int1 -> BuiltinDataType.SByte
            DataType.Int1Array -> BuiltinDataType.SByte
            DataType.ByteArray -> BuiltinDataType.SByte

            DataType.Int2 -> BuiltinDataType.Int16
            DataType.Int2Array -> BuiltinDataType.Int16

            DataType.Int4 -> BuiltinDataType.Int32
            DataType.Int4Array -> BuiltinDataType.Int32

            DataType.Int8 -> BuiltinDataType.Int64
            DataType.Int8Array -> BuiltinDataType.Int64

            DataType.Float4 -> BuiltinDataType.Float
            DataType.Float4Array -> BuiltinDataType.Float

            DataType.Float8 -> BuiltinDataType.Double
            DataType.Float8Array -> BuiltinDataType.Double

            DataType.DateTime -> BuiltinDataType.DateTime
            DataType.DateTimeArray -> BuiltinDataType.DateTime

            else -> BuiltinDataType.String
        }
    }

    /**
     * There are three cases. No session gives the system context. An AuthenticatedUser gives that
     * user's roles and zones. Any other identity gives the empty context.
     */
    private fun securityContext(session: Session?): SecurityContext {
        if (session == null) {
            return SecurityContext.systemContext()
        }

        val user = session.identityObject as? AuthenticatedUser

        if (user != null) {
            val (roles, zones) = getRolesAndZones(user, session)
            return SecurityContext.fromRolesAndZones(
                ImmutableList.copyOf(roles),
                ImmutableList.copyOf(zones)
            )
        }

        return SecurityContext.emptyContext()
    }

    /**
     * Roles come straight from the user. Zones come from the user's SecurityZones attribute
     * through getNonNull, which is given a SessionSecurityZonesSupplier built for this session.
     * The result is then cast unchecked to a list of strings.
     */
    private fun getRolesAndZones(
        user: AuthenticatedUser?,
        session: Session
    ): Pair<List<String>, List<String>> {
        return if (user != null) {
            val roles = user.roles.toList()
            val zones = user.getNonNull(
                AuthenticatedUser.SecurityZones,
                SessionSecurityZonesSupplier(this, user, session)
            ) as List<String>

            logger.debug("username=${user.username}, roles=$roles, zones=$zones")

            Pair(roles, zones)
        } else {
            Pair(emptyList(), emptyList())
        }
    }

    /**
     * Returns null for numeric, GUID or opaque identifiers, and for strings that parseSafe
     * rejects.
     */
    private fun parseTagPath(nodeId: NodeId): TagPath? {
        return (nodeId.identifier as? String)?.let { s -> TagPathParser.parseSafe(s) }
    }

    /**
     * Polls one attribute of a static node on each tick, using a server-wide attribute context
     * with no session. Both timestamps are requested.
     */
    inner class SampledNode(
        item: DataItem,
        scope: CoroutineScope,
        private val node: UaNode
    ) : SampledDataItem(item, scope, tickManager) {
        override suspend fun sampleCurrentValue(currentTime: Long): DataValue? {
            return node.readAttribute(
                AttributeContext(server),
                item.readValueId.attributeId,
                TimestampsToReturn.Both,
                item.readValueId.indexRange,
                item.readValueId.dataEncoding
            )
        }
    }

    /**
     * Samples a non-Value attribute of a tag by reading it through [readTag].
     */
    inner class SampledTagNonValue(
        item: DataItem,
        scope: CoroutineScope
    ) : SampledDataItem(item, scope, tickManager) {
        /**
         * Passing a null session means any access levels this sample reports come from the empty
         * context, not from the subscribing client's session.
         */
        override suspend fun sampleCurrentValue(currentTime: Long): DataValue? {
            val readValueId = item.readValueId
            return readTag(null, readValueId)
        }
    }

    /**
     * Subscribes to a tag while running and pushes its value changes to the data item.
     */
    inner class SubscribedTagValue(
        private val item: DataItem
    ) : AbstractLifecycle(), TagChangeListener {
        /**
         * Written during startup and read during shutdown, which may run on another thread. It
         * ensures an unsubscribe is sent only when a subscribe succeeded.
         */
        @Volatile
        private var subscribed = false

        /**
         * Access is checked once, against the item's session, at startup. If read access is
         * denied, the item receives a single Bad_UserAccessDenied value and is never subscribed.
         * An unparsable path does nothing.
         */
        override fun onStartup() {
            parseTagPath(item.readValueId.nodeId)?.let { path ->
                val accessLevels = runBlocking { readAccessLevels(item.session, path) }

                if (accessLevels.contains(AccessLevel.CurrentRead)) {
                    // get() blocks until the subscription is registered. If it throws, subscribed
                    // stays false.
                    tagManager.subscribeAsync(path, this).get()
                    subscribed = true
                } else {
                    item.setValue(DataValue(StatusCodes.Bad_UserAccessDenied))
                }
            }
        }

        /**
         * Unsubscribing blocks on the tag manager before the flag is cleared.
         */
        override fun onShutdown() {
            if (!subscribed) {
                return
            }

            parseTagPath(item.readValueId.nodeId)?.let { path ->
                tagManager.unsubscribeAsync(path, this).get()
            }
            subscribed = false
        }

        /**
         * Every change is pushed immediately. Bad quality keeps the converted value and attaches
         * StatusCode.BAD.
         */
        override fun tagChanged(e: TagChangeEvent) {
            val qv = e.value

            val v = Variant(maybeConvertValue(qv.value))
            val s = if (qv.quality.isGood) StatusCode.GOOD else StatusCode.BAD

            item.setValue(DataValue(v, s))
        }

        /**
         * Reports the system context to the tag manager. The session's access was checked only
         * once, in onStartup.
         */
        override fun getSecurityContext(): SecurityContext {
            return SecurityContext.systemContext()
        }

        /**
         * Applies the same conversions as readVariableAttribute, but chooses them by the value's
         * runtime class rather than by the described data type.
         */
        private fun maybeConvertValue(value: Any?): Any? {
            return if (isDateTimeArray(value)) {
                (value as? Array<*>)?.map { if (it is Date) {
                    DateTime(it)
                } else {
                    DateTime.NULL_VALUE
                } }?.toTypedArray()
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
         * Matches only arrays whose component type is exactly Date. An array of a Date subclass
         * such as java.sql.Timestamp is passed through unchanged. For non-arrays, componentType is
         * null, so the method returns false.
         */
        private fun isDateTimeArray(value: Any?): Boolean {
            if (value == null) {
                return false
            }

            val isDate = value.javaClass.componentType == Date::class.java
            val isArray = value.javaClass.isArray

            return isDate && isArray
        }
    }

    /**
     * The URI and the fixed index 2 are bound in init and used by the address-space filter and by
     * every NodeId this class creates.
     */
    companion object {
        const val NAMESPACE_URI = "urn:garvozo:ignition:opcua:tags"
        val NAMESPACE_INDEX: UShort = Unsigned.ushort(2)
    }
}
