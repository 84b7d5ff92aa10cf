/*
 * Holds the name, access point and subnetwork name that identify one IED.
 */
package com.garvozo.ignition.drivers.iec61850

@Suppress("PROVIDED_RUNTIME_TOO_LOW")
internal data class IedInfo(
    val iedName: String,
    val accessPoint: String,
    val subNetworkName: String
)
