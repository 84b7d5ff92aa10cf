/*
 * Checks two decoders that turn bacnet4j values into the BACnet model types, using the default
 * encoding context. A PriorityArray becomes a list of BACnetPriorityValue, and a DateTime becomes
 * the model's date and time.
 */
package com.garvozo.ignition.drivers.bacnet.objects.serialization

import com.digitalpetri.opcua.models.bacnet.types.BACnetMonth
import com.digitalpetri.opcua.models.bacnet.types.BACnetPriorityValue
import com.serotonin.bacnet4j.enums.DayOfWeek
import com.serotonin.bacnet4j.enums.Month
import com.serotonin.bacnet4j.type.constructed.DateTime
import com.serotonin.bacnet4j.type.constructed.PriorityArray
import com.serotonin.bacnet4j.type.constructed.PriorityValue
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.primitive.CharacterString
import com.serotonin.bacnet4j.type.primitive.Date
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.Time
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger
import org.eclipse.milo.opcua.stack.core.encoding.DefaultEncodingContext
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The conversions of BACnet values to the OPC UA values of the BACnet information model and back. */
class CommonTest {
    private val context = DefaultEncodingContext.INSTANCE

    @Test
    fun priorityArrayKeepsEverySlotInOrderAndReadsOtherValuesAsNull() {
        // All sixteen slots start as Null, so any slot left unset must decode as ofNull. Four
        // slots then get a Real, an enumerated, an unsigned and a CharacterString value.
        val slots = MutableList(16) { PriorityValue(Null()) }
        slots[0] = PriorityValue(Real(1.5f))
        slots[7] = PriorityValue(BinaryPV.active)
        slots[9] = PriorityValue(UnsignedInteger(7))
        slots[15] = PriorityValue(CharacterString("no priority value type"))

        val decoded = PriorityArray(slots).decode(context)

        // No slot is dropped, and list index i holds priority i + 1.
        assertEquals(16, decoded.size)
        assertEquals(BACnetPriorityValue.ofReal(1.5f), decoded[0])
        // priority 8 holds an enumerated value: its number
        assertEquals(BACnetPriorityValue.ofEnumerated(1), decoded[7])
        // UnsignedInteger(7) decodes as an unsigned long 7.
        assertEquals(BACnetPriorityValue.ofUnsigned(Unsigned.ulong(7)), decoded[9])
        assertEquals(BACnetPriorityValue.ofNull(), decoded[15])
        // Slot 1 was never set, so its Null stays ofNull.
        assertEquals(BACnetPriorityValue.ofNull(), decoded[1])
    }

    @Test
    fun unspecifiedMonthOfADateTimeIsMonth255() {
        // The month is the only unspecified field; the year, day and time all carry numbers.
        val dateTime = DateTime(Date(2026, Month.UNSPECIFIED, 12, DayOfWeek.SATURDAY), Time(17, 30, 5, 0))
        val decoded = dateTime.decode(context)
        // Only the month becomes UNSPECIFIED. The other fields keep their numbers: year 2026 as an
        // unsigned short and minute 30 as an unsigned byte.
        assertEquals(BACnetMonth.UNSPECIFIED, decoded.date.month)
        assertEquals(Unsigned.ushort(2026), decoded.date.year)
        assertEquals(Unsigned.ubyte(30), decoded.time.minute)
    }
}
