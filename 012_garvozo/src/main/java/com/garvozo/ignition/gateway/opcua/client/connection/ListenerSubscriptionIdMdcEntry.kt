/*
 * Each call gives the same "subscription-id" key, paired with the stored subscription ID.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class ListenerSubscriptionIdMdcEntry(
    private val subscriptionId: String,
) : () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> {
        return "subscription-id" to subscriptionId
    }
}
