/*
 * Write item that also carries a device address of the generic type.
 */
package com.garvozo.ignition.gateway.opcua.drivers

interface DeviceWriteItem<T> : WriteItem {
    val address: T
}
