/*
 * Builds a text description from the consumer's item node id and client handle, plus the captured
 * raw value and qualified value. The string is rebuilt on every invoke.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualifiedValue

internal class OpcUaSubscriptionSynchronizerDataValueConsumerAcceptClosure4(
    private val consumer: OpcUaSubscriptionSynchronizer.DataValueConsumer,
    private val value: Any?,
    private val qualifiedValue: QualifiedValue
) : () -> Any? {
    override fun invoke(): Any? =
        "nodeId=${consumer.item.readValueId.nodeId}, " +
            "clientHandle=${consumer.item.clientHandle}, " +
            "value=${value}, " +
            "qualifiedValue=$qualifiedValue"
}
