/*
 * Describes a FINS address spanning an array, with equality that matches instances when area,
 * address, data type and every dimension agree.
 */
package com.garvozo.ignition.drivers.omron.fins.address

data class FinsArrayAddress(
    override val area: FinsAddress.Area,
    override val address: UShort,
    override val dataType: FinsDataType,
    val dimensions: UIntArray
) : FinsAddress() {

    // dimensions are compared by content rather than by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class, so a subclass instance never equals this one.
        if (javaClass != other?.javaClass) return false

        other as FinsArrayAddress

        if (area != other.area) return false
        if (address != other.address) return false
        if (dataType != other.dataType) return false
        return dimensions.contentEquals(other.dimensions)
    }

    override fun hashCode(): Int {
        var result = area.hashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + dataType.hashCode()
        // Content hashing keeps hashCode consistent with equals, so equal addresses land together
        // in hash sets and maps.
        result = 31 * result + dimensions.contentHashCode()
        return result
    }
}
