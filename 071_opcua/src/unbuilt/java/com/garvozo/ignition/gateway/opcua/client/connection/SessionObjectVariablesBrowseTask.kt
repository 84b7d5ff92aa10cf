/*
 * Browses the node referenced by one description for its variables through a given client session,
 * returning the descriptions found. The node id is localized with the session's namespace table
 * before the browse description is built.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

internal class SessionObjectVariablesBrowseTask(
    private val connection: OpcUaConnection,
    private val managedSession: OpcUaClient,
    private val reference: ReferenceDescription
) : suspend (CoroutineScope) -> List<ReferenceDescription> {

    /**
     * The whole body sits in the try, so errors from localOrThrow, getBrowseDesc or browse all end
     * up in the catch.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> = try {
        val description = connection.getBrowseDesc(
            reference.nodeId.localOrThrow(managedSession.namespaceTable),
            NodeClass.Variable.value
        )
        connection.browse(managedSession, description, Unsigned.uint(0))
    } catch (error: Throwable) {
        // Any throwable gives an empty list, so callers cannot tell a failure from a node with no
        // variables.
        listOf()
    }
}
