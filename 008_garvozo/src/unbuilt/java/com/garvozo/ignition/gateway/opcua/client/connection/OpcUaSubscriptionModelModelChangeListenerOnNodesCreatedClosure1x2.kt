/*
 * Adds a batch of created nodes to a named subscription's node list, then offers one Synchronize
 * message to the model.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode

internal class OpcUaSubscriptionModelModelChangeListenerOnNodesCreatedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val nodes: List<OpcSubscriptionNode>,
    private val subscriptionName: String
) : () -> Unit {

    override fun invoke() {
        nodes.forEach {
            model.logger.trace("Adding '{}' to subscription '{}'", it.serverNodeId.nodeId, subscriptionName)
        }
        // add the nodes to the ignitionSubscription's node list
        model.ignitionSubscriptions[subscriptionName]?.nodes?.addAll(nodes)
        // Offered once for the whole batch, even when no subscription has this name and nothing
        // was added.
        model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
    }
}
