/*
 * Read item that also has a sampling interval for a subscription.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface SubscriptionItem : ReadItem {
    val samplingInterval: Double
}
