/*
 * Read item that also carries a device address of the generic type.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface DeviceReadItem<T> : ReadItem {
    val address: T
}
