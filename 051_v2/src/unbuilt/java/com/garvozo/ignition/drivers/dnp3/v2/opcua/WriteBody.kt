package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.garvozo.ignition.drivers.dnp3.v2.opcua.DynamicAddressSpace.WriteTarget
import com.garvozo.ignition.gateway.opcua.server.parseNda
import com.garvozo.ignition.gateway.opcua.util.groupMapCollateSuspending

import io.stepfunc.dnp3.Variation

import kotlinx.coroutines.CoroutineScope

import org.eclipse.milo.opcua.sdk.server.api.services.AttributeServices
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue

/**
 * The body of `write(WriteContext, List<WriteValue>)` from [DynamicAddressSpace]'s
 * [AttributeServices]. It maps each [WriteValue] to a [DynamicAddressSpace.WriteTarget]
 * (parsing the node's NDA to decide BO vs AO vs not-writable), group-collates them by their
 * class, and completes the [context] with the per-item results.
 */
internal class WriteBody(
    private val writeValues: List<WriteValue>,
    private val context: AttributeServices.WriteContext,
    private val space: DynamicAddressSpace,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val writeTargets =
            writeValues.map { wv ->
                if (wv.attributeId != AttributeId.Value.uid() || wv.value.value.isNull) {
                    WriteTarget.BadNotWritable
                } else {
                    // A written node id without an NDA or with an unparseable address is marked
                    // not writable.
                    val parsed = wv.nodeId.parseNda() ?: return@map WriteTarget.BadNotWritable
                    val index = parse(parsed.address).getOrNull() ?: return@map WriteTarget.BadNotWritable
                    // DNP3 groups 10 and 40 are the binary and analog output groups; any other
                    // point is not writable.
                    when (index.variation) {
                        Variation.GROUP10_VAR0, Variation.GROUP10_VAR1, Variation.GROUP10_VAR2 ->
                            WriteTarget.BinaryOutput(wv, index)

                        Variation.GROUP40_VAR0, Variation.GROUP40_VAR1, Variation.GROUP40_VAR2,
                        Variation.GROUP40_VAR3, Variation.GROUP40_VAR4 ->
                            WriteTarget.AnalogOutput(wv, index)

                        else -> WriteTarget.BadNotWritable
                    }
                }
            }

        // Grouping by runtime class lets each kind go out as one batch. The results must keep one
        // entry per write value, in request order.
        val results = writeTargets.groupMapCollateSuspending({ it.javaClass }, WriteResultsFunction(space))

        context.success(results)
    }
}
