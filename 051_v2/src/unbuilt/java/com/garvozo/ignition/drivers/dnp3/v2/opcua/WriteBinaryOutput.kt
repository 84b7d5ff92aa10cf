/*
 * Sends a batch of Boolean OPC UA writes to DNP3 binary outputs as group 12 variation 1 control
 * commands in one operate call. Each write gets its own header from
 * buildBinaryOutputCommandHeader. The device settings fix the trip/close code, latch or pulse
 * mode, count and on/off times, so only the written value varies between headers. Statuses line up
 * with writes by position.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3DeviceSettings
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

internal suspend fun writeBinaryOutputs(device: Dnp3Device, writes: List<BinaryOutputWrite>): Result<List<StatusCode>> {

    val commands = CommandSet()
    val statusCodes: MutableList<StatusCode> = MutableList(writes.size) { StatusCode.GOOD }
    for ((i, write) in writes.withIndex()) {
        // A non-Boolean write is marked and skipped, so later writes still go into commands.
        if (write.value.value.value !is Boolean) {
            statusCodes[i] = StatusCode(StatusCodes.Bad_TypeMismatch)
            continue
        }
        val header: Group12Var1 = buildBinaryOutputCommandHeader(write.value, device.settings)
        when (write.index.indexSize) {
            IndexSize.ONE_BYTE -> commands.addG12V1U8(write.index.toUByte().toJoou(), header)
            IndexSize.TWO_BYTE -> commands.addG12V1U16(write.index.toJoou(), header)
            // A reserved index size adds nothing but keeps GOOD.
            IndexSize.RESERVED -> {}
        }
    }

    // Skips the device round trip when every write was rejected; an empty writes list also skips
    // it and returns an empty success.
    if (statusCodes.any { it.isGood }) {
        try {
            @Suppress("DEPRECATION")
            device.masterChannel.operate(device.associationId, device.settings.binaryOutputCommandMode, commands).await()
        } catch (t: Throwable) {
            return Result.failure(t)
        }
    }

    // Every Boolean write reports GOOD once operate completes; there is no per-index result.
    return Result.success(statusCodes)
}

private fun buildBinaryOutputCommandHeader(wv: WriteValue, settings: Dnp3DeviceSettings): Group12Var1 {
    // Only Boolean values reach here; writeBinaryOutputs rejects any other value.
    val bool = wv.value.value.value as? Boolean ?: false
    val tripCloseCode = when(settings.tcc) {
        Dnp3DeviceSettings.TCC.NUL -> TripCloseCode.NUL
        Dnp3DeviceSettings.TCC.TRIP -> TripCloseCode.TRIP
        Dnp3DeviceSettings.TCC.CLOSE -> TripCloseCode.CLOSE
    }
    // The written value picks the on or off half of the configured mode, e.g. OT.PULSE with true
    // gives PULSE_ON and with false gives PULSE_OFF.
    val onOff = when(settings.ot) {
        Dnp3DeviceSettings.OT.LATCH -> if (bool) OpType.LATCH_ON else OpType.LATCH_OFF
        Dnp3DeviceSettings.OT.PULSE -> if (bool) OpType.PULSE_ON else OpType.PULSE_OFF
    }
    return Group12Var1(
        ControlCode.fromTccAndOpType(tripCloseCode, onOff),
        settings.count.toJoou(),
        settings.onTime.toJoou(),
        settings.offTime.toJoou(),
    )
}
