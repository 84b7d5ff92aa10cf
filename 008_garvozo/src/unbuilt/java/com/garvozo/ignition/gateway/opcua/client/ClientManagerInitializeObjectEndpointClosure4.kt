/*
 * Endpoint mapper that returns the same endpoint object when no host override is configured.
 * Otherwise it returns the endpoint that the manager rewrites with the override host.
 */
package com.garvozo.ignition.gateway.opcua.client

import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription

// Replaces the endpoint's host with the configured override, keeping the original on failure.
internal class ClientManagerInitializeObjectEndpointClosure4(private val manager: ClientManager) :
    (EndpointDescription) -> EndpointDescription {
    override fun invoke(endpoint: EndpointDescription): EndpointDescription {
        val hostOverride = manager.clientSettings.hostOverride
        return if (hostOverride.isEmpty()) {
            endpoint
        } else {
            try {
                manager.logger.debug("Using host override: {}", hostOverride)
                manager.replaceHostnameInEndpointUrl(endpoint, hostOverride)
            } catch (nfe: NumberFormatException) {
                manager.logger.warn("Error replacing host in endpoint URL.", nfe)
                endpoint
            }
        }
    }
}
