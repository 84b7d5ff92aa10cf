/*
 * Casts a generic OPC UA response message to ReadResponse, as a reusable function object.
 */
package com.garvozo.ignition.gateway.opcua.client

import org.eclipse.milo.opcua.stack.core.types.UaResponseMessageType
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object ManagedClientReadResponseCast : (UaResponseMessageType?) -> ReadResponse {

    /**
     * A null argument or any other response type makes the cast throw rather than return a value.
     */
    override fun invoke(it: UaResponseMessageType?): ReadResponse = it as ReadResponse
}
