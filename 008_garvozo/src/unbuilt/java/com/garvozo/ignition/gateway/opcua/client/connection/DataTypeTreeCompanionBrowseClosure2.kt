/*
 * Narrows a generic UaResponseMessage to a BrowseResponse as a java Function, for use as a mapping
 * step.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.function.Function

import org.eclipse.milo.opcua.stack.core.serialization.UaResponseMessage
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse

internal object DataTypeTreeCompanionBrowseClosure2 : Function<UaResponseMessage, BrowseResponse> {
    override fun apply(response: UaResponseMessage?): BrowseResponse {
        // Any other message type, or null, throws here.
        return response as BrowseResponse
    }
}
