/*
 * Runnable that, each time it runs, offers a Resynchronize message to the given subscription
 * model.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaSubscriptionModel.Message

internal class OpcUaSubscriptionModelSynchronizeSubscriptionsFutureClosure(
    private val model: OpcUaSubscriptionModel
) : Runnable {
    override fun run() {
        model.offerMessage(Message.Resynchronize)
    }
}
