package com.garvozo.ignition.drivers.omron.fins.address

/**
 * Represents a scalar FINS address (a non-array address).
 */
data class FinsScalarAddress(
    override val area: FinsAddress.Area,
    override val address: UShort,
    override val dataType: FinsDataType
) : FinsAddress()
