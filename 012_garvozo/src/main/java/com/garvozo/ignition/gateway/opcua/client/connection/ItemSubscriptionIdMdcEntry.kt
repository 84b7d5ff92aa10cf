/*
 * Returns a fixed "subscription-id" pair built from the ID string given to the constructor.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class ItemSubscriptionIdMdcEntry(
    private val subscriptionId: String,
) : () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> {
        return "subscription-id" to subscriptionId
    }
}
