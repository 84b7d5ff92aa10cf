/*
 * Gives a read item's unsigned point index as a single-value range, for example 7..7.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

internal object ReadItemIndexRange : (Dnp3ReadItem) -> IntRange {
    override operator fun invoke(it: Dnp3ReadItem): IntRange = (it.address.index.toInt() and 0xFFFF) .. (it.address.index.toInt() and 0xFFFF)
}
