package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.opcua.util.Tree
import com.garvozo.ignition.gateway.opcua.util.localNodeId
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.BuiltinDataType
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseRequest
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ViewDescription
import java.util.Stack
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentMap

class DataTypeTree(val typeTree: Tree<DataType>) {

    /**
     * Filled once in init and only read afterwards; the concurrent map lets lookups run from
     * several threads.
     */
    private val typeMap: ConcurrentMap<NodeId, Tree<DataType>> = Maps.newConcurrentMap()

    init {
        // Iterative depth-first walk with an explicit stack, so deep type hierarchies cannot
        // overflow the call stack. Every node ends up in typeMap; a NodeId seen twice keeps
        // whichever node was visited last.
        val nodeStack = Stack<Tree<DataType>>().apply {
            push(typeTree)
        }

        while (nodeStack.isNotEmpty()) {
            val node = nodeStack.pop()

            typeMap[node.value.nodeId] = node

            node.children.forEach { child: Tree<DataType> ->
                nodeStack.push(child)
            }
        }
    }

    /**
     * Get the backing class for a type [NodeId].
     *
     * @param typeId  the [NodeId] of the type.
     * @return the value of [BuiltinDataType.getBackingClass], the backing class of a known supertype, or [Any] if
     * not resolved.
     */
    fun getBackingClass(typeId: NodeId): Class<*> {
        return when {
            BuiltinDataType.isBuiltin(typeId) -> {
                // isBuiltin guarantees a backing class exists, so the non-null assertion cannot
                // fail here.
                BuiltinDataType.getBackingClass(typeId)!!
            }

            // Enumeration and Number are abstract and not builtin, so they are mapped explicitly;
            // without this, enum subtypes would climb to BaseDataType and resolve to Any.
            Identifiers.Enumeration == typeId -> {
                Int::class.javaObjectType
            }

            Identifiers.Number == typeId -> {
                Number::class.java
            }

            else -> {
                // A type missing from the tree, or the root (no parent), falls back to Any.
                // Otherwise the walk climbs one parent at a time until a builtin, Enumeration or
                // Number type matches, so a subtype of Int32 resolves to Int32's backing class.
                getTreeNode(typeId)
                    ?.parent
                    ?.value
                    ?.nodeId
                    ?.let {
                        getBackingClass(it)
                    }
                    ?: Any::class.java
            }
        }
    }

    /**
     * Get the backing class for a type [NodeId].
     *
     *
     * If the type resolves to [Any], this function does a Browse call of Inverse HasSubtype on the given [typeId]
     * to find the backing class of its supertype.
     *
     * @param typeId  the [NodeId] of the type.
     * @param client  the [OpcUaClient] to use for further type resolution.
     * @return the backing class of either the type using [getBackingClass] or one of its supertypes.
     * `Any.class` if the backing class is not resolved.
     */
    @Suppress("UNUSED")
    suspend fun getBackingClass(typeId: NodeId, client: OpcUaClient): Class<*> {
        // Only a result of Any triggers the server browse; a type found locally never costs a
        // round trip.
        return getBackingClass(typeId).let { typeClass ->
            if (typeClass == Any::class.java) {
                // type is likely abstract, do another browse to find its closest builtin supertype
                findBuiltinSupertype(typeId, client)
            } else {
                typeClass
            }
        }
    }

    /**
     * Recursion ends when a supertype resolves locally, when the browse fails, or when no inverse
     * HasSubtype reference has a local NodeId. Each step moves one level up the server's
     * hierarchy.
     */
    private suspend fun findBuiltinSupertype(typeId: NodeId, client: OpcUaClient): Class<*> {
        val browseResult = client.browse(
            BrowseDescription(
                typeId,
                BrowseDirection.Inverse, Identifiers.HasSubtype,
                false,
                Unsigned.uint(NodeClass.DataType.value),
                Unsigned.uint(BrowseResultMask.All.value)
            )
        ).await()

        if (!browseResult.statusCode.isGood) {
            return Any::class.java
        }

        // Only the first supertype reference is used; DataTypes have a single supertype in
        // practice, so any others are ignored.
        val superTypeId = browseResult.references
            ?.firstOrNull()
            ?.localNodeId() ?: return Any::class.java

        return getBackingClass(superTypeId, client)
    }

    /**
     * Get the [DataType] tree node that matches the type [NodeId].
     *
     * @param typeId  the [NodeId] of the type.
     * @return the node or `null` if not found.
     */
    @Suppress("UNUSED")
    fun getTreeNode(typeId: NodeId): Tree<DataType>? {
        return this.typeMap[typeId]
    }

    /**
     * Get the [DataType] that matches the type [NodeId].
     *
     * @param typeId  the [NodeId] of the type.
     * @return the node or `null` if not found.
     */
    fun getDataType(typeId: NodeId): DataType? {
        return this.typeMap[typeId]
            ?.let(Tree<DataType>::value)
    }

    companion object {

        /**
         * Namespace 0 names used to pick the encoding objects out of the HasEncoding references; a
         * browse name that does not match leaves the encoding id null.
         */
        private val DEFAULT_BINARY_ENCODING_NAME: QualifiedName = QualifiedName(0, "Default Binary")

        private val DEFAULT_XML_ENCODING_NAME: QualifiedName = QualifiedName(0, "Default XML")

        suspend fun create(client: UaStackClient, session: OpcUaSession): DataTypeTree {
            // The walk starts at BaseDataType, so every DataType reachable through forward
            // HasSubtype ends up under this root, and the root itself has no encodings.
            val rootNode = Tree(
                DataType(
                    Identifiers.BaseDataType,
                    QualifiedName.parse("0:BaseDataType"), null, null
                )
            )

            addChildTypes(client, session, rootNode)

            return DataTypeTree(rootNode)
        }

        fun createAsync(client: UaStackClient, session: OpcUaSession): CompletableFuture<DataTypeTree> {
            // Runs in GlobalScope, so the build is not cancelled with any caller scope; the future
            // completes exceptionally if a browse fails.
            return GlobalScope.future { create(client, session) }
        }

        private suspend fun addChildTypes(
            client: UaStackClient,
            session: OpcUaSession,
            node: Tree<DataType>
        ) {
            val browse = browse(
                client,
                session,
                BrowseDescription(
                    node.value.nodeId,
                    BrowseDirection.Forward,
                    Identifiers.HasSubtype,
                    false,
                    Unsigned.uint(NodeClass.DataType.value),
                    Unsigned.uint(BrowseResultMask.All.value)
                )
            )

            // Null references mean a leaf type (or an empty result), which ends recursion for this
            // branch.
            val subTypeRefs = browse.references ?: return

            subTypeRefs.forEach { subTypeRef: ReferenceDescription ->
                // References without a local NodeId are skipped.
                val dataTypeId = subTypeRef
                    .localNodeId()
                    ?: return@forEach

                // One extra browse per subtype, issued sequentially, so building the tree costs
                // roughly two requests per DataType on the server.
                val encodingsBrowse = browse(
                    client,
                    session,
                    BrowseDescription(
                        dataTypeId,
                        BrowseDirection.Forward,
                        Identifiers.HasEncoding,
                        false,
                        Unsigned.uint(NodeClass.Object.value),
                        Unsigned.uint(BrowseResultMask.All.value)
                    )
                )

                // Tries to find the Default Binary encoding ID
                val binaryEncodingId = encodingsBrowse.references
                    ?.firstOrNull { ref: ReferenceDescription -> DEFAULT_BINARY_ENCODING_NAME == ref.browseName }
                    ?.localNodeId()

                // Tries to find the Default XML encoding ID
                val xmlEncodingId = encodingsBrowse.references
                    ?.firstOrNull { ref: ReferenceDescription -> DEFAULT_XML_ENCODING_NAME == ref.browseName }
                    ?.localNodeId()

                // The child is attached before its own subtypes are browsed, so the parent link
                // that getBackingClass climbs is always set.
                val childNode = node.addChild(
                    DataType(
                        dataTypeId,
                        subTypeRef.browseName,
                        binaryEncodingId,
                        xmlEncodingId
                    )
                )

                // Depth-first recursion: a subtype's whole subtree is built before its next
                // sibling is browsed.
                addChildTypes(
                    client,
                    session,
                    childNode
                )
            }
        }

        private suspend fun browse(
            client: UaStackClient,
            session: OpcUaSession,
            browseDescription: BrowseDescription
        ): BrowseResult {
            val config = client.config
            // Goes through the stack client directly with the session token, so it works before
            // the higher-level client is fully available. The empty view and a max of 0 references
            // request all references in the default view; continuation points are not followed.
            return client
                .sendRequest(
                    BrowseRequest(
                        client.newRequestHeader(session.authenticationToken, config.requestTimeout),
                        ViewDescription(
                            NodeId.NULL_VALUE,
                            DateTime.MIN_VALUE,
                            Unsigned.uint(0)
                        ), Unsigned.uint(0),
                        arrayOf(browseDescription)
                    )
                )
                .thenApply { it as BrowseResponse }
                .thenApply { it.results!![0] }
                .await()
        }
    }

    /**
     * A general data type definition used in this [DataTypeTree].
     *
     * @param nodeId           the [NodeId] of the type.
     * @param browseName       the browse name of the type.
     * @param binaryEncodingId the Default Binary encoding [NodeId] of the type or `null` if no default binary encoding exists.
     * @param xmlEncodingId    the Default XML encoding [NodeId] of the type or `null` if no default XML encoding exists.
     */
    data class DataType(
        val nodeId: NodeId,
        val browseName: QualifiedName,
        val binaryEncodingId: NodeId?,
        val xmlEncodingId: NodeId?
    )
}
