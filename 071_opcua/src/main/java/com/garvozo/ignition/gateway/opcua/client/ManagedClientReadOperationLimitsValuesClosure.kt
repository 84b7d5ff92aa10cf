package com.garvozo.ignition.gateway.opcua.client

import org.eclipse.milo.opcua.stack.core.serialization.UaResponseMessage
import org.eclipse.milo.opcua.stack.core.types.structured.ReadResponse

/**
 * Maps a raw response message to a ReadResponse.
 */
internal object ManagedClientReadOperationLimitsValuesClosure : (UaResponseMessage?) -> ReadResponse {

    /**
     * The unchecked cast throws ClassCastException for any other message type, and a null input
     * fails the cast too.
     */
    override fun invoke(it: UaResponseMessage?): ReadResponse = it as ReadResponse
}
