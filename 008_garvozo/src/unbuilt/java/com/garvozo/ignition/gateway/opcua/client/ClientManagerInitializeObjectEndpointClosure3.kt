/*
 * Endpoint filter on URL: when an endpoint URL is configured, only endpoints whose URL string is
 * exactly equal to it pass.
 */
package com.garvozo.ignition.gateway.opcua.client

import org.apache.commons.lang3.StringUtils
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription

// An empty configured endpoint URL matches every endpoint.
internal class ClientManagerInitializeObjectEndpointClosure3(private val manager: ClientManager) :
    (EndpointDescription) -> Boolean {
    override fun invoke(endpoint: EndpointDescription): Boolean {
        val endpointUrl = manager.clientSettings.endpointUrl
        // StringUtils.isEmpty treats null the same as an empty string, so an unset URL also
        // accepts every endpoint.
        if (!StringUtils.isEmpty(endpointUrl)) {
            // This is plain string equality, so a configured URL that differs only in letter case
            // is rejected.
            if (endpointUrl != endpoint.endpointUrl) {
                return false
            }
        }
        return true
    }
}
