/*
 * Checks that validation of the OSI address settings flags exactly the fields whose text does not
 * parse, and that an AP title with stray spaces parses to integers.
 */
package com.garvozo.ignition.drivers.iec61850

import com.garvozo.ignition.gateway.config.ValidationErrors

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Iec61850DeviceConfigTest {

    /**
     * Runs validate into a fresh builder and keeps only the names of the fields it flagged.
     */
    private fun errorFields(config: Iec61850DeviceConfig): Set<String> =
        ValidationErrors.newBuilder().also { config.validate(it) }.build()
            .fieldMessages().map { it.fieldName() }.toSet()

    @Test
    fun osiAddressSettingsMustParse() {
        val valid = Iec61850DeviceConfig.DEFAULT.copy(
            connectivity = Iec61850DeviceConfig.DEFAULT.connectivity.copy(hostname = "relay"),
        )
        assertTrue(errorFields(valid).isEmpty())
        // Splitting on commas and then trimming turns " 1", " 1", "1 ", " 999", " 1" into 1, 1, 1,
        // 999, 1.
        assertEquals(listOf(1, 1, 1, 999, 1), " 1, 1,1 , 999, 1".parseIntArraySetting().toList())

        val invalid = valid.copy(
            clientParameters = valid.clientParameters.copy(apTitle = "1, x", pSel = "001", sSel = "", tSel = ""),
            // Whitespace inside a selector is ignored; "0G" is no hex byte.
            serverParameters = valid.serverParameters.copy(apTitle = " ", pSel = "00 00 00 01", sSel = "0G"),
        )
        // The empty client tSel and the spaced server pSel are absent from the expected set.
        assertEquals(
            setOf("clientParameters.apTitle", "clientParameters.pSel", "clientParameters.sSel",
                "serverParameters.apTitle", "serverParameters.sSel"),
            errorFields(invalid),
        )
    }
}
