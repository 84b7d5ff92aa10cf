/*
 * Casts a generic response message to a ReadResponse so that the next step can read its results.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.util.function.Function
import org.eclipse.milo.opcua.stack.core.serialization.UaResponseMessage
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

internal object ClientManagerReadOperationLimitsValuesClosure : Function<UaResponseMessage?, ReadResponse> {
    /**
     * A null response, or one of another message type, makes this cast throw.
     */
    override fun apply(response: UaResponseMessage?): ReadResponse = response as ReadResponse
}
