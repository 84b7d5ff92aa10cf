/*
 * Declares access to subscription details and, per subscription name, their node details.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

interface ConnectionDiagnostics {
    val subscriptionDetails: List<SubscriptionDetails>
    fun getNodeDetails(subscriptionName: String): List<NodeDetails>
}
