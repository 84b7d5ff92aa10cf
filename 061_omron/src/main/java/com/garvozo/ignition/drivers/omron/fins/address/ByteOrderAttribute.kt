/*
 * Attribute key selecting byte order, with big-endian as its default.
 */
package com.garvozo.ignition.drivers.omron.fins.address

import java.nio.ByteOrder

object ByteOrderAttribute : Attribute<ByteOrder> {
    override fun getDefault(): ByteOrder = ByteOrder.BIG_ENDIAN
}
