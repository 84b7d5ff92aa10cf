/*
 * Applies changed settings to an existing named subscription, and names that are not in the model
 * are ignored without any message.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionModelModelChangeListenerOnSubscriptionModifiedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String,
    private val tagGroupRate: Int,
    private val queueSize: Int,
    private val samplingInterval: Double,
    private val publishingInterval: Double,
    private val includeTimestampOnlyChanges: Boolean
) : () -> Unit {

    override fun invoke() {
        val subscription = model.ignitionSubscriptions[subscriptionName]

        if (subscription != null) {
            // The group rate is updated on its own and offers no Synchronize message. A rate-only
            // change, for example 1000 to 500, updates the record but does not trigger a resync.
            if (subscription.tagGroupRate != tagGroupRate) {
                subscription.tagGroupRate = tagGroupRate
            }

            // If any of the four settings differs, all four are overwritten and one Synchronize
            // message is offered. The two intervals are compared with exact double equality, so a
            // change such as 1000.0 to 1000.0001 counts as different.
            if (subscription.queueSize != queueSize ||
                subscription.samplingInterval != samplingInterval ||
                subscription.publishingInterval != publishingInterval ||
                subscription.includeTimestampOnlyChanges != includeTimestampOnlyChanges
            ) {
                subscription.queueSize = queueSize
                subscription.samplingInterval = samplingInterval
                subscription.publishingInterval = publishingInterval
                subscription.includeTimestampOnlyChanges = includeTimestampOnlyChanges

                model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
            }
        }
    }
}
