/*
 * Maps a write-target class to a suspend function that turns one batch of targets of that class
 * into status codes. Analog and binary batches become write records sent through
 * writeAnalogOutputs or writeBinaryOutputs. After a successful write, when the device config
 * enables read-after-operate, a read-back of the same writes is launched on the space's coroutine
 * scope. A failed write is logged and gives BAD for every entry, and any other class gives
 * Bad_NotWritable for every entry.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * Given an accepted [EventAddressSpace.WriteTarget] class, return an appropriate coroutine-based write handler.
 */
internal class WriteHandlerFactory(
    private val space: EventAddressSpace,
) {
    operator fun invoke(
        targetClass: Class<out EventAddressSpace.WriteTarget>,
    ): suspend (List<EventAddressSpace.WriteTarget>) -> List<StatusCode> = when (targetClass) {
        EventAddressSpace.WriteTarget.AnalogOutput::class.java -> {
            { requestedWrites ->
                val writes = requestedWrites
                    .map {
                        // Every target in the batch must be of the class this handler was chosen
                        // for; a mixed batch throws ClassCastException here.
                        it as EventAddressSpace.WriteTarget.AnalogOutput
                        AnalogOutputWrite(it.node.variationIndex, it.writeValue)
                    }
                val result = writeAnalogOutputs(space.device, writes)
                if (result.isSuccess && space.device.config.analogOperation.readAfterOperate) {
                    // The launched read-back is not awaited, so the statuses below are returned
                    // before the delayed read runs.
                    space.coroutineScope.launch {
                        // A delay of zero or less skips the wait, and the read-back starts at
                        // once.
                        space.device.config.analogOperation.readAfterOperateDelay.toMillis().let { delayMillis ->
                            if (delayMillis > 0) {
                                delay(delayMillis)
                            }
                        }
                        space.readAnalogAfterOperate(writes)
                    }
                }
                // On failure each write maps to BAD, so two requested writes give two BAD codes.
                result.getOrElse { exception ->
                    space.logger.warn("write failed: ${exception.message}", exception)
                    List(writes.size) { StatusCode.BAD }
                }
            }
        }
        EventAddressSpace.WriteTarget.BinaryOutput::class.java -> {
            { requestedWrites ->
                val writes = requestedWrites
                    .map {
                        it as EventAddressSpace.WriteTarget.BinaryOutput
                        // Unlike the analog branch, only the index part of variationIndex is
                        // passed on.
                        BinaryOutputWrite(it.node.variationIndex.index, it.writeValue)
                    }
                val result = writeBinaryOutputs(space.device, writes)
                if (result.isSuccess && space.device.config.binaryOperation.readAfterOperate) {
                    space.coroutineScope.launch {
                        space.device.config.binaryOperation.readAfterOperateDelay.toMillis().let { delayMillis ->
                            if (delayMillis > 0) {
                                delay(delayMillis)
                            }
                        }
                        space.readBinaryAfterOperate(writes)
                    }
                }
                result.getOrElse { exception ->
                    space.logger.warn("write failed: ${exception.message}", exception)
                    List(writes.size) { StatusCode.BAD }
                }
            }
        }
        else -> {
            { requestedWrites ->
                // Targets of any other type cannot be written.
                List(requestedWrites.size) { StatusCode(StatusCodes.Bad_NotWritable) }
            }
        }
    }
}
