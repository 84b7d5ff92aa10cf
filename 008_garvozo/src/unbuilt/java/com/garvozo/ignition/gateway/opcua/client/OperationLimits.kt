/*
 * Carries three integer limits: nodes per read, nodes per write, and monitored items per call.
 */
package com.garvozo.ignition.gateway.opcua.client

data class OperationLimits(
    val maxNodesPerRead: Int,
    val maxNodesPerWrite: Int,
    val maxMonitoredItemsPerCall: Int
)
