/*
 * Runs as a suspend session step that ignores its coroutine scope. It builds a data type tree from
 * the stack client and session and stores it on the session.
 */
package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.slf4j.Logger

/**
 * Session initializer step that builds the [DataTypeTree] and stores it as a session attribute.
 */
internal class ManagedClientCreateClientClosure2x1(
    private val logger: Logger,
    private val stackClient: UaStackClient,
    private val session: OpcUaSession
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        logger.debug("SessionInitializer: DataTypeTree")
        // If create throws, the exception leaves invoke and no attribute is stored.
        val tree = DataTypeTree.create(stackClient, session)
        session.setAttribute("ClientManager.DataTypeTree", tree)
    }
}
