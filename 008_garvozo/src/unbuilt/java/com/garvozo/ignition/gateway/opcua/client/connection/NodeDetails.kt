/*
 * Holds one monitored node's result: its status, optional client handle, and the requested versus
 * revised sampling interval and queue size.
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
