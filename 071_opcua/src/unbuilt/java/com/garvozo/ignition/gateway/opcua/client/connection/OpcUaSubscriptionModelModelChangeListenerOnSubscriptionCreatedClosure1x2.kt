/*
 * Adds a new named subscription to the model with the given group rate, queue size, intervals and
 * timestamp flag. It then logs the subscription at debug level and offers a Synchronize message.
 * The debug line reports only the group rate and the two intervals.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionModelModelChangeListenerOnSubscriptionCreatedClosure1x2(
    private val model: OpcUaSubscriptionModel,
    private val subscriptionName: String,
    private val tagGroupRate: Int,
    private val queueSize: Int,
    private val samplingInterval: Double,
    private val publishingInterval: Double,
    private val includeTimestampOnlyChanges: Boolean
) : () -> Unit {

    override fun invoke() {
        // An existing entry with the same name is left untouched and produces no log line and no
        // message. Repeating a create call with different settings therefore changes nothing; that
        // case needs the modified listener.
        if (!model.ignitionSubscriptions.containsKey(subscriptionName)) {

            model.ignitionSubscriptions[subscriptionName] =
                OpcUaSubscriptionModel.IgnitionSubscription(
                    subscriptionName,
                    tagGroupRate,
                    queueSize,
                    samplingInterval,
                    publishingInterval,
                    includeTimestampOnlyChanges
                )

            model.logger.debug(
                "Created subscription '{}', groupRate={}, publishingInterval={}, samplingInterval={}",
                subscriptionName,
                tagGroupRate,
                publishingInterval,
                samplingInterval
            )

            model.offerMessage(OpcUaSubscriptionModel.Message.Synchronize)
        }
    }
}
