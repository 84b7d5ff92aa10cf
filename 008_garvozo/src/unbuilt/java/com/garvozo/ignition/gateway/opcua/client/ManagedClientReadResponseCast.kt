/*
 * Narrows a generic UaResponseMessage to ReadResponse, as a Java Function.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.serialization.UaResponseMessage
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object ManagedClientReadResponseCast : Function<UaResponseMessage, ReadResponse> {
    override fun apply(it: UaResponseMessage?): ReadResponse {
        // A null argument or any other response type makes this cast throw.
        return it as ReadResponse
    }
}
