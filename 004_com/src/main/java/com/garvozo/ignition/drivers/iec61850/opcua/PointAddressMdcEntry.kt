/*
 * Yields the pair of key "address" and the point change's point address on each call.
 */
package com.garvozo.ignition.drivers.iec61850.opcua

internal class PointAddressMdcEntry(private val pointChange: ReportManager.PointChange) :
    () -> Pair<String, String> {

    override fun invoke(): Pair<String, String> =
        "address" to pointChange.address.pointAddress
}
