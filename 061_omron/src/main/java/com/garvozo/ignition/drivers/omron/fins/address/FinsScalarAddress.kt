package com.garvozo.ignition.drivers.omron.fins.address

/**
 * Construction goes through the private constructor only, so instances come from code inside this
 * class.
 */
data class FinsScalarAddress private constructor(
    override val area: FinsAddress.Area,
    override val address: UShort,
    override val dataType: FinsDataType
) : FinsAddress()
