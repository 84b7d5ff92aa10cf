/*
 * Removes deleted nodes from the named subscription's node collection, trace-logging each one, and
 * then offers a single Synchronize message. The subscription is looked up again for every node. A
 * missing subscription turns each removal into a no-op, but the message is still sent.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode

internal class OpcUaSubscriptionModelModelChangeListenerOnNodesDeletedClosure1x2(
    private val nodes: List<OpcSubscriptionNode>,
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String
) : () -> Unit {

    override fun invoke() {
        nodes.forEach { node ->
            model.logger.trace(
                "Removing '{}' from subscription '{}'",
                node.getServerNodeId().nodeId,
                subscriptionName
            )

            val subscription = model.ignitionSubscriptions[subscriptionName]

            subscription?.nodes?.remove(node)
        }

        model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
    }
}
