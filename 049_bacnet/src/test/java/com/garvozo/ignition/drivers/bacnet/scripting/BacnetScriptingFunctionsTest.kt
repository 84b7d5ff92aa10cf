/*
 * Calls writeWithPriority when no device named Bms exists, so every call fails with a PyException
 * that carries a message. Priorities 0 and 17, just outside 1..16, fail on the priority check.
 * Priority 16, the top of the range, passes that check and fails on the missing device.
 */
package com.garvozo.ignition.drivers.bacnet.scripting

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.python.core.PyException

class BacnetScriptingFunctionsTest {

    @Test
    fun writesNeedAPriorityOf1To16AndADeviceOfThatName() {
        val functions = BacnetScriptingFunctions()
        // the priority is checked before the device is looked for
        listOf(0, 17).forEach { priority ->
            val e = assertThrows(PyException::class.java) {
                functions.writeWithPriority("Bms", BacnetScriptingFunctions.ANALOG_VALUE_TYPE, 1, 20.0, priority)
            }
            assertEquals("priority not in range [1..16]: $priority", e.value.toString())
        }
        val e = assertThrows(PyException::class.java) {
            functions.writeWithPriority("Bms", BacnetScriptingFunctions.ANALOG_VALUE_TYPE, 1, 20.0, 16)
        }
        assertEquals("device not found: Bms", e.value.toString())
    }
}
