/*
 * Lists the children of one OPC UA server node and turns them into browse elements for objects,
 * variables and methods. The public browse blocks on a coroutine that resolves the start node,
 * pages through Browse and BrowseNext, and filters the references and groups them by node class.
 * It then batch-reads attributes for the objects and variables, split into requests that respect
 * the server's per-read node limit. The logger, client and settings come from self(), while the
 * data type tree and operation limits are cast from session attributes. Those attributes must be
 * present on the session before any object or variable is browsed.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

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
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.core.ValueRank
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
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
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.slf4j.Logger
import java.util.Date

/**
 * Functionality for browsing nodes in the server
 */
internal interface OpcUaConnectionBrowse : OpcConnection {
    /**
     * Every private property below reads through this on each access, so the implementing
     * connection supplies the logger, managed client and settings, and nothing is cached here.
     */
    fun self(): OpcUaConnection

    private val logger: Logger get() = self().logger
    private val managedClient: Managed<OpcUaClient> get() = self().managedClient
    private val connectionSettings: OpcUaConnectionSettings get() = self().connectionSettings

    /**
     * Browse the folders and nodes underneath the given serverNodeId.
     */
    fun browse(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        // A disabled connection answers with an empty list and never touches the client or the
        // session.
        if (!isEnabled)
            return listOf()

        // Any failure (connection, service fault, bad status, cast) is logged at debug level and
        // rethrown to the caller.
        return try {
            browseBlocking(serverNodeId)
        } catch (e: Exception) {
            logger.debug("browse failed: ${e.message}", e)
            throw e
        }
    }

    /**
     * runBlocking holds the calling thread until the suspend browse and every request it awaits
     * have finished.
     */
    private fun browseBlocking(serverNodeId: ServerNodeId): List<OPCBrowseElement> = runBlocking {
        managedClient.get().browse(serverNodeId)
    }

    private suspend fun OpcUaClient.browse(serverNodeId: ServerNodeId): List<OPCBrowseElement> {
        // A serverNodeId that cannot be converted to a NodeId starts the browse at the
        // ObjectsFolder or RootFolder, depending on the configured browse origin.
        val nodeId = serverNodeId.toNodeId(this).orElseGet {
            when (connectionSettings.browseOrigin) {
                BrowseOrigin.OBJECTS_FOLDER -> Identifiers.ObjectsFolder
                BrowseOrigin.ROOT_FOLDER -> Identifiers.RootFolder
            }
        }

        // Follows forward HierarchicalReferences including subtypes (true). The node class mask
        // ORs Variable (2), Object (1) and Method (4) into 7, so only those classes are returned.
        // The All result mask makes the server fill in nodeClass, browseName and displayName,
        // which later steps rely on.
        val browseDescription = BrowseDescription(
            nodeId,
            BrowseDirection.Forward,
            Identifiers.HierarchicalReferences,
            true,
            Unsigned.uint(NodeClass.Variable.value or NodeClass.Object.value or NodeClass.Method.value),
            Unsigned.uint(BrowseResultMask.All.value)
        )

        // This becomes the requested references per node for each Browse call; in OPC UA a value
        // of zero leaves the limit to the server.
        val maxReferencesPerNode = Unsigned.uint(connectionSettings.maxReferencesPerNode)
        val referenceDescriptions = browse(browseDescription, maxReferencesPerNode)

        // Keep only local references and drop HasNotifier / HasEventSource references.
        val localReferenceDescriptions = referenceDescriptions
            .filter { it.nodeId.isLocal }
            .filterNot {
                // Both of these are event-related reference types, and objects reached only
                // through them are left out of the tree.
                it.referenceTypeId == Identifiers.HasNotifier ||
                    it.referenceTypeId == Identifiers.HasEventSource
            }
        // Only the Object, Variable and Method groups are read below, so any other node class the
        // server returns is dropped here.
        val referencesByNodeClass = localReferenceDescriptions.groupBy { it.nodeClass }

        /** Create the group of [ObjectBrowseElement] browse elements. */
        val objectBrowseElements = createObjectElements(
            referencesByNodeClass.getOrDefault(NodeClass.Object, listOf())
        )
        /** Create the group of [VariableBrowseElement] browse elements. */
        val variableBrowseElements = createVariableElements(
            referencesByNodeClass.getOrDefault(NodeClass.Variable, listOf())
        )
        /** Create the group of [MethodBrowseElement] browse elements. */
        val methodBrowseElements = createMethodElements(
            referencesByNodeClass.getOrDefault(NodeClass.Method, listOf())
        )

        // Output order is fixed: all objects, then all variables, then all methods, each in browse
        // order.
        return objectBrowseElements + variableBrowseElements + methodBrowseElements
    }

    /**
     * Sends one Browse over the default view: a null view id, the minimum timestamp and version 0.
     * It fails on a non-good first result and then follows continuation points with BrowseNext.
     * References from every page are appended in arrival order.
     */
    suspend fun OpcUaClient.browse(
        browseDescription: BrowseDescription,
        maxReferencesPerNode: UInteger,
    ): List<ReferenceDescription> {
        val browseResponse = browse(
            ViewDescription(NodeId.NULL_VALUE, DateTime.MIN_VALUE, UInteger.MIN),
            maxReferencesPerNode,
            listOf(browseDescription)
        ).await()

        // Only one BrowseDescription was sent, so the single result sits at index 0.
        val browseResult = browseResponse.results!![0]
        if (!browseResult.statusCode.isGood)
            throw UaException(browseResult.statusCode)

        val references = mutableListOf<ReferenceDescription>()
        // A null references array counts as an empty page.
        browseResult.references?.let { references.addAll(it) }

        var continuationPoint = browseResult.continuationPoint
        // The loop ends when the server stops returning a continuation point.
        while (continuationPoint.isNotNull) {
            // false asks for the next page rather than releasing the continuation point.
            val browseNextResponse = browseNext(false, listOf(continuationPoint)).await()
            val nextResult = browseNextResponse.results!![0]

            nextResult.references?.let { references.addAll(it) }
            continuationPoint = nextResult.continuationPoint
        }

        return references
    }

    private suspend fun OpcUaClient.createObjectElements(
        objectRefs: List<ReferenceDescription>,
    ): List<ObjectBrowseElement> {
        // Returning early avoids a session lookup and a Read call with no nodes.
        if (objectRefs.isEmpty())
            return listOf()

        // The map returned here iterates in insertion order, since toMap builds a LinkedHashMap,
        // so elements keep the order of the browse references.
        val objectDetails = readObjectDetails(objectRefs)
        return objectDetails.map { (referenceDescription, objectDetails) ->
            val targetNodeId = referenceDescription.nodeId
            // Namespaces 0 and 1 stay as they are; others are made absolute, re-reading the namespace table if needed.
            val xni = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                targetNodeId
            } else {
                try {
                    // orElseThrow turns an empty Optional into an exception, which sends control
                    // to the catch block to re-read the server's namespace table.
                    targetNodeId.absolute(namespaceTable).orElseThrow()
                } catch (e: Exception) {
                    // If the id still cannot be made absolute with the fresh table, the
                    // reference's own id is used unchanged.
                    targetNodeId.absolute(readNamespaceTableAsync().await()).orElse(targetNodeId)
                }
            }

            logger.trace(
                "Object nodeId=${xni} browseName=${referenceDescription.browseName}"
            )

            // A null display name or description text becomes an empty string.
            ObjectBrowseElement(
                BasicServerNodeId(name, xni.toParseableString()),
                referenceDescription.displayName.text ?: "",
                objectDetails.description.text ?: ""
            )
        }
    }

    private suspend fun OpcUaClient.createVariableElements(
        variableRefs: List<ReferenceDescription>,
    ): List<VariableBrowseElement> {
        if (variableRefs.isEmpty())
            return listOf()

        val session = session.await()
        // The cast fails if the session has no DataTypeTree under this key, so that attribute must
        // already be set when variables are browsed.
        val dataTypeTree = session.getAttribute("ClientManager.DataTypeTree") as DataTypeTree
        val variableDetails = readVariableDetails(variableRefs)
        return variableDetails.map { (referenceDescription, variableDetails) ->
            val backingClass = dataTypeTree.getBackingClass(variableDetails.dataType, this)
            // Unsigned types widen to the next signed type so their range fits: UByte 0..255
            // becomes Short, UShort up to 65535 becomes Int, and UInteger becomes Long. DateTime,
            // ByteString and ExtensionObject map to Date, Short[] and Document.
            val ignitionClass = when (backingClass) {
                UByte::class.java -> Short::class.javaObjectType
                UShort::class.java -> Int::class.javaObjectType
                UInteger::class.java, ULong::class.java -> Long::class.javaObjectType
                DateTime::class.java -> Date::class.java
                ByteString::class.java -> Array<Short>::class.java
                ExtensionObject::class.java -> Document::class.java
                else -> backingClass
            }

            // Only valueRank -1 (scalar) keeps the plain class. Any other rank becomes the array
            // class of ignitionClass, built from a zero-length array, so an Int variable with rank
            // 1 reports Integer[].
            val dataTypeClass = when (variableDetails.valueRank) {
                ValueRank.Scalar.value -> ignitionClass
                else -> {
                    java.lang.reflect.Array.newInstance(ignitionClass, 0).javaClass
                }
            }

            val targetNodeId = referenceDescription.nodeId
            // Namespaces 0 and 1 stay as they are; others are made absolute, re-reading the namespace table if needed.
            val xni = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                targetNodeId
            } else {
                try {
                    targetNodeId.absolute(namespaceTable).orElseThrow()
                } catch (e: Exception) {
                    targetNodeId.absolute(readNamespaceTableAsync().await()).orElse(targetNodeId)
                }
            }

            logger.trace(
                "Variable nodeId=${xni} " +
                    "browseName=${referenceDescription.browseName} " +
                    "dataType=${variableDetails.dataType} " +
                    "backingClass=$backingClass " +
                    "ignitionClass=$ignitionClass " +
                    "dataTypeClass=$dataTypeClass"
            )

            VariableBrowseElement(
                BasicServerNodeId(name, xni.toParseableString()),
                referenceDescription.displayName.text ?: "",
                variableDetails.description.text ?: "",
                dataTypeClass
            )
        }
    }

    private suspend fun OpcUaClient.createMethodElements(
        methodRefs: List<ReferenceDescription>,
    ): List<MethodBrowseElement> {
        // Methods need no attribute read because everything comes from the reference, so there is
        // no empty-list shortcut here.
        return buildList {
            methodRefs.forEach { methodRef ->
                val targetNodeId = methodRef.nodeId
                // Namespaces 0 and 1 stay as they are; others are made absolute, re-reading the namespace table if needed.
                val xni = if (targetNodeId.namespaceIndex?.toInt() == 0 || targetNodeId.namespaceIndex?.toInt() == 1) {
                    targetNodeId
                } else {
                    try {
                        targetNodeId.absolute(namespaceTable).orElseThrow()
                    } catch (e: Exception) {
                        targetNodeId.absolute(readNamespaceTableAsync().await()).orElse(targetNodeId)
                    }
                }

                logger.trace(
                    "Method nodeId=${xni} " +
                        "browseName=${methodRef.browseName} " +
                        "displayName=${methodRef.displayName}"
                )

                add(
                    MethodBrowseElement(
                        BasicServerNodeId(name, xni.toParseableString()),
                        methodRef.displayName.text ?: ""
                    )
                )
            }
        }
    }

    /**
     * Queues exactly two reads per reference, Description then EventNotifier. The chunked(2) below
     * relies on the results coming back in the same order and count.
     */
    private suspend fun OpcUaClient.readObjectDetails(
        objectReferences: List<ReferenceDescription>,
    ): Map<ReferenceDescription, ObjectDetails> {
        val readValueIds = mutableListOf<ReadValueId>()
        objectReferences.forEach { ref ->
            val nodeId = localNodeId(ref, namespaceTable) ?: NodeId.NULL_VALUE
            readValueIds += ReadValueId(
                nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE
            )
            readValueIds += ReadValueId(
                nodeId, AttributeId.EventNotifier.uid(), null, QualifiedName.NULL_VALUE
            )
        }

        val dataValues = read(readValueIds, TimestampsToReturn.Neither)
        val objectDetails = buildList {
            // A missing value or a value of the wrong type falls back to the null text or
            // UByte.MIN instead of failing.
            dataValues.chunked(2) { values ->
                add(
                    ObjectDetails(
                        description = values[0].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE,
                        eventNotifier = values[1].value?.value as? UByte ?: UByte.MIN
                    )
                )
            }
        }

        // zip pairs each reference with its details by position and stops at the shorter list.
        return objectReferences.zip(objectDetails).toMap()
    }

    /**
     * Queues four reads per reference in a fixed order: Description, DataType, ValueRank,
     * ArrayDimensions. chunked(4) unpacks them by that position.
     */
    private suspend fun OpcUaClient.readVariableDetails(
        variableReferences: List<ReferenceDescription>,
    ): Map<ReferenceDescription, VariableDetails> {
        val readValueIds = mutableListOf<ReadValueId>()
        variableReferences.forEach { ref ->
            val nodeId = localNodeId(ref, namespaceTable) ?: NodeId.NULL_VALUE
            readValueIds += ReadValueId(
                nodeId, AttributeId.Description.uid(), null, QualifiedName.NULL_VALUE
            )
            readValueIds += ReadValueId(
                nodeId, AttributeId.DataType.uid(), null, QualifiedName.NULL_VALUE
            )
            readValueIds += ReadValueId(
                nodeId, AttributeId.ValueRank.uid(), null, QualifiedName.NULL_VALUE
            )
            readValueIds += ReadValueId(
                nodeId, AttributeId.ArrayDimensions.uid(), null, QualifiedName.NULL_VALUE
            )
        }

        val dataValues = read(readValueIds, TimestampsToReturn.Neither)
        val variableDetails = buildList {
            dataValues.chunked(4) { values ->
                add(
                    VariableDetails(
                        description = values[0].value?.value as? LocalizedText ?: LocalizedText.NULL_VALUE,
                        dataType = values[1].value?.value as? NodeId ?: NodeId.NULL_VALUE,
                        valueRank = values[2].value?.value as? Int ?: -1,
                        arrayDimensions = values[3].value?.value as? Array<UInteger>
                    )
                )
            }
        }

        return variableReferences.zip(variableDetails).toMap()
    }

    /**
     * Read requests for the details must be chunked based on the [OperationLimits.getMaxNodesPerRead] of
     * the server.
     */
    private suspend fun OpcUaClient.read(
        readValueIds: List<ReadValueId>,
        timestampsToReturn: TimestampsToReturn
    ): List<DataValue> {
        // chunk based on the max nodes allowed per read.
        val session = session.await()
        // The cast fails if the session has no OperationLimits attribute under this key.
        val operationLimits = session.getAttribute("ClientManager.OperationLimits") as OperationLimits
        val partitionSize = operationLimits.maxNodesPerRead
        // Guava's partition needs a positive size. With a limit of 25 and 10 variables (40 ids),
        // this sends reads of 25 and 15 and joins their results in order.
        val partitions = Lists.partition(readValueIds, partitionSize)

        return partitions
            .map { partition ->
                read(0.0, timestampsToReturn, partition).thenApply { it.results!!.toList() }.await()
            }
            .flatten()
    }

    /**
     * Holds the attributes read for one object reference.
     */
    class ObjectDetails(
        val description: LocalizedText,
        val eventNotifier: UByte // unused for browse as events are filtered out.
    )

    /**
     * Holds the attributes read for one variable reference. arrayDimensions is null when the
     * attribute has no array value.
     */
    class VariableDetails(
        val description: LocalizedText,
        val dataType: NodeId,
        val valueRank: Int,
        val arrayDimensions: Array<UInteger>?
    )

    /**
     * Reports the class chosen in createVariableElements as its data type, which is widened and
     * made an array class for non-scalar ranks.
     */
    class VariableBrowseElement internal constructor(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String,
        private val backingClass: Class<*>
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        override fun getDescription(): String = description
        override fun getDatatype(): Class<*> = backingClass
        override fun getElementType(): BrowseElementType = BrowseElementType.DATAVARIABLE
    }

    /**
     * An object element has no value, so its data type is reported as Any.
     */
    class ObjectBrowseElement internal constructor(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
        private val description: String
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        override fun getDescription(): String = description
        override fun getDatatype(): Class<*> = Any::class.java
        override fun getElementType(): BrowseElementType = BrowseElementType.OBJECT
    }

    /**
     * Method elements carry no description, so getDescription always returns an empty string.
     */
    class MethodBrowseElement internal constructor(
        private val serverNodeId: ServerNodeId,
        private val displayName: String,
    ) : OPCBrowseElement {
        override fun getServerNodeId(): ServerNodeId = serverNodeId
        override fun getDisplayName(): String = displayName
        override fun getDescription(): String = ""
        override fun getDatatype(): Class<*> = Any::class.java
        override fun getElementType(): BrowseElementType = BrowseElementType.METHOD
    }
}
