/*
 * Updates an existing named subscription's rate, queue size, publishing interval and timestamp
 * flag in place, and requests synchronization when any of them changed.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionModelModelChangeListenerOnSubscriptionModifiedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String,
    private val rate: Int,
    private val queueSize: Int,
    private val publishingInterval: Double,
    private val includeTimestampOnlyChanges: Boolean,
) : () -> Unit {
    override fun invoke() {
        // An unknown name does nothing, so a modify never creates a missing subscription.
        model.ignitionSubscriptions[subscriptionName]?.let { subscription ->
            if (
                subscription.rate != rate ||
                subscription.queueSize != queueSize ||
                subscription.publishingInterval != publishingInterval ||
                subscription.includeTimestampOnlyChanges != includeTimestampOnlyChanges
            ) {
                // These fields are written, and Synchronize is offered, only when at least one
                // differs, so reapplying identical values sends no message; publishingInterval is
                // a Double compared by exact inequality.
                subscription.rate = rate
                subscription.queueSize = queueSize
                subscription.publishingInterval = publishingInterval
                subscription.includeTimestampOnlyChanges = includeTimestampOnlyChanges
                model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
            }
        }
    }
}
