/*
 * Removes a batch of deleted nodes from a named subscription's node list, then offers one
 * Synchronize message to the model.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode

internal class OpcUaSubscriptionModelModelChangeListenerOnNodesDeletedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val nodes: List<OpcSubscriptionNode>,
    private val subscriptionName: String
) : () -> Unit {

    override fun invoke() {
        nodes.forEach {
            // remove the node from the ignitionSubscription's node list
            model.logger.trace("Removing '{}' from subscription '{}'", it.serverNodeId.nodeId, subscriptionName)
            // An unknown subscription name skips the removal, but the Synchronize below is still
            // offered once for the batch.
            model.ignitionSubscriptions[subscriptionName]?.nodes?.remove(it)
        }
        model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
    }
}
