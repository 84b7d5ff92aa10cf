/*
 * Endpoint filter that accepts an endpoint only when its security mode equals the configured
 * security mode.
 */
package com.garvozo.ignition.gateway.opcua.client

import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription

internal class ClientManagerInitializeObjectEndpointClosure2(private val manager: ClientManager) :
    (EndpointDescription) -> Boolean {
    override fun invoke(endpoint: EndpointDescription): Boolean =
        endpoint.securityMode == manager.clientSettings.securityMode
}
