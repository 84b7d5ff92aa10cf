package com.garvozo.ignition.drivers.dnp3.v2.opcua

import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode

/**
 * The per-class write body for [WriteResultsFunction]: given the [targetClass] shared by
 * [items] and the [space], writes the batch and returns one [StatusCode] per input. A failed
 * write is logged and reported as Bad for every item; classes that are not writable get
 * Bad_NotWritable.
 */
internal class WriteResultsBody(
    private val targetClass: Class<DynamicAddressSpace.WriteTarget>,
    private val space: DynamicAddressSpace,
) {
    suspend operator fun invoke(items: List<DynamicAddressSpace.WriteTarget>): List<StatusCode> =
        when (targetClass) {
            // The caller grouped by runtime class, so every item has targetClass and this cast
            // matches.
            DynamicAddressSpace.WriteTarget.AnalogOutput::class.java -> {
                val writes =
                    (items as List<DynamicAddressSpace.WriteTarget.AnalogOutput>).map {
                        AnalogOutputWrite(it.variationIndex, it.writeValue)
                    }
                // The batch goes out as one call, so a failure marks all items Bad. Three writes
                // give three Bad codes, keeping one result per input.
                writeAnalogOutputs(space.device, writes).getOrElse { e ->
                    space.logger.warn("write failed: ${e.message}", e)
                    List(writes.size) { StatusCode.BAD }
                }
            }
            DynamicAddressSpace.WriteTarget.BinaryOutput::class.java -> {
                val writes =
                    (items as List<DynamicAddressSpace.WriteTarget.BinaryOutput>).map {
                        BinaryOutputWrite(it.variationIndex.index, it.writeValue)
                    }
                writeBinaryOutputs(space.device, writes).getOrElse { e ->
                    space.logger.warn("write failed: ${e.message}", e)
                    List(writes.size) { StatusCode.BAD }
                }
            }
            else -> List(items.size) { StatusCode(StatusCodes.Bad_NotWritable) }
        }
}
