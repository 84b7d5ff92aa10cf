/*
 * Yields the pair ("subscription-id", id), using the ID captured at construction, so every call
 * returns the same entry.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class GroupSubscriptionIdMdcEntry(
    private val subscriptionId: String,
) : () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> {
        return "subscription-id" to subscriptionId
    }
}
