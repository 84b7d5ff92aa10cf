/*
 * Appends newly created nodes to a named subscription in the model and then asks the model to
 * resynchronize. Each node is trace-logged first. If no subscription has that name, the nodes are
 * dropped, but a Synchronize message is still offered.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opc.OpcSubscriptionNode

internal class OpcUaSubscriptionModelModelChangeListenerOnNodesCreatedClosure1x2(
    private val nodes: List<OpcSubscriptionNode>,
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String
) : () -> Unit {

    override fun invoke() {
        nodes.forEach { node ->
            model.logger.trace(
                "Adding '{}' to subscription '{}'",
                node.getServerNodeId().nodeId,
                subscriptionName
            )
        }

        val subscription = model.ignitionSubscriptions[subscriptionName]

        subscription?.nodes?.addAll(nodes)

        model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
    }
}
