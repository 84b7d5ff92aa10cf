/*
 * Registers a named subscription with the given rate, queue size, publishing interval and
 * timestamp flag in the model's ignitionSubscriptions map when invoked. It then logs the creation
 * and offers a Synchronize message to the model.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionModelModelChangeListenerOnSubscriptionCreatedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String,
    private val rate: Int,
    private val queueSize: Int,
    private val publishingInterval: Double,
    private val includeTimestampOnlyChanges: Boolean,
) : () -> Unit {
    override fun invoke() {
        // An existing entry under the same name is left untouched, so a duplicate create neither
        // overwrites its settings nor sends a message.
        if (!model.ignitionSubscriptions.containsKey(subscriptionName)) {
            model.ignitionSubscriptions[subscriptionName] = OpcUaSubscriptionModel.IgnitionSubscription(
                name = subscriptionName,
                rate = rate,
                queueSize = queueSize,
                publishingInterval = publishingInterval,
                includeTimestampOnlyChanges = includeTimestampOnlyChanges,
            )
            model.logger.debug("Created subscription '{}' @ {}ms", subscriptionName, rate)
            model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
        }
    }
}
