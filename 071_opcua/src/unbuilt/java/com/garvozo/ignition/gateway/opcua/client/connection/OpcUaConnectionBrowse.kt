/*
 * Lists the child nodes of one OPC UA node for the gateway's browse call and turns the server's
 * references into browse elements for objects, variables and methods. The public browse blocks the
 * caller in runBlocking under the configured request timeout, browses forward along hierarchical
 * references while following continuation points, drops non-local and notifier or event-source
 * references, and groups the rest by node class. Objects and variables then get batched attribute
 * reads, split by the session's operation limits, while methods need no read. One memoized
 * namespace-table read is shared by all three element builders and runs only when a target id
 * cannot be made absolute with the client's own table. The session must already carry the
 * ClientManager.DataTypeTree and ClientManager.OperationLimits attributes, or the variable builder
 * and the batched read throw.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.base.Suppliers
import com.google.common.collect.Lists
import com.garvozo.ignition.common.document.Document
import com.garvozo.ignition.common.opc.BasicServerNodeId
import com.garvozo.ignition.common.opc.BrowseElementType
import com.garvozo.ignition.common.opc.OPCBrowseElement
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opcua.client.OperationLimits
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.localNodeId
import com.garvozo.ignition.gateway.opcua.util.toNodeId
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withTimeout
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.core.ValueRank
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.NamespaceTable
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.ExtensionObject
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.slf4j.Logger

@Suppress("UnstableApiUsage")
interface OpcUaConnectionBrowse : OpcConnection {
    /**
     * Every private property below goes through self() on each access, so an implementer must
     * return the live connection whose logger, managed client and settings are current at call
     * time.
     */
    fun self(): OpcUaConnection
    private val logger: Logger get() = self().logger
    private val managedClient: Managed<OpcUaClient> get() = self().managedClient
    private val connectionSettings: OpcUaConnectionSettings get() = self().connectionSettings

    /**
     * Browses the server's contents, starting from the directly specified ServerNodeId.
     *
     * @param serverNodeId non-null - uniquely identifies this node on the server
     *
     * @return a list of OPCBrowseElements, which may be empty but may not be null.
     */
    @Throws(Exception::class)
    override fun browse(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        // A disabled connection is reported as an empty list; any failure, including timeout, is
        // logged at debug level and rethrown to the caller.
        return if (!isEnabled) emptyList() else try {
            browseBlocking(serverNodeId)
        } catch (e: Exception) {
            logger.debug("browse failed: ${e.message}", e)
            throw e
        }
    }

    /**
     * runBlocking ties up the calling thread until the browse finishes. withTimeout cancels the
     * whole chain of browse, continuation and read requests once the request timeout passes, and
     * the resulting timeout exception reaches the catch in browse.
     */
    private fun browseBlocking(serverNodeId: ServerNodeId): List<OPCBrowseElement> = runBlocking {
        val client = managedClient.get()
        val requestTimeout = connectionSettings.requestTimeout
        withTimeout(requestTimeout) {
            browse(client, serverNodeId)
        }
    }

    private suspend fun browse(client: OpcUaClient, serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        // When the ServerNodeId cannot be converted (the Optional is empty), the browse starts
        // from the folder chosen by the browseOrigin setting instead of failing.
        val nodeId = serverNodeId.toNodeId(client)
            .orElseGet {
                when (connectionSettings.browseOrigin) {
                    BrowseOrigin.OBJECTS_FOLDER -> Identifiers.ObjectsFolder
                    BrowseOrigin.ROOT_FOLDER -> Identifiers.RootFolder
                }
            }

        // The flag after HierarchicalReferences includes its subtypes. The class mask asks only
        // for Variable, Object and Method targets, and the result mask requests every field of
        // each reference.
        val description = BrowseDescription(
            nodeId,
            BrowseDirection.Forward,
            Identifiers.HierarchicalReferences,
            true,
            uint(NodeClass.Variable.value or NodeClass.Object.value or NodeClass.Method.value),
            uint(BrowseResultMask.All.value)
        )

        // The per-node reference limit only caps the size of each response. The browse helper
        // keeps calling browseNext until the server has returned every reference.
        val integer = uint(connectionSettings.maxReferencesPerNode)
        val references = client.browse(description, integer)

        // Only references whose target is on this server are kept. HasNotifier and HasEventSource
        // are hierarchical subtypes, so they would match the browse but are excluded here.
        // Grouping by node class means any class other than the three looked up below is dropped.
        val referencesByNodeClass = references
            .filter { it.nodeId.isLocal() }
            .filter { it.referenceTypeId != Identifiers.HasNotifier && it.referenceTypeId != Identifiers.HasEventSource }
            .groupBy { it.nodeClass }

        // Memoization means the server's namespace table is read at most once per browse, and only
        // if some builder's fallback asks for it. All three builders then await the same future.
        val namespaceTableFuture = Suppliers.memoize { client.readNamespaceTableAsync() }

        val objectElements = createObjectElements(
            client,
            referencesByNodeClass.getOrDefault(NodeClass.Object, emptyList()),
            namespaceTableFuture
        )

        val variableElements = createVariableElements(
            client,
            referencesByNodeClass.getOrDefault(NodeClass.Variable, emptyList()),
            namespaceTableFuture
        )

        val methodElements = createMethodElements(
            client,
            referencesByNodeClass.getOrDefault(NodeClass.Method, emptyList()),
            namespaceTableFuture
        )

        // The result is ordered with all objects first, then variables, then methods, whatever
        // order the server returned the references in.
        return mutableListOf<OPCBrowseElement>().apply {
            addAll(objectElements)
            addAll(variableElements)
            addAll(methodElements)
        }
    }

    /**
     * These are the attribute values read back for one object reference. Unreadable values have
     * already been replaced by defaults in readObjectDetails.
     */
    class ObjectDetails(val description: LocalizedText, val eventNotifier: UByte)

    /**
     * These are the attribute values read back for one variable reference. arrayDimensions stays
     * null when the attribute is missing or is not a UInteger array.
     */
    class VariableDetails(
        val description: LocalizedText,
        val dataType: NodeId,
        val valueRank: Int,
        val arrayDimensions: Array<UInteger>?
    )

    /**
     * Runs a browse on this client, following continuation points, and returns the references it finds.
     *
     * @param browseDescription BrowseDescription
     *
     * @return the list of references found during the browse operation.
     *
     * @throws UaException if the browse result status is not good
     */
    suspend fun OpcUaClient.browse(
        browseDescription: BrowseDescription,
        maxReferencesPerNode: UInteger
    ): List<ReferenceDescription> {
        /**
         * One BrowseDescription is sent, so results[0] is its only result. The null
         * ViewDescription browses the whole address space rather than a view.
         */
        val references = mutableListOf<ReferenceDescription>()
        val future = browse(
            ViewDescription(
                NodeId.NULL_VALUE,
                DateTime.MIN_VALUE,
                UInteger.MIN
            ),
            maxReferencesPerNode,
            listOf(browseDescription)
        )
        val browseResponse = future.await()
        val browseResult = browseResponse.results[0]
        /**
         * A bad status on the first result aborts the browse. For example, with 250 references and
         * a limit of 100, the server returns 100 here, then 100 and 50 from two browseNext calls.
         */
        if (!browseResult.statusCode.isGood) {
            throw UaException(browseResult.statusCode)
        }
        browseResult.references?.let { references.addAll(it) }
        var continuationPoint = browseResult.continuationPoint
        while (continuationPoint.isNotNull) {
            // Passing false keeps the continuation point valid so the next page can be fetched.
            // The loop ends when the server returns a null continuation point.
            val nextResponse = browseNext(false, listOf(continuationPoint)).await()
            val nextResult = nextResponse.results[0]
            nextResult.references?.let { references.addAll(it) }
            continuationPoint = nextResult.continuationPoint
        }
        return references
    }

    private suspend fun createObjectElements(
        client: OpcUaClient,
        objectRefs: List<ReferenceDescription>,
        namespaceTable: Supplier<CompletableFuture<NamespaceTable>>
    ): List<ObjectBrowseElement> {
        // An empty list returns early so that no read request is sent to the server.
        if (objectRefs.isEmpty()) return emptyList()
        val objectDetails = readObjectDetails(client, objectRefs)

        return mutableListOf<ObjectBrowseElement>().apply {
            objectDetails.forEach { (reference, details) ->
                val targetNodeId = reference.nodeId

                // Namespaces 0 and 1 keep the id as is; others are made absolute
                // using the client's namespace table
                val targetExpandedNodeId = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        // orElseThrow turns an index missing from the client's table into an
                        // exception, so that case and any other failure both take the fallback
                        // below.
                        targetNodeId.absolute(client.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        // Fall back to a namespace table read from the server
                        val namespaceTable1 = namespaceTable.get().await()
                        // If the table read from the server cannot resolve the index either, the
                        // namespace-relative id is kept rather than dropping the element.
                        targetNodeId.absolute(namespaceTable1).orElse(targetNodeId)
                    }
                }

                logger.trace("Object nodeId=${targetExpandedNodeId} browseName=${reference.browseName}")

                // A null display name or description text becomes an empty string, so every
                // element carries non-null strings.
                add(
                    ObjectBrowseElement(
                        serverNodeId = BasicServerNodeId(name, targetExpandedNodeId.toParseableString()),
                        displayName = reference.displayName.text ?: "",
                        description = details.description.text ?: ""
                    )
                )
            }
        }
    }

    private suspend fun createVariableElements(
        client: OpcUaClient,
        variableRefs: List<ReferenceDescription>,
        namespaceTable: Supplier<CompletableFuture<NamespaceTable>>
    ): List<VariableBrowseElement> {
        // An empty list returns early and skips both the session lookup and the read.
        if (variableRefs.isEmpty()) return emptyList()

        val session = client.session.await()
        // The cast throws if the session lacks this attribute. The exception propagates out of
        // browse, where it is logged and rethrown.
        val dataTypeTree = session.getAttribute("ClientManager.DataTypeTree") as DataTypeTree
        val variableDetails = readVariableDetails(client, variableRefs)

        return mutableListOf<VariableBrowseElement>().apply {
            variableDetails.forEach { (reference, details) ->
                val backingClass = dataTypeTree.getBackingClass(details.dataType, client)
                // Unsigned types are widened to the next larger signed Java type so their full
                // range fits; for example, a UInt32 variable with a UInteger backing class is
                // reported as java.lang.Long. Unlisted classes pass through unchanged.
                val ignitionClass = when (backingClass) {
                    UByte::class.java -> Short::class.javaObjectType
                    UShort::class.java -> Int::class.javaObjectType
                    UInteger::class.java -> Long::class.javaObjectType
                    ULong::class.java -> Long::class.javaObjectType
                    DateTime::class.java -> Date::class.java
                    ByteString::class.java -> Array<Short>::class.java
                    ExtensionObject::class.java -> Document::class.java
                    else -> backingClass
                }
                // Only ValueRank Scalar (-1) reports the plain class. Every other rank, including
                // the one-or-more and any-rank values, becomes the array class, built by creating
                // a zero-length array; for example, a rank 1 UInt16 variable gives Integer[].
                val dataTypeClass =
                    if (details.valueRank == ValueRank.Scalar.value) ignitionClass else java.lang.reflect.Array.newInstance(
                        ignitionClass,
                        0
                    ).javaClass

                val targetNodeId = reference.nodeId

                // Namespaces 0 and 1 keep the id as is; others are made absolute
                // using the client's namespace table
                val targetExpandedNodeId = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        // The resolution here works the same way as in createObjectElements: an
                        // unresolved index falls back to the memoized server table, and then to
                        // the relative id.
                        targetNodeId.absolute(client.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        // Fall back to a namespace table read from the server
                        val namespaceTable1 = namespaceTable.get().await()
                        targetNodeId.absolute(namespaceTable1).orElse(targetNodeId)
                    }
                }

                logger.trace("Variable nodeId=${targetExpandedNodeId} browseName=${reference.browseName} dataType=${details.dataType} backingClass=${backingClass} ignitionClass=${ignitionClass} dataTypeClass=${dataTypeClass}")

                add(
                    VariableBrowseElement(
                        serverNodeId = BasicServerNodeId(name, targetExpandedNodeId.toParseableString()),
                        displayName = reference.displayName.text ?: "",
                        description = details.description.text ?: "",
                        backingClass = dataTypeClass
                    )
                )
            }
        }
    }

    /**
     * Method references need no attribute read. An empty list simply produces an empty result, and
     * the description is always empty.
     */
    private suspend fun createMethodElements(
        client: OpcUaClient,
        methodRefs: List<ReferenceDescription>,
        namespaceTable: Supplier<CompletableFuture<NamespaceTable>>
    ): List<MethodBrowseElement> {
        return mutableListOf<MethodBrowseElement>().apply {
            methodRefs.forEach { reference ->
                val targetNodeId = reference.nodeId

                // Namespaces 0 and 1 keep the id as is; others are made absolute
                // using the client's namespace table
                val targetExpandedNodeId = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        targetNodeId.absolute(client.namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        // Fall back to a namespace table read from the server
                        val namespaceTable1 = namespaceTable.get().await()
                        targetNodeId.absolute(namespaceTable1).orElse(targetNodeId)
                    }
                }

                logger.trace("Method nodeId=${targetExpandedNodeId} browseName=${reference.browseName} displayName=${reference.displayName}")

                add(
                    MethodBrowseElement(
                        serverNodeId = BasicServerNodeId(name, targetExpandedNodeId.toParseableString()),
                        displayName = reference.displayName.text ?: ""
                    )
                )
            }
        }
    }

    private suspend fun readObjectDetails(
        client: OpcUaClient,
        objectReferences: List<ReferenceDescription>
    ): Map<ReferenceDescription, ObjectDetails> {
        val readValueIds = mutableListOf<ReadValueId>()
        objectReferences.forEach { reference ->
            val nodeId = reference.localNodeId(client.namespaceTable) ?: NodeId.NULL_VALUE
            readValueIds.addAll(
                listOf(
                    ReadValueId(nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(nodeId, AttributeId.EventNotifier.uid(), null, QualifiedName.NULL_VALUE)
                )
            )
        }
        // Each reference contributes exactly two read ids, Description then EventNotifier. For
        // example, three references give six values, read back at indices 0, 2 and 4.
        val ttr = TimestampsToReturn.Neither
        val dataValues = client.read(readValueIds, ttr)

        val objectDetails = (0 until dataValues.size step 2).map { i ->
            val description = dataValues[i].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE
            val eventNotifier = dataValues[i + 1].value?.value as? UByte ?: UByte.MIN
            ObjectDetails(description, eventNotifier)
        }

        // Results are paired with references by position. toMap keeps only the last entry when two
        // references compare equal.
        return (objectReferences zip objectDetails).toMap()
    }

    private suspend fun readVariableDetails(
        client: OpcUaClient,
        variableReferences: List<ReferenceDescription>
    ): Map<ReferenceDescription, VariableDetails> {
        val readValueIds = mutableListOf<ReadValueId>()
        variableReferences.forEach { reference ->
            val nodeId = reference.localNodeId(client.namespaceTable) ?: NodeId.NULL_VALUE
            readValueIds.addAll(
                listOf(
                    ReadValueId(nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(nodeId, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE),
                    ReadValueId(nodeId, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE)
                )
            )
        }
        val ttr = TimestampsToReturn.Neither
        val dataValues = client.read(readValueIds, ttr)

        // Four values are read per reference, in the order Description, DataType, ValueRank and
        // ArrayDimensions. For example, two references give eight values, read at i = 0 and i = 4.
        val variableDetails = (0 until dataValues.size step 4).map { i ->
            val description = dataValues[i].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE
            val dataType = dataValues[i + 1].value?.value as? NodeId ?: NodeId.NULL_VALUE
            // An unreadable ValueRank defaults to -1, which createVariableElements treats as
            // scalar.
            val valueRank = dataValues[i + 2].value?.value as? Int ?: -1
            val arrayDimensions = dataValues[i + 3].value?.value as? Array<UInteger>
            VariableDetails(description, dataType, valueRank, arrayDimensions)
        }
        return (variableReferences zip variableDetails).toMap()
    }

    /**
     * Perform an OPC UA read, taking into account the current server's operation limits, and partitioning the
     * read value IDs accordingly.
     */
    private suspend fun OpcUaClient.read(
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn
    ): List<DataValue> {
        val session = session.await()
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        // Lists.partition requires a positive size, so the session's maxNodesPerRead must be above
        // zero. For example, 2500 ids with a limit of 1000 are sent as reads of 1000, 1000 and
        // 500.
        val partitionSize = operationLimits.maxNodesPerRead
        val partitions = Lists.partition(readValueIds, partitionSize)
        val results = mutableListOf<List<DataValue>>()
        // Partitions are read one after another, and flatten keeps the original order. The callers
        // depend on that order for their index stride. A max age of 0.0 asks the server for
        // current values rather than cached ones.
        partitions.forEach { partition ->
            val future = read(0.0, timestampsToReturn, partition)
                .thenApply(OpcUaConnectionBrowseReadClosure2x1)
            results += future.await()
        }
        return results.flatten()
    }

    class ObjectBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        override fun getDescription(): String = description
        /**
         * Objects report Object as their data type because they carry no value of their own.
         */
        override fun getDatatype(): Class<*> = Any::class.java
        override fun getElementType(): BrowseElementType = BrowseElementType.OBJECT
    }

    class VariableBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String,
        private val backingClass: Class<*>
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        override fun getDescription(): String = description
        /**
         * This holds the Ignition-side class computed in createVariableElements, which may be an
         * array class, and not the raw OPC UA backing class.
         */
        override fun getDatatype(): Class<*> = backingClass
        override fun getElementType(): BrowseElementType = BrowseElementType.DATAVARIABLE
    }

    class MethodBrowseElement(
        private val serverNodeId: ServerNodeId,
        private val displayName: String
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        /**
         * Method elements are built without reading the Description attribute, so this always
         * returns an empty string.
         */
        override fun getDescription(): String = ""
        override fun getDatatype(): Class<*> = Any::class.java
        override fun getElementType(): BrowseElementType = BrowseElementType.METHOD
    }
}
