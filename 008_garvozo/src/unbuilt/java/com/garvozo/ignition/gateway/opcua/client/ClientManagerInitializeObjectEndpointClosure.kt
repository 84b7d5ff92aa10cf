/*
 * Endpoint filter that accepts an endpoint only when its security policy URI equals the URI of the
 * configured security policy.
 */
package com.garvozo.ignition.gateway.opcua.client

import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription

internal class ClientManagerInitializeObjectEndpointClosure(private val manager: ClientManager) :
    (EndpointDescription) -> Boolean {
    override fun invoke(endpoint: EndpointDescription): Boolean =
        endpoint.securityPolicyUri == manager.clientSettings.securityPolicy.uri
}
