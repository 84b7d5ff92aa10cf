/*
 * Performs the same browse as SessionDiagnosticsVariablesBrowseTask, but resolves the node with
 * localOrThrow and takes client before ref in its constructor. The browse description built from
 * the Variable node class value is handed to connection.browse inside run.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.NodeClass
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription

internal class SessionObjectVariablesBrowseTask(
    private val connection: OpcUaConnection,
    private val client: OpcUaClient,
    private val ref: ReferenceDescription,
) : suspend (CoroutineScope) -> List<ReferenceDescription> {
    // Any failure while browsing yields no references.
    override suspend fun invoke(scope: CoroutineScope): List<ReferenceDescription> = runCatching {
        // If localOrThrow throws, the task returns the empty list.
        connection.getBrowseDesc(ref.nodeId.localOrThrow(client.namespaceTable), NodeClass.Variable.value)
            .run { connection.browse(client, this, Unsigned.uint(0)) }
    }.getOrElse { emptyList() }
}
