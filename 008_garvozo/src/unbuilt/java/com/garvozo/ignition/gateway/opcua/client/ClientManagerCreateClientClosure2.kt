/*
 * Acts as a session initializer that builds a data type tree from the stack client and session on
 * a coroutine. It stores the tree on the session under a fixed attribute key and completes the
 * returned future with the library's Unit value.
 */
package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.session.SessionFsm.SessionInitializer
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.util.Unit

// Builds the DataTypeTree for a new session and stores it as a session attribute.
internal class ClientManagerCreateClientClosure2(private val manager: ClientManager) : SessionInitializer {
    /**
     * If tree creation throws, the future returned by future completes exceptionally instead of
     * with Unit.VALUE.
     */
    override fun initialize(
        stackClient: UaStackClient,
        session: OpcUaSession
    ): CompletableFuture<Unit> = GlobalScope.future {
        manager.logger.debug("SessionInitializer: DataTypeTree")
        val tree = DataTypeTree.create(stackClient, session)
        // Any lookup of the tree must use this exact key string.
        session.setAttribute("ClientManager.DataTypeTree", tree)
        Unit.VALUE
    }
}
