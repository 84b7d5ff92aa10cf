/*
 * Turns a batch of OPC UA analog-output writes into one DNP3 command set and sends it to the
 * device with a single operate call. Each write's variation picks the expected data type through
 * Dnp3toOpcUa.getDataTypeId. Its index width picks the U8 or U16 form of the group 41 command. The
 * returned list lines up with writes by position, and the whole call fails when operate throws.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.toJoou

import io.stepfunc.dnp3.CommandSet

import kotlinx.coroutines.future.await

import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

internal suspend fun writeAnalogOutputs(device: Dnp3Device, writes: List<AnalogOutputWrite>): Result<List<StatusCode>> {
    // Every status starts as GOOD; only a type mismatch changes one, and that write is left out of
    // commandSet.
    val statuses = MutableList(writes.size) { StatusCode.GOOD }
    val commandSet = CommandSet()
    // A value whose type doesn't match the variation's data type gets Bad_TypeMismatch (0x80740000).
    writes.forEachIndexed { index, write ->
        val value = write.value
        val variationIndex = write.variationIndex
        // An index size other than one or two bytes adds no command but keeps its GOOD status.
        when (variationIndex.index.indexSize) {
            IndexSize.ONE_BYTE -> {
                val idx = variationIndex.index.toUByte().toJoou()
                val v = value.value.value
                val nodeId = Dnp3toOpcUa.getDataTypeId(variationIndex.variation)
                // A variation whose data type is none of these four throws out of the function
                // itself, not as Result.failure, because the try only wraps operate.
                when (nodeId) {
                    Identifiers.Int32 -> if (v is Int) commandSet.addG41V1U8(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Int16 -> if (v is Short) commandSet.addG41V2U8(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Float -> if (v is Float) commandSet.addG41V3U8(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Double -> if (v is Double) commandSet.addG41V4U8(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    else -> throw IllegalArgumentException("dataType: $nodeId")
                }
            }
            IndexSize.TWO_BYTE -> {
                val idx = variationIndex.index.toJoou()
                val v = value.value.value
                val nodeId = Dnp3toOpcUa.getDataTypeId(variationIndex.variation)
                when (nodeId) {
                    Identifiers.Int32 -> if (v is Int) commandSet.addG41V1U16(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Int16 -> if (v is Short) commandSet.addG41V2U16(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Float -> if (v is Float) commandSet.addG41V3U16(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    Identifiers.Double -> if (v is Double) commandSet.addG41V4U16(idx, v) else statuses[index] = StatusCode(0x80740000L)
                    else -> throw IllegalArgumentException("dataType: $nodeId")
                }
            }
            else -> {}
        }
    }

    // Operate runs even when every write was rejected and commandSet is empty.
    try {
        @Suppress("DEPRECATION")
        device.masterChannel.operate(device.associationId, device.settings.analogOutputCommandMode, commandSet).await()
    } catch (t: Throwable) {
        return Result.failure(t)
    }

    return Result.success(statuses)
}
