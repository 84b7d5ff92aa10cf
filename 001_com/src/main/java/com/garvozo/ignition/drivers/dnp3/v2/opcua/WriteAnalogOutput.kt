/*
 * Sends a batch of OPC UA writes to DNP3 analog outputs (group 41) as one command set and one
 * operate call. The point's variation and the octetStringsAreStrings setting give an OPC UA data
 * type, which picks the variation 1 to 4 add method. The index size picks the U8 or U16 form of
 * that method. Per-write statuses are returned only if operate succeeds.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import io.stepfunc.dnp3.CommandSet
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

suspend fun writeAnalogOutputs(device: Dnp3Device, writes: List<AnalogOutputWrite>): Result<List<StatusCode>> {
    // Every entry starts Good and stays aligned by position with writes.
    val results = MutableList(writes.size) { StatusCode.GOOD }
    val set = CommandSet()
    // Values not matching the point's data type are marked Bad_TypeMismatch and left out of the command set.
    writes.forEachIndexed { i, write ->
        val wv = write.value
        when (indexSize(write.variationIndex.index)) {
            IndexSize.ONE_BYTE -> {
                // Narrowed to UByte to fit the U8 add methods.
                val index = write.variationIndex.index.toUByte().toJoou()
                val value = wv.value.value.value
                val dataType = Dnp3toOpcUa.getDataTypeId(
                    write.variationIndex.variation,
                    device.config.advanced.octetStringsAreStrings
                )
                // A Short written to an Int32 point fails the is Int check, so that entry becomes
                // Bad_TypeMismatch. Any other data type throws here, outside runCatching, so the
                // exception escapes the function instead of becoming a failed Result.
                when (dataType) {
                    NodeIds.Int32 -> if (value is Int) set.addG41V1U8(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Int16 -> if (value is Short) set.addG41V2U8(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Float -> if (value is Float) set.addG41V3U8(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Double -> if (value is Double) set.addG41V4U8(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    else -> throw IllegalArgumentException("dataType: $dataType")
                }
            }
            IndexSize.TWO_BYTE -> {
                val index = write.variationIndex.index.toJoou()
                val value = wv.value.value.value
                val dataType = Dnp3toOpcUa.getDataTypeId(
                    write.variationIndex.variation,
                    device.config.advanced.octetStringsAreStrings
                )
                when (dataType) {
                    NodeIds.Int32 -> if (value is Int) set.addG41V1U16(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Int16 -> if (value is Short) set.addG41V2U16(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Float -> if (value is Float) set.addG41V3U16(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    NodeIds.Double -> if (value is Double) set.addG41V4U16(index, value) else results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
                    else -> throw IllegalArgumentException("dataType: $dataType")
                }
            }
        }
    }
    // Operate is called whatever the per-item outcomes are. If it fails, the Result is a failure
    // and the status list is dropped.
    return runCatching {
        device.masterChannel.operate(device.associationId, device.config.analogOperation.commandMode, set).await()
        results
    }
}
