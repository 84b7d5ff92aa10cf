/*
 * Immutable record of one node's status code and client handle, with its requested and revised
 * sampling interval and queue size; every field except nodeId and statusCode may be null.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

data class NodeDetails(
    val nodeId: String,
    val statusCode: StatusCode,
    val clientHandle: UInteger?,
    val requestedSamplingInterval: Double?,
    val revisedSamplingInterval: Double?,
    val requestedQueueSize: UInteger?,
    val revisedQueueSize: UInteger?
)
