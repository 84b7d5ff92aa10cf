/*
 * Calls coerceToEncodable with a script value, a type from the primitive or enumerated type sets,
 * and a flag that asks for a list. Each value that fits becomes the named bacnet4j value, and each
 * value that does not fit raises a PyException.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import com.garvozo.ignition.drivers.bacnet.scripting.types.BacnetEnumeratedTypes
import com.garvozo.ignition.drivers.bacnet.scripting.types.BacnetPrimitiveTypes
import com.serotonin.bacnet4j.type.constructed.SequenceOf
import com.serotonin.bacnet4j.type.enumerated.BinaryPV
import com.serotonin.bacnet4j.type.primitive.Null
import com.serotonin.bacnet4j.type.primitive.Real
import com.serotonin.bacnet4j.type.primitive.Unsigned16
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.python.core.PyException

/** Script values coerced to the BACnet class a script names through system.bacnet.primitive/enumerated, as writeRaw does. */
class BacnetTypeUtilTest {

    @Test
    fun scriptValuesBecomeTheNamedBacnetType() {
        assertEquals(Real(21.5f), coerceToEncodable(21.5, BacnetPrimitiveTypes.Real, false))
        // A string of digits is parsed into the number type as well, so "502" gives
        // Unsigned16(502).
        assertEquals(Unsigned16(502), coerceToEncodable("502", BacnetPrimitiveTypes.Unsigned16, false))
        // enumerations by number or by name in any case
        assertEquals(BinaryPV.active, coerceToEncodable(1, BacnetEnumeratedTypes.BinaryPV, false))
        assertEquals(BinaryPV.inactive, coerceToEncodable("Inactive", BacnetEnumeratedTypes.BinaryPV, false))
        // Null relinquishes whatever the type; a BACnet value of the type passes as it is
        assertEquals(Null(), coerceToEncodable(Null(), BacnetPrimitiveTypes.Real, false))
        assertEquals(BinaryPV.active, coerceToEncodable(BinaryPV.active, BacnetEnumeratedTypes.BinaryPV, false))

        // With the list flag set, each element is coerced on its own, so the Int 1 and the Double
        // 2.0 both become Real, and the result is a SequenceOf in the same order.
        assertEquals(SequenceOf(Real(1f), Real(2f)), coerceToEncodable(listOf(1, 2.0), BacnetPrimitiveTypes.Real, true))
    }

    @Test
    fun valuesThatDoNotFitRaiseATypeError() {
        // Each lambda fails for a different reason: an unknown state name, a Boolean for an
        // enumeration, a fraction for a BitString, a single value where a list is asked for, and a
        // list with an element that is not a number.
        listOf(
            { coerceToEncodable("no such state", BacnetEnumeratedTypes.BinaryPV, false) },
            { coerceToEncodable(true, BacnetEnumeratedTypes.BinaryPV, false) },
            { coerceToEncodable(1.5, BacnetPrimitiveTypes.BitString, false) },
            { coerceToEncodable(3, BacnetPrimitiveTypes.Real, true) },
            { coerceToEncodable(listOf(1, "x"), BacnetPrimitiveTypes.Real, true) },
        ).forEach { assertThrows(PyException::class.java) { it() } }
    }
}
