/*
 * Reports a monitored node's status: its id, a status code serialized as a String, its client
 * handle, and its requested versus revised sampling interval and queue size, all of which may be
 * null.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.SerializedType
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger

public data class NodeDetails(
  val nodeId: String,
  @SerializedType(String::class)
  val statusCode: StatusCode,
  val clientHandle: UInteger?,
  val requestedSamplingInterval: Double?,
  val revisedSamplingInterval: Double?,
  val requestedQueueSize: UInteger?,
  val revisedQueueSize: UInteger?,
)
