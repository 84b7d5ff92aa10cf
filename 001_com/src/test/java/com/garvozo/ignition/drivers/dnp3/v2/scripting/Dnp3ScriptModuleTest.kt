/*
 * Checks that the script module's integer codes map onto the stack's analog variation, trip-close
 * code and operation type, and that a code outside each mapping throws IllegalArgumentException.
 */
package com.garvozo.ignition.drivers.dnp3.v2.scripting

import io.stepfunc.dnp3.OpType
import io.stepfunc.dnp3.TripCloseCode
import io.stepfunc.dnp3.Variation

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class Dnp3ScriptModuleTest {

    @Test
    fun scriptCodesMapOntoStackCodesAndOthersThrow() = with(Dnp3ScriptModule()) {
        assertEquals(Variation.GROUP41_VAR3, 3.toAnalogVariation())
        assertEquals(TripCloseCode.TRIP, 2.toTcc())
        assertEquals(OpType.LATCH_OFF, 4.toOpType())

        assertThrows(IllegalArgumentException::class.java) { 0.toAnalogVariation() }
        assertThrows(IllegalArgumentException::class.java) { 3.toTcc() }
        assertThrows(IllegalArgumentException::class.java) { 5.toOpType() }
        // Makes the with block, and so the test function, return Unit, since JUnit only runs void
        // test methods.
        Unit
    }

}
