/*
 * Adds a Double sampling interval to the ReadItem contract.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface SubscriptionItem<V> : ReadItem<V> {
    val samplingInterval: Double
}
