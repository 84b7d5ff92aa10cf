/*
 * Describes a FINS array address by its area, start address, data type and dimensions, and
 * compares the dimensions by their contents.
 */
package com.garvozo.ignition.drivers.omron.fins.address

data class FinsArrayAddress(override val area: FinsAddress.Area,
                            override val address: UShort,
                            override val dataType: FinsDataType,
                            val dimensions: UIntArray): FinsAddress() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FinsArrayAddress

        if (area != other.area) return false
        if (address != other.address) return false
        if (dataType != other.dataType) return false
        // The generated data-class equality would compare the UIntArray by reference, so two
        // addresses with equal dimensions would never match without this.
        return dimensions.contentEquals(other.dimensions)
    }

    override fun hashCode(): Int {
        var result = area.hashCode()
        result = 31 * result + address.hashCode()
        result = 31 * result + dataType.hashCode()
        // Hashes the dimensions by their contents to stay consistent with equals.
        result = 31 * result + dimensions.contentHashCode()
        return result
    }
}
