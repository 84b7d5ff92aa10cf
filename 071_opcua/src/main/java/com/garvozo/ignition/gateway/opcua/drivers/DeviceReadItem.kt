/*
 * Adds to a read item the device address, of generic type A, it reads from.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface DeviceReadItem<A, V> : ReadItem<V> {
    val address: A
}
