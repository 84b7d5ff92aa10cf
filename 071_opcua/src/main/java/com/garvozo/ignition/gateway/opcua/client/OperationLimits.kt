/*
 * Holds a server's per-call caps for reads, writes and monitored items.
 */
package com.garvozo.ignition.gateway.opcua.client

data class OperationLimits(
    val maxNodesPerRead: Int,
    val maxNodesPerWrite: Int,
    val maxMonitoredItemsPerCall: Int,
)
