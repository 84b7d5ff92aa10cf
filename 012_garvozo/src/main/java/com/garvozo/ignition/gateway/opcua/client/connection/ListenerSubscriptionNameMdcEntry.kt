/*
 * Yields a "subscription-name" pair whose value is computed on every call from the listener's
 * group.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class ListenerSubscriptionNameMdcEntry(
    private val manager: OpcUaSubscriptionManager,
    private val listener: OpcUaSubscriptionManager.OpcUaSubscriptionListener,
) : () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> {
        // mdcValue is an extension in the manager's scope, so the with block is needed.
        return "subscription-name" to with(manager) { listener.group.mdcValue() }
    }
}
