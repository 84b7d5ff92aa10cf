/*
 * Checks how single DNP3 point values become OPC UA DataValues through toDataValue. The value
 * takes the data type of its variation, and the point's flags decide the status code unless the
 * variation carries none. The point's timestamp becomes the source time unless its quality marks
 * it invalid.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.opcua.Dnp3toOpcUa.toDataValue

import io.stepfunc.dnp3.AnalogInput
import io.stepfunc.dnp3.Counter
import io.stepfunc.dnp3.Flag
import io.stepfunc.dnp3.Flags
import io.stepfunc.dnp3.TimeQuality
import io.stepfunc.dnp3.Timestamp
import io.stepfunc.dnp3.Variation

import java.util.Date

import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.joou.Unsigned.ubyte
import org.joou.Unsigned.uint
import org.joou.Unsigned.ulong
import org.joou.Unsigned.ushort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Dnp3toOpcUaTest {

    private val online = Flags(Flag.ONLINE)
    /**
     * No flag bit is set, so the ONLINE bit of this point is clear.
     */
    private val offline = Flags(ubyte(0))
    /**
     * 1000 ms after the epoch with synchronized quality, so it is used as the source time.
     */
    private val time = Timestamp(ulong(1_000), TimeQuality.SYNCHRONIZED_TIME)

    @Test
    fun analogValuesTakeTheTypeOfTheirVariation() {
        val value = toDataValue(AnalogInput(ushort(0), 40000.0, online, time), Variation.GROUP30_VAR2)

        assertEquals(NodeIds.Int16, Dnp3toOpcUa.getDataTypeId(Variation.GROUP30_VAR2, false))
        // Group 30 variation 2 is Int16, so 40000.0 is expected as its low 16 bits: 40000 - 65536
        // = -25536.
        assertEquals((-25536).toShort(), value.value.value)
        assertTrue(value.statusCode!!.isGood)
        assertEquals(DateTime(Date(1_000)), value.sourceTime)

        // Counters are unsigned: the full 32-bit range stays positive.
        val counter = toDataValue(Counter(ushort(0), uint(0xFFFFFFFFL), online, time), Variation.GROUP20_VAR1)
        // The expected value is the OPC UA stack's unsigned type, not the joou one the counter was
        // built with.
        assertEquals(Unsigned.uint(0xFFFFFFFFL), counter.value.value)
    }

    @Test
    fun anOfflinePointIsBadUnlessItsVariationCarriesNoFlags() {
        val invalidTime = Timestamp(ulong(1_000), TimeQuality.INVALID_TIME)

        val flagged = toDataValue(AnalogInput(ushort(0), 1.0, offline, invalidTime), Variation.GROUP30_VAR1)
        assertTrue(flagged.statusCode!!.isBad)
        assertNull(flagged.value.value)
        // An invalid device time falls back to the server time.
        assertEquals(flagged.serverTime, flagged.sourceTime)

        // The flags are still offline, but with variation 3 the point is good and 1.0 comes
        // through as the Int 1.
        val withoutFlags = toDataValue(AnalogInput(ushort(0), 1.0, offline, time), Variation.GROUP30_VAR3)
        assertTrue(withoutFlags.statusCode!!.isGood)
        assertEquals(1, withoutFlags.value.value)
    }
}
