/*
 * Builds an in-memory copy of a server's DataType subtype hierarchy, rooted at BaseDataType, and
 * answers lookups against it. The companion's create walks HasSubtype references forward from the
 * root over a stack client. For each subtype it records the ids of its Default Binary and Default
 * XML encodings, then hands the finished tree to the constructor. The constructor indexes every
 * node by NodeId into one concurrent map that all lookups share. Backing-class resolution climbs
 * parent links through that map; the suspending overload browses the server when the local tree
 * gives no answer.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.util.Tree
import com.garvozo.ignition.gateway.opcua.util.localNodeId
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.BuiltinDataType
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseNextRequest
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseNextResponse
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseRequest
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.Stack
import java.util.concurrent.ConcurrentMap

/**
 * A tree representing the OPC UA DataType hierarchy.
 */
class DataTypeTree(val typeTree: Tree<DataType>) {

    private val logger = LoggerFactory.getLogger(javaClass)

    /**
     * Filled only in init, so it holds exactly the nodes of typeTree; lookups for ids outside the
     * tree return null.
     */
    private val typeMap: ConcurrentMap<NodeId, Tree<DataType>> = Maps.newConcurrentMap()

    /**
     * Walks the tree depth-first with an explicit stack rather than recursion; if two nodes share
     * a NodeId, the one visited later replaces the earlier map entry.
     */
    init {
        val stack = Stack<Tree<DataType>>()
        stack.push(typeTree)
        while (stack.isNotEmpty()) {
            val node = stack.pop()
            typeMap[node.value.nodeId] = node
            node.children.forEach { stack.push(it) }
        }
    }

    /**
     * Get the [Class] that would hold a [DataValue] representing the given [typeId].
     */
    fun getBackingClass(typeId: NodeId): Class<*> {
        // Collects every id visited on the way up, and is used only to build the debug message.
        val hierarchy: MutableList<NodeId> = mutableListOf()
        val backingClass = getBackingClass(typeId, hierarchy)
        if (logger.isDebugEnabled) {
            logger.debug("backingClass=$backingClass hierarchy=${hierarchy.joinToString(separator = "->")}")
        }
        return backingClass
    }

    private fun getBackingClass(typeId: NodeId, hierarchy: MutableList<NodeId>): Class<*> {
        // The id is added before it is tested, so the logged chain ends with the id that resolved,
        // e.g. MyEnum->Enumeration for a subtype of Enumeration.
        hierarchy.add(typeId)

        // Branch order matters: builtin ids resolve directly, Enumeration maps to Integer and
        // Number to Number, and only other ids fall through to a parent lookup.
        return when {
            BuiltinDataType.isBuiltin(typeId) -> BuiltinDataType.getBackingClass(typeId)!!
            typeId == Identifiers.Enumeration -> java.lang.Integer::class.java
            typeId == Identifiers.Number -> java.lang.Number::class.java
            else -> {
                // An id missing from the map, or a node with no parent, yields Any::class.java,
                // which the client overload treats as "not resolved".
                typeMap[typeId]
                    ?.parent
                    ?.let { getBackingClass(it.value.nodeId, hierarchy) }
                    ?: run {
                        return Any::class.java
                    }
            }
        }
    }

    /**
     * Get the [Class] that would hold a [DataValue] representing the given [typeId].
     */
    suspend fun getBackingClass(typeId: NodeId, client: OpcUaClient): Class<*> {
        // Any::class.java serves as the sentinel for "the local tree could not resolve this id",
        // which triggers a server browse.
        return getBackingClass(typeId).let {
            if (it == Any::class.java) {
                findBuiltinSupertype(typeId, client)
            } else {
                it
            }
        }
    }

    private suspend fun findBuiltinSupertype(typeId: NodeId, client: OpcUaClient): Class<*> {
        // Browses HasSubtype inversely to find the server's supertype, then recurses through
        // getBackingClass(id, client), so each unresolved level may cost another browse until a
        // known type or a dead end is reached.
        return client.browse(
            BrowseDescription(
                typeId,
                BrowseDirection.Inverse,
                Identifiers.HasSubtype,
                false,
                uint(NodeClass.DataType.value),
                uint(BrowseResultMask.All.value),
            )
        ).await().let {
            if (!it.statusCode.isGood) {
                return Any::class.java
            }

            // Only the first supertype reference is followed; an empty or missing list, or an id
            // that localNodeId cannot map, gives Any::class.java.
            val rd = it.references?.firstOrNull() ?: return Any::class.java
            val id = rd.localNodeId(client.namespaceTable) ?: return Any::class.java

            getBackingClass(id, client)
        }
    }

    /**
     * Get the [Tree] node representing the given [typeId].
     */
    fun getTreeNode(typeId: NodeId): Tree<DataType>? {
        return typeMap[typeId]
    }

    /**
     * Get the [DataType] representing the given [typeId].
     */
    fun getDataType(typeId: NodeId): DataType? {
        return typeMap[typeId]?.value
    }

    /**
     * Describes a single DataType node in the tree.
     */
    data class DataType(
        val nodeId: NodeId,
        val browseName: QualifiedName,
        val binaryEncodingId: NodeId?,
        val xmlEncodingId: NodeId?,
    )

    companion object {

        /**
         * Encodings are matched by exact namespace-0 browse name, so an encoding named any other
         * way is recorded as null.
         */
        private val DEFAULT_BINARY_ENCODING_NAME = QualifiedName(0, "Default Binary")
        private val DEFAULT_XML_ENCODING_NAME = QualifiedName(0, "Default XML")

        /**
         * Create a new [DataTypeTree] from the given client.
         */
        suspend fun create(client: UaStackClient, session: OpcUaSession): DataTypeTree {
            // The root is built locally rather than browsed, so its encoding ids are always null.
            val root = Tree(
                DataType(
                    nodeId = Identifiers.BaseDataType,
                    browseName = QualifiedName.parse("0:BaseDataType"),
                    binaryEncodingId = null,
                    xmlEncodingId = null,
                )
            )

            // Recursion depth equals the depth of the server's hierarchy, and every discovered
            // type costs two sequential browses: one for its encodings and one for its subtypes.
            addChildTypes(client, session, root)

            return DataTypeTree(root)
        }

        private suspend fun addChildTypes(client: UaStackClient, session: OpcUaSession, tree: Tree<DataType>) {
            val references = client.browseSafe(
                session,
                BrowseDescription(
                    tree.value.nodeId,
                    BrowseDirection.Forward,
                    Identifiers.HasSubtype,
                    false,
                    uint(NodeClass.DataType.value),
                    uint(BrowseResultMask.All.value),
                )
            )

            // A reference that localNodeId cannot map is skipped, and with it its whole subtree.
            references.forEach { rd ->
                val nodeId = rd.localNodeId(client.namespaceTable) ?: return@forEach

                val encodings = client.browseSafe(
                    session,
                    BrowseDescription(
                        nodeId,
                        BrowseDirection.Forward,
                        Identifiers.HasEncoding,
                        false,
                        uint(NodeClass.Object.value),
                        uint(BrowseResultMask.All.value),
                    )
                )

                val binaryEncodingId = encodings.firstOrNull { it.browseName == DEFAULT_BINARY_ENCODING_NAME }
                    ?.localNodeId(client.namespaceTable)

                val xmlEncodingId = encodings.firstOrNull { it.browseName == DEFAULT_XML_ENCODING_NAME }
                    ?.localNodeId(client.namespaceTable)

                // The child is attached before its own subtypes are browsed, so it stays in the
                // tree even if that later browse fails.
                val childTree = tree.addChild(
                    DataType(
                        nodeId = nodeId,
                        browseName = rd.browseName,
                        binaryEncodingId = binaryEncodingId,
                        xmlEncodingId = xmlEncodingId,
                    )
                )

                addChildTypes(client, session, childTree)
            }
        }

        /**
         * Any exception becomes an empty list after a warning, so a failed browse drops only that
         * subtree instead of aborting create.
         */
        private suspend fun UaStackClient.browseSafe(
            session: OpcUaSession,
            browseDescription: BrowseDescription,
        ) = try {
            browse(session, browseDescription)
        } catch (t: Throwable) {
            LoggerFactory.getLogger(DataTypeTree::class.java)
                .warn("Browsing failed: $browseDescription", t)
            emptyList()
        }

        internal suspend fun UaStackClient.browse(
            session: OpcUaSession,
            browseDescription: BrowseDescription,
        ): List<ReferenceDescription> {
            // The null view and a maxReferences of 0 request all references, with no per-call
            // limit set by the client.
            val request = BrowseRequest(
                newRequestHeader(session.authenticationToken, config.requestTimeout),
                ViewDescription(NodeId.NULL_VALUE, DateTime.MIN_VALUE, uint(0)),
                uint(0),
                arrayOf(browseDescription),
            )

            val response = sendRequest(request).await() as BrowseResponse

            // Exactly one BrowseDescription is sent, so the single result sits at index 0.
            val result = response.results!![0]

            if (!result.statusCode.isGood) {
                LoggerFactory.getLogger(DataTypeTree::class.java)
                    .warn("Browsing ${browseDescription.nodeId} failed: ${result.statusCode}")
                return emptyList()
            }

            // References from the first response and from every BrowseNext page are appended here
            // in the order received.
            val references = Collections.synchronizedList(mutableListOf<ReferenceDescription>())
            result.references?.let { references.addAll(it) }

            var continuationPoint = result.continuationPoint

            // Keep requesting further results until the server hands out no more continuation points
            while (continuationPoint.isNotNull) {
                val nextHeader = newRequestHeader(session.authenticationToken, config.requestTimeout)
                // Passing false for releaseContinuationPoints asks the server for the next page
                // rather than discarding it.
                val nextRequest = BrowseNextRequest(nextHeader, false, arrayOf(continuationPoint))
                val nextResponse = sendRequest(nextRequest).await() as BrowseNextResponse
                val nextResult = nextResponse.results!![0]

                if (nextResult.statusCode.isGood) {
                    nextResult.references?.let { references.addAll(it) }
                    continuationPoint = nextResult.continuationPoint
                } else {
                    // A bad page ends the loop but keeps the references already gathered, so the
                    // caller may receive a partial list.
                    continuationPoint = ByteString.NULL_VALUE
                }
            }

            return references
        }
    }
}
