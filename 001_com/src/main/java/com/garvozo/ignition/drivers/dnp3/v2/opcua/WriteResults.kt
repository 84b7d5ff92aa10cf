package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.opcua.DynamicAddressSpace.WriteTarget
import com.garvozo.ignition.gateway.opcua.server.parseNda
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending
import io.stepfunc.dnp3.Variation
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue
import kotlinx.coroutines.CoroutineScope

/**
 * Maps each incoming [WriteValue] to a [WriteTarget] based on the variation of its target node, groups the targets
 * by their class, and delegates each group to the matching output write operation.
 *
 * | Target group | Action
 * |--------------|-------
 * | 40 (any var) | [writeAnalogOutputs]
 * | 10 (any var) | [writeBinaryOutputs]
 * | anything else | `BadNotWritable`
 *
 * Writes to attributes other than Value, or with a null value, are also `BadNotWritable`. If a group's write fails,
 * the failure is logged and every write in that group gets `Bad`.
 */
internal suspend fun writeResults(scope: CoroutineScope, writeValues: List<WriteValue>, space: DynamicAddressSpace): List<StatusCode> =
    writeValues.map { wv ->
        if (wv.attributeId == AttributeId.Value.uid() && wv.value.value.isNotNull) {
            val nodeId = wv.nodeId
            val na = nodeId.parseNda()
            // A node id with no address, or an address that does not parse, is marked not writable.
            na?.let { parse(it.address).getOrNull() }?.let { variationIndex ->
                when (variationIndex.variation) {
                    Variation.GROUP10_VAR0, Variation.GROUP10_VAR1, Variation.GROUP10_VAR2 ->
                        WriteTarget.BinaryOutput(wv, variationIndex)
                    Variation.GROUP40_VAR0, Variation.GROUP40_VAR1, Variation.GROUP40_VAR2, Variation.GROUP40_VAR3, Variation.GROUP40_VAR4 ->
                        WriteTarget.AnalogOutput(wv, variationIndex)
                    else -> WriteTarget.BadNotWritable
                }
            } ?: WriteTarget.BadNotWritable
        } else {
            // Non-Value attributes and null values never reach the device.
            WriteTarget.BadNotWritable
        }
    }.run {
        // Process writes.
        groupMapCollateSuspending({ it.javaClass }) { targetClass ->
            { sortedWrites ->
                when (targetClass) {
                    // BadNotWritable targets form their own group and fall to the else branch.
                    WriteTarget.AnalogOutput::class.java -> {
                        // This cast holds because groups are keyed by javaClass, so every target
                        // here is an AnalogOutput.
                        val iter = (sortedWrites as List<WriteTarget.AnalogOutput>).map {
                            AnalogOutputWrite(it.variationIndex, it.writeValue)
                        }
                        // On failure the group is logged once and gets one Bad per write, so its
                        // result count still matches the group size.
                        writeAnalogOutputs(space.device, iter).onFailure {
                            space.logger.warn("write failed: ${it.message}", it)
                        }.getOrElse { List(iter.size) { StatusCode.BAD } }
                    } WriteTarget.BinaryOutput::class.java -> {
                        val iter = (sortedWrites as List<WriteTarget.BinaryOutput>).map {
                            // Binary writes take only the point index, while analog writes keep
                            // the full variation and index.
                            BinaryOutputWrite(it.variationIndex.index, it.writeValue)
                        }
                        writeBinaryOutputs(space.device, iter).onFailure {
                            space.logger.warn("write failed: ${it.message}", it)
                        }.getOrElse { List(iter.size) { StatusCode.BAD } }
                    } else -> List(sortedWrites.size) { StatusCode(StatusCodes.Bad_NotWritable) }
                }
            }
        }
    }
