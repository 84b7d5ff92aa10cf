/*
 * Turns OPC UA Boolean writes into DNP3 group 12 variation 1 commands and sends them to the device
 * in one operate call. Every command's header comes from the device's binaryOperation config, so
 * the trip-close code, latch or pulse, count, on time and off time are shared by all points. Only
 * the written Boolean chooses the ON or OFF op type.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3DeviceConfig
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3DeviceConfig.BinaryOperation.Companion.OT
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3DeviceConfig.BinaryOperation.Companion.TCC
import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import io.stepfunc.dnp3.CommandSet
import io.stepfunc.dnp3.ControlCode
import io.stepfunc.dnp3.Group12Var1
import io.stepfunc.dnp3.OpType
import io.stepfunc.dnp3.TripCloseCode
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * All writes go out in one command set; a non-Boolean value is marked Bad_TypeMismatch and left
 * out, the others are all-Good or the whole call fails.
 */
suspend fun writeBinaryOutputs(device: Dnp3Device, writes: List<BinaryOutputWrite>): Result<List<StatusCode>> {
    val set = CommandSet()
    val results = MutableList(writes.size) { StatusCode.GOOD }
    writes.forEachIndexed { i, write ->
        if (write.value.value.value !is Boolean) {
            results[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
            return@forEachIndexed
        }
        val header = buildBinaryOutputCommandHeader(write.value, device.config)
        // The index size picks the U8 or U16 form of the add method, and the one-byte form narrows
        // the index to UByte.
        when (indexSize(write.index)) {
            IndexSize.ONE_BYTE -> set.addG12V1U8(write.index.toUByte().toJoou(), header)
            IndexSize.TWO_BYTE -> set.addG12V1U16(write.index.toJoou(), header)
        }
    }
    return runCatching {
        // If every write was rejected, no request is sent and the all-mismatch list comes back as
        // a success.
        if (results.any { it.isGood }) {
            device.masterChannel.operate(device.associationId, device.config.binaryOperation.commandMode, set).await()
        }
        results
    }
}

private fun buildBinaryOutputCommandHeader(wv: WriteValue, config: Dnp3DeviceConfig): Group12Var1 {
    // Only Boolean values reach here; writeBinaryOutputs rejects any other value.
    val on = wv.value.value.value as? Boolean ?: false
    val tcc = when (config.binaryOperation.tcc) {
        TCC.NUL -> TripCloseCode.NUL
        TCC.TRIP -> TripCloseCode.TRIP
        TCC.CLOSE -> TripCloseCode.CLOSE
    }
    // For example, true with PULSE gives PULSE_ON, and false with LATCH gives LATCH_OFF.
    val ot = when (config.binaryOperation.ot) {
        OT.LATCH -> if (on) OpType.LATCH_ON else OpType.LATCH_OFF
        OT.PULSE -> if (on) OpType.PULSE_ON else OpType.PULSE_OFF
    }
    // Count, on time and off time come from config through toJoou, so every point written on this
    // device gets the same timing.
    return Group12Var1(
        ControlCode.fromTccAndOpType(tcc, ot),
        config.binaryOperation.count.toJoou(),
        config.binaryOperation.onTime.toJoou(),
        config.binaryOperation.offTime.toJoou()
    )
}
