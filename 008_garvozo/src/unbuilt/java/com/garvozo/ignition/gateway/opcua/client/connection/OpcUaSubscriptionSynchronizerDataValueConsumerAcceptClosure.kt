/*
 * Produces a pair of the literal key "node-id" and the consumer's id() each time it is invoked.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure(
    private val consumer: OpcUaSubscriptionSynchronizer.DataValueConsumer
) : () -> Pair<String, String> {
    override fun invoke(): Pair<String, String> = "node-id" to consumer.id()
}
