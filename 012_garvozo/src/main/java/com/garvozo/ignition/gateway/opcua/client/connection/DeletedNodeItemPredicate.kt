/*
 * Predicate over subscription node items that is true only when the item's deleted flag is set.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal object DeletedNodeItemPredicate :
    (OpcUaSubscriptionManager.IgnitionSubscriptionNodeItem) -> Boolean {

    override fun invoke(it: OpcUaSubscriptionManager.IgnitionSubscriptionNodeItem): Boolean {
        return it.deleted
    }
}
