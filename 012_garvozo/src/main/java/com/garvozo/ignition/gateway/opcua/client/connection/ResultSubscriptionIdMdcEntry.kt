/*
 * Produces the constant pair "subscription-id" mapped to the ID supplied at construction.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class ResultSubscriptionIdMdcEntry(
    private val subscriptionId: String,
) : () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> {
        return "subscription-id" to subscriptionId
    }
}
