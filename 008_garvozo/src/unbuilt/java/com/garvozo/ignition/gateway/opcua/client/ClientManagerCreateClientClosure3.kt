/*
 * Acts as a session initializer that, on a coroutine, asks the manager to read the server's
 * operation limits, passing the configured maxPerOperation setting. It then attaches the result to
 * the session under a fixed attribute key.
 */
package com.garvozo.ignition.gateway.opcua.client

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.session.SessionFsm.SessionInitializer
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.util.Unit

// Reads the server's operation limits for a new session and stores them as a session attribute.
internal class ClientManagerCreateClientClosure3(
    private val manager: ClientManager,
    private val settings: ClientManager.ClientSettings
) : SessionInitializer {
    /**
     * An exception from readOperationLimits completes the returned future exceptionally, and no
     * attribute is set.
     */
    override fun initialize(
        stackClient: UaStackClient,
        session: OpcUaSession
    ): CompletableFuture<Unit> = GlobalScope.future {
        manager.logger.debug("SessionInitializer: OperationLimits")
        val limits = manager.readOperationLimits(stackClient, session, settings.maxPerOperation)
        // This uses the same attribute mechanism as the DataTypeTree initializer but a different
        // key, so the two stored values do not overwrite each other.
        session.setAttribute("ClientManager.OperationLimits", limits)
        Unit.VALUE
    }
}
