/*
 * Builds a one-point DNP3 control request and sends it as an operate on a master channel for one
 * association. Each function puts one header into a new CommandSet, picking the 8-bit or 16-bit
 * index form, then suspends until the channel's completion stage finishes. A failed operate comes
 * back as a failed Result rather than being thrown.
 */
package com.garvozo.ignition.drivers.dnp3.v2.scripting

import com.garvozo.ignition.drivers.dnp3.v2.toJoou

import io.stepfunc.dnp3.AssociationId
import io.stepfunc.dnp3.CommandMode
import io.stepfunc.dnp3.CommandSet
import io.stepfunc.dnp3.ControlCode
import io.stepfunc.dnp3.Group12Var1
import io.stepfunc.dnp3.MasterChannel
import io.stepfunc.dnp3.Nothing
import io.stepfunc.dnp3.OpType
import io.stepfunc.dnp3.TripCloseCode
import io.stepfunc.dnp3.Variation

import kotlinx.coroutines.future.await

/**
 * Sends one group 41 analog output command. The variation decides the type the value is narrowed
 * to, so 70000 sent as GROUP41_VAR2 becomes 4464 through toShort. Any other variation throws
 * IllegalArgumentException before sending, outside the Result.
 */
suspend fun analogOperate(
    channel: MasterChannel,
    associationId: AssociationId,
    variation: Variation,
    index: UShort,
    value: Number,
    commandMode: CommandMode,
): Result<Nothing> {
    val commandSet = CommandSet()
    // Indices that fit in one byte use the 8-bit index prefix, others the 16-bit one.
    if (index <= UByte.MAX_VALUE.toUShort()) {
        when (variation) {
            Variation.GROUP41_VAR1 -> commandSet.addG41V1U8(index.toUByte().toJoou(), value.toInt())
            Variation.GROUP41_VAR2 -> commandSet.addG41V2U8(index.toUByte().toJoou(), value.toShort())
            Variation.GROUP41_VAR3 -> commandSet.addG41V3U8(index.toUByte().toJoou(), value.toFloat())
            Variation.GROUP41_VAR4 -> commandSet.addG41V4U8(index.toUByte().toJoou(), value.toDouble())
            else -> throw IllegalArgumentException("variation: $variation")
        }
    } else {
        when (variation) {
            Variation.GROUP41_VAR1 -> commandSet.addG41V1U16(index.toJoou(), value.toInt())
            Variation.GROUP41_VAR2 -> commandSet.addG41V2U16(index.toJoou(), value.toShort())
            Variation.GROUP41_VAR3 -> commandSet.addG41V3U16(index.toJoou(), value.toFloat())
            Variation.GROUP41_VAR4 -> commandSet.addG41V4U16(index.toJoou(), value.toDouble())
            else -> throw IllegalArgumentException("variation: $variation")
        }
    }

    val stage = channel.operate(associationId, commandMode, commandSet)
    // runCatching turns an exceptional completion of the stage into Result.failure. The success
    // type is the library's Nothing, not Kotlin's.
    return runCatching { stage.await() }
}

/**
 * Sends one group 12 var 1 binary command. Index 255 still uses the 8-bit prefix, while 256 takes
 * the 16-bit one.
 */
suspend fun binaryOperate(
    channel: MasterChannel,
    associationId: AssociationId,
    index: UShort,
    tcc: TripCloseCode,
    opType: OpType,
    count: UByte,
    onTime: UInt,
    offTime: UInt,
    commandMode: CommandMode,
): Result<Nothing> {
    val commandSet = CommandSet()
    // One control block holds the code built from trip/close and operation type, plus the count
    // and on/off times as unsigned library types.
    val header = Group12Var1(
        ControlCode.fromTccAndOpType(tcc, opType),
        count.toJoou(), onTime.toJoou(), offTime.toJoou(),
    )
    // Indices that fit in one byte use the 8-bit index prefix, others the 16-bit one.
    if (index <= UByte.MAX_VALUE.toUShort()) {
        commandSet.addG12V1U8(index.toUByte().toJoou(), header)
    } else {
        commandSet.addG12V1U16(index.toJoou(), header)
    }

    val stage = channel.operate(associationId, commandMode, commandSet)
    return runCatching { stage.await() }
}
