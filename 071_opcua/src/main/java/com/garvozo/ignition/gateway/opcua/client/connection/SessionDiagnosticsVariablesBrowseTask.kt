/*
 * Browses the node named by one reference for its variables and returns the reference descriptions
 * found, as a suspending function of a coroutine scope. The reference is turned into a local node
 * id with the client's namespace table, wrapped into a browse description, and passed to
 * connection.browse.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opcua.util.localNodeId
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

internal class SessionDiagnosticsVariablesBrowseTask(
    private val connection: OpcUaConnection,
    private val reference: ReferenceDescription,
    private val client: OpcUaClient
) : suspend (CoroutineScope) -> List<ReferenceDescription> {

    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> {
        return try {
            // A reference with no local node id makes the `!!` throw, which the catch below turns
            // into an empty result.
            val browseDescription = connection.getBrowseDesc(
                reference.localNodeId(client.namespaceTable)!!,
                NodeClass.Variable.value
            )
            connection.browse(client, browseDescription, Unsigned.uint(0))
        } catch (error: Throwable) {
            // Any throwable, from conversion or browsing, yields an empty list rather than
            // propagating.
            listOf()
        }
    }
}
