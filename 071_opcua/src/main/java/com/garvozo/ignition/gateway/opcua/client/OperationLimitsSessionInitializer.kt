/*
 * Runs once as a suspend step that is handed a coroutine scope it never uses. It fetches the
 * limits from the server and keeps them on the session.
 */
package com.garvozo.ignition.gateway.opcua.client

import kotlinx.coroutines.CoroutineScope
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.slf4j.Logger

/**
 * Session initializer step that reads the server's [OperationLimits] and stores them as a session attribute.
 */
internal class OperationLimitsSessionInitializer(
    private val logger: Logger,
    private val stackClient: OpcUaClient,
    private val session: OpcUaSession,
    private val settings: ClientSettings
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        logger.debug("SessionInitializer: OperationLimits")
        // settings.maxPerOperation is passed to readOperationLimits together with the session.
        val limits = stackClient.readOperationLimits(session, settings.maxPerOperation)
        // Anything that reads the limits back must use this same key string.
        session.setAttribute("ClientManager.OperationLimits", limits)
    }
}
