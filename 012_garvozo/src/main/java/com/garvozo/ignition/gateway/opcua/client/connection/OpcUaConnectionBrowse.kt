/*
 * Browses one level of an OPC UA server's address space for a connection and turns the child nodes
 * into browse elements. The blocking entry point runs a suspending browse under the configured
 * request timeout. That browse picks the start node and follows continuation points until it has
 * every hierarchical reference. It then filters the references, groups them by node class and
 * hands each group to a builder. The object, view and variable builders batch-read extra
 * attributes through a read helper that splits requests by the session's per-read node limit. One
 * memoized namespace-table future is shared by all builders of a browse, so the server's table is
 * fetched at most once, and only when the client's cached table can't make an id absolute.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.base.Suppliers
import com.google.common.collect.Lists
import com.garvozo.ignition.common.opc.BrowseElementType
import com.garvozo.ignition.common.opc.OPCBrowseElement
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.localNodeId
import com.garvozo.ignition.gateway.opcua.util.ktx.OpcUaDataType as OpcUaDataTypeKtx
import com.garvozo.ignition.gateway.opcua.util.ktx.ServerNodeId as ServerNodeIdKtx
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.core.typetree.DataTypeTree
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.OpcUaDataType
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseNextResponse
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.slf4j.Logger
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier

/**
 * Mixed into a connection that supplies self; every value it needs (logger, client, config,
 * connection name) comes from there.
 */
internal interface OpcUaConnectionBrowse : OpcConnection {
    /**
     * The backing connection; the private accessors below read through it on each access, so the
     * interface keeps no state of its own.
     */
    val self: OpcUaConnection

    private val logger: Logger get() = self.logger
    private val managedClient: Managed<OpcUaClient> get() = self.managedClient
    private val connectionConfig: OpcUaConnectionConfig get() = self.extensionConfig

    /**
     * Blocks the calling thread until one level is browsed or the request timeout passes.
     */
    @Throws(Exception::class)
    override fun browse(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        // Any failure, the request timeout included, is logged at debug level and rethrown to the
        // caller.
        try {
            return browseBlocking(serverNodeId)
        } catch (e: Exception) {
            logger.debug("browse failed: ${e.message}", e)
            throw e
        }
    }

    /**
     * Only the client.browse call runs under withTimeout; getting the client from managedClient
     * happens before the timer starts.
     */
    private fun browseBlocking(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        return runBlocking {
            val client: OpcUaClient = managedClient.get()

            withTimeout(connectionConfig.advanced.requestTimeout) {
                client.browse(serverNodeId)
            }
        }
    }

    /**
     * Returns objects first, then variables, methods and views, each group in the order its
     * references arrived.
     */
    suspend fun OpcUaClient.browse(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        val client = this

        // When toNodeId gives an empty Optional, the start node is the folder chosen by the
        // browseOrigin setting; the when has no else branch, so a new BrowseOrigin value won't
        // compile until it gets a case here.
        val nodeId: NodeId = with(ServerNodeIdKtx) { serverNodeId.toNodeId(client) }.orElseGet {
            when (connectionConfig.advanced.browseOrigin) {
                BrowseOrigin.OBJECTS_FOLDER -> NodeIds.ObjectsFolder
                BrowseOrigin.ROOT_FOLDER -> NodeIds.RootFolder
            }
        }

        // Asks for forward hierarchical references, subtypes included, limited to variables,
        // objects, methods and views; the class mask is the bitwise OR of their node class values,
        // and BrowseResultMask.All requests every reference field, including the node class,
        // browse name and display name used below.
        val browseDescription = BrowseDescription(
            nodeId,
            BrowseDirection.Forward,
            NodeIds.HierarchicalReferences,
            true,
            Unsigned.uint(
                NodeClass.Variable.value or
                    NodeClass.Object.value or
                    NodeClass.Method.value or
                    NodeClass.View.value,
            ),
            Unsigned.uint(BrowseResultMask.All.value),
        )

        // Passed to the server as the page size; the server returns a continuation point when a
        // node has more references than this.
        val maxReferencesPerNode: UInteger = Unsigned.uint(connectionConfig.advanced.maxReferencesPerNode)

        val references: List<ReferenceDescription> =
            client.browse(browseDescription, maxReferencesPerNode)

        // Targets on other servers are dropped, as are HasNotifier and HasEventSource links, which
        // are hierarchical subtypes and would otherwise appear as children; references of any
        // other node class are grouped but never used.
        val referencesByNodeClass: Map<NodeClass?, List<ReferenceDescription>?> =
            references
                .filter { it.nodeId.isLocal }
                .filter { it.referenceTypeId != NodeIds.HasNotifier && it.referenceTypeId != NodeIds.HasEventSource }
                .groupBy { it.nodeClass }

        // Only read from the server when a target node id can't be resolved with the cached table.
        val namespaceTableFuture = Suppliers.memoize { readNamespaceTableAsync() }

        val objectBrowseElements: List<ObjectBrowseElement> =
            client.createObjectElements(referencesByNodeClass[NodeClass.Object].orEmpty(), namespaceTableFuture)

        val variableBrowseElements: List<VariableBrowseElement> =
            client.createVariableElements(referencesByNodeClass[NodeClass.Variable].orEmpty(), namespaceTableFuture)

        val methodBrowseElements: List<MethodBrowseElement> =
            client.createMethodElements(referencesByNodeClass[NodeClass.Method].orEmpty(), namespaceTableFuture)

        val viewBrowseElements: List<ObjectBrowseElement> =
            client.createViewElements(referencesByNodeClass[NodeClass.View].orEmpty(), namespaceTableFuture)

        // Node classes that had no references contribute empty lists.
        return buildList {
            addAll(objectBrowseElements)
            addAll(variableBrowseElements)
            addAll(methodBrowseElements)
            addAll(viewBrowseElements)
        }
    }

    suspend fun OpcUaClient.browse(
        browseDescription: BrowseDescription,
        maxReferencesPerNode: UInteger,
    ): List<ReferenceDescription> {
        // A null view id with the minimum timestamp and version 0 browses the whole address space,
        // not a view.
        val viewDescription = ViewDescription(NodeId.NULL_VALUE, DateTime.MIN_VALUE, UInteger.MIN)

        val browseResponse: BrowseResponse = browseAsync(
            viewDescription,
            maxReferencesPerNode,
            listOf(browseDescription),
        ).await()
        // Exactly one BrowseDescription is sent, so the single result sits at index 0.
        val browseResult: BrowseResult = browseResponse.results!![0]

        // Only the status of the first Browse is checked; a bad status there becomes a
        // UaException, which browse() logs before rethrowing it.
        if (!browseResult.statusCode.isGood) throw UaException(browseResult.statusCode)

        val references = mutableListOf<ReferenceDescription>()

        // A null reference array adds nothing.
        browseResult.references?.let(references::addAll)

        var continuationPoint: ByteString? = browseResult.continuationPoint

        // Pages until the server hands back a null continuation point; false asks for the next
        // page rather than releasing the point.
        while (continuationPoint!!.isNotNull) {
            val nextResponse: BrowseNextResponse = browseNextAsync(false, listOf(continuationPoint)).await()
            val nextResult: BrowseResult = nextResponse.results!![0]
            nextResult.references?.let(references::addAll)
            continuationPoint = nextResult.continuationPoint
        }

        return references
    }

    suspend fun OpcUaClient.createObjectElements(
        objectRefs: List<ReferenceDescription>,
        namespaceTableFuture: Supplier<CompletableFuture<NamespaceTable>>,
    ): List<ObjectBrowseElement> {
        // Returns early so no read request is sent for an empty group.
        if (objectRefs.isEmpty()) return emptyList()

        val objectDetails: Map<ReferenceDescription, ObjectDetails> =
            readObjectDetails(objectRefs)

        return objectDetails.map { (reference, details): Map.Entry<ReferenceDescription, ObjectDetails> ->
            val targetNodeId = reference.nodeId

            // Namespaces 0 and 1 are kept as they are; others are made absolute.
            val xni: ExpandedNodeId =
                if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        // absolute() needs the URI for the namespace index; orElseThrow turns an
                        // empty result into an exception so the catch can retry with the server's
                        // table, which the memoized supplier reads once per browse.
                        targetNodeId.absolute(this.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        val namespaceTable: NamespaceTable = namespaceTableFuture.get().await()
                        // If even the server's table lacks the index, the id stays relative.
                        targetNodeId.absolute(namespaceTable).orElse(targetNodeId)
                    }
                }

            logger.trace("Object nodeId=$xni browseName=${reference.browseName}")

            // Pairs the connection name with the string form of the possibly absolute id.
            val serverNodeId: ServerNodeId = ServerNodeId(self.connectionName, xni.toParseableString())
            // A display name or description with null text becomes an empty string.
            val displayName: String = reference.displayName.text ?: ""
            val description: String = details.description.text ?: ""

            ObjectBrowseElement(serverNodeId, displayName, description)
        }
    }

    suspend fun OpcUaClient.createVariableElements(
        variableRefs: List<ReferenceDescription>,
        namespaceTableFuture: Supplier<CompletableFuture<NamespaceTable>>,
    ): List<VariableBrowseElement> {
        // Returns early so no read request is sent for an empty group.
        if (variableRefs.isEmpty()) return emptyList()

        // Read once and used for every variable in the batch.
        val dataTypeTree: DataTypeTree = this.dataTypeTree

        val variableDetails: Map<ReferenceDescription, VariableDetails> =
            readVariableDetails(variableRefs)

        return variableDetails.map { (reference, details): Map.Entry<ReferenceDescription, VariableDetails> ->
            val dataType: OpcUaDataType =
                if (dataTypeTree.isEnumType(details.dataType)) {
                    OpcUaDataType.Int32
                } else {
                    // For non-enum types the tree walks up to the builtin type the data type
                    // derives from.
                    dataTypeTree.getBuiltinType(details.dataType)!!
                }

            // The Ignition class depends on both the builtin type and the value rank, so the same
            // type can map to different classes for scalar and array variables.
            val ignitionClass: Class<out Any?> =
                with(OpcUaDataTypeKtx) { dataType.getIgnitionType(details.valueRank) }

            val targetNodeId = reference.nodeId

            val xni: ExpandedNodeId =
                if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        targetNodeId.absolute(this.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        val namespaceTable: NamespaceTable = namespaceTableFuture.get().await()
                        targetNodeId.absolute(namespaceTable).orElse(targetNodeId)
                    }
                }

            // Logged at debug, unlike the trace level used for objects and views.
            logger.debug(
                "Variable nodeId=$xni browseName=${reference.browseName} dataTypeId=${details.dataType} " +
                    "dataType=$dataType ignitionClass=$ignitionClass",
            )

            val serverNodeId: ServerNodeId = ServerNodeId(self.connectionName, xni.toParseableString())
            val displayName: String = reference.displayName.text ?: ""
            val description: String = details.description.text ?: ""

            VariableBrowseElement(serverNodeId, displayName, description, ignitionClass)
        }
    }

    suspend fun OpcUaClient.createMethodElements(
        methodRefs: List<ReferenceDescription>,
        namespaceTableFuture: Supplier<CompletableFuture<NamespaceTable>>,
    ): List<MethodBrowseElement> {
        // Methods need no attribute read and get no description; an empty list maps to an empty
        // result without any request.
        return methodRefs.map { reference ->
            val targetNodeId = reference.nodeId

            val xni: ExpandedNodeId =
                if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        targetNodeId.absolute(this.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        val namespaceTable: NamespaceTable = namespaceTableFuture.get().await()
                        targetNodeId.absolute(namespaceTable).orElse(targetNodeId)
                    }
                }

            logger.debug("Method nodeId=$xni browseName=${reference.browseName} displayName=${reference.displayName}")

            val serverNodeId: ServerNodeId = ServerNodeId(self.connectionName, xni.toParseableString())
            val displayName: String = reference.displayName.text ?: ""

            MethodBrowseElement(serverNodeId, displayName)
        }
    }

    suspend fun OpcUaClient.createViewElements(
        viewRefs: List<ReferenceDescription>,
        namespaceTableFuture: Supplier<CompletableFuture<NamespaceTable>>,
    ): List<ObjectBrowseElement> {
        // Views are read with the same Description and EventNotifier pair as objects and come back
        // as object elements.
        if (viewRefs.isEmpty()) return emptyList()

        val viewDetails: Map<ReferenceDescription, ObjectDetails> =
            readObjectDetails(viewRefs)

        return viewDetails.map { (reference, details): Map.Entry<ReferenceDescription, ObjectDetails> ->
            val targetNodeId = reference.nodeId

            val xni: ExpandedNodeId =
                if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        targetNodeId.absolute(this.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        val namespaceTable: NamespaceTable = namespaceTableFuture.get().await()
                        targetNodeId.absolute(namespaceTable).orElse(targetNodeId)
                    }
                }

            logger.trace("View nodeId=$xni browseName=${reference.browseName}")

            val serverNodeId: ServerNodeId = ServerNodeId(self.connectionName, xni.toParseableString())
            val displayName: String = reference.displayName.text ?: ""
            val description: String = details.description.text ?: ""

            ObjectBrowseElement(serverNodeId, displayName, description)
        }
    }

    private suspend fun OpcUaClient.readObjectDetails(
        objectReferences: List<ReferenceDescription>,
    ): Map<ReferenceDescription, ObjectDetails> {
        // Each reference yields two ids in fixed order, Description then EventNotifier; an
        // unresolvable id becomes NodeId.NULL_VALUE so its two slots still exist and the indices
        // below stay aligned.
        val readValueIds: List<ReadValueId> = objectReferences.flatMap { reference ->
            val nodeId: NodeId = reference.localNodeId(namespaceTable) ?: NodeId.NULL_VALUE

            listOf(
                ReadValueId(nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.EventNotifier.uid(), null, QualifiedName.NULL_VALUE),
            )
        }

        // Only values are used, so no timestamps are requested.
        val ttr: TimestampsToReturn = TimestampsToReturn.Neither

        val dataValues: List<DataValue> = read(readValueIds, ttr)

        // Walks the values in pairs: for 3 references there are 6 values, i takes 0, 2 and 4, and
        // reference n uses values 2n and 2n+1.
        val objectDetails: List<ObjectDetails> = (dataValues.indices step 2).map { i ->
            val description: LocalizedText =
                dataValues[i].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE
            // A missing or non-UByte EventNotifier value becomes 0.
            val eventNotifier: UByte = dataValues[i + 1].value?.value as? UByte ?: UByte.MIN

            ObjectDetails(description, eventNotifier)
        }

        // zip pairs each reference with its details by position; references that compare equal
        // collapse into one map entry, the later pair winning.
        return objectReferences.zip(objectDetails).toMap()
    }

    private suspend fun OpcUaClient.readVariableDetails(
        variableReferences: List<ReferenceDescription>,
    ): Map<ReferenceDescription, VariableDetails> {
        // Four ids per reference, in order Description, DataType, ValueRank, ArrayDimensions, with
        // the same NULL_VALUE placeholder that keeps the slots aligned.
        val readValueIds: List<ReadValueId> = variableReferences.flatMap { reference ->
            val nodeId: NodeId = reference.localNodeId(namespaceTable) ?: NodeId.NULL_VALUE

            listOf(
                ReadValueId(nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE),
                ReadValueId(nodeId, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE),
            )
        }

        val ttr: TimestampsToReturn = TimestampsToReturn.Neither

        val dataValues: List<DataValue> = read(readValueIds, ttr)

        // Walks the values in groups of four: for 2 references there are 8 values, i takes 0 and
        // 4, and i+1, i+2 and i+3 hold the data type, value rank and array dimensions.
        val variableDetails: List<VariableDetails> = (dataValues.indices step 4).map { i ->
            val description: LocalizedText =
                dataValues[i].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE
            val dataType: NodeId =
                dataValues[i + 1].value?.value as? NodeId ?: NodeId.NULL_VALUE
            // A missing value rank defaults to -1, which OPC UA defines as a scalar.
            val valueRank: Int =
                dataValues[i + 2].value?.value as? Int ?: -1
            // Null unless the value is an array of UInteger.
            val arrayDimensions: Array<UInteger>? =
                dataValues[i + 3].value?.value as? Array<UInteger>

            VariableDetails(description, dataType, valueRank, arrayDimensions)
        }

        return variableReferences.zip(variableDetails).toMap()
    }

    private suspend fun OpcUaClient.read(
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn,
    ): List<DataValue> {
        // The operation limits are stored on the session under this key; if that attribute is
        // missing, the cast throws.
        val session: OpcUaSession = sessionAsync.await()
        val operationLimits: OperationLimits =
            session.getAttribute("ClientManager.OperationLimits") as OperationLimits

        // Guava's Lists.partition needs a positive size; with a limit of 4, ten ids are read as 4,
        // 4 and 2, and because each partition's results are concatenated in order, the flattened
        // list matches readValueIds index for index.
        val partitionSize: Int = operationLimits.maxNodesPerRead

        // Each partition is read in turn, staying within the server's per-read node limit.
        return Lists.partition(readValueIds, partitionSize)
            .map { partition ->
                readAsync(0.0, timestampsToReturn, partition).thenApply(OpcUaConnectionReadResultsList).await()
            }
            .flatten()
    }

    /**
     * Attributes read for an object or view; only description is used when building elements.
     */
    class ObjectDetails(
        val description: LocalizedText,
        val eventNotifier: UByte,
    )

    /**
     * Attributes read for a variable; description, dataType and valueRank feed the variable
     * element.
     */
    class VariableDetails(
        val description: LocalizedText,
        val dataType: NodeId,
        val valueRank: Int,
        val arrayDimensions: Array<UInteger>?,
    )

    /**
     * A browse element for a variable node, reporting the Ignition class chosen from its data type
     * and value rank.
     */
    class VariableBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String,
        private val backingClass: Class<out Any?>,
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId

        override fun getDisplayName(): String = displayName

        override fun getDescription(): String = description

        override fun getDatatype(): Class<*> = backingClass

        override fun getElementType(): BrowseElementType = BrowseElementType.DATAVARIABLE
    }

    /**
     * A browse element for an object or view node, which carries no value type.
     */
    class ObjectBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String,
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId

        override fun getDisplayName(): String = displayName

        override fun getDescription(): String = description

        /**
         * Objects have no value, so the generic Any class is reported.
         */
        override fun getDatatype(): Class<*> = Any::class.java

        override fun getElementType(): BrowseElementType = BrowseElementType.OBJECT
    }

    /**
     * A browse element for a method node, with no description and no value type.
     */
    class MethodBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId

        override fun getDisplayName(): String = displayName

        /**
         * The method's description is never read, so it is always empty.
         */
        override fun getDescription(): String = ""

        override fun getDatatype(): Class<*> = Any::class.java

        override fun getElementType(): BrowseElementType = BrowseElementType.METHOD
    }
}
