/*
 * Builds a text description from the consumer's item node id and client handle, plus the captured
 * StatusCode. The string is rebuilt on every invoke.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal class OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure6(
    private val consumer: OpcUaSubscriptionSynchronizer.DataValueConsumer,
    private val statusCode: StatusCode
) : () -> Any? {
    override fun invoke(): Any? =
        "nodeId=${consumer.item.readValueId.nodeId}, " +
            "clientHandle=${consumer.item.clientHandle}, " +
            "status=$statusCode"
}
