/*
 * Removes a named subscription from the model and offers a Synchronize message only when an entry
 * was actually removed.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionModelModelChangeListenerOnSubscriptionDeletedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String,
) : () -> Unit {
    override fun invoke() {
        if (model.ignitionSubscriptions.remove(subscriptionName) != null) {
            model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
        }
    }
}
