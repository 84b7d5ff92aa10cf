package com.garvozo.ignition.drivers.dnp3.v2.opcua

import io.stepfunc.dnp3.Variation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AddressTest {

    @Test
    fun parsesGroupVariationIndexOfSupportedGroupsOnly() {
        // The format is g<group>v<variation>i<index>, in lower case with nothing before or after
        // it.
        assertEquals(VariationIndex(Variation.GROUP30_VAR1, 5u), parse("g30v1i5").getOrThrow())
        // Every variation of group 110 (octet strings) is one Variation.
        assertEquals(VariationIndex(Variation.GROUP110, 65535u), parse("g110v7i65535").getOrThrow())

        // Group 32 has Variations but is not a supported group; numbers too large fail too.
        listOf("g32v1i0", "g30v99i0", "g30v1", "G30V1I5", "g30v1i5 ", "g30v1i65536", "g9999999999v1i0").forEach {
            assertTrue(parse(it).isFailure, it)
        }
    }

    @Test
    fun indexesBelow255UseTheOneByteForm() {
        // 255 is the first index that takes two bytes, so the one-byte form holds 0 to 254.
        assertEquals(IndexSize.ONE_BYTE, indexSize(254u))
        assertEquals(IndexSize.TWO_BYTE, indexSize(255u))
        assertEquals(IndexSize.TWO_BYTE, indexSize(65535u))
    }
}
