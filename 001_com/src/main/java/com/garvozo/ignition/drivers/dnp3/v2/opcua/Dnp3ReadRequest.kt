/*
 * Builds one DNP3 read request for a batch of read items and routes each value in the response
 * back to the items that asked for it. The constructor puts the items into a multimap keyed by
 * address, groups them by variation, and turns each group into index ranges with the range
 * optimizer. It then adds one range header per range to a single request object. execute sends
 * that request over the device's master channel with a new ReadHandler, whose callbacks look up
 * items by the variation and index of each received point and set their values. Items end as BAD
 * if the read throws, or if an IIN error bit arrives and they are still failed at the final
 * fragment.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.google.common.collect.ArrayListMultimap
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.ReadHandlerAdapterWithLogging
import com.garvozo.ignition.drivers.dnp3.v2.toKt
import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
import com.garvozo.ignition.gateway.opcua.util.FixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.atomic
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import io.stepfunc.dnp3.AnalogInput
import io.stepfunc.dnp3.AnalogOutputStatus
import io.stepfunc.dnp3.BinaryInput
import io.stepfunc.dnp3.BinaryOutputStatus
import io.stepfunc.dnp3.Counter
import io.stepfunc.dnp3.DoubleBitBinaryInput
import io.stepfunc.dnp3.FrozenAnalogInput
import io.stepfunc.dnp3.FrozenCounter
import io.stepfunc.dnp3.HeaderInfo
import io.stepfunc.dnp3.OctetString
import io.stepfunc.dnp3.ReadType
import io.stepfunc.dnp3.ResponseHeader
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Dnp3ReadRequest(
    private val device: Dnp3Device,
    private val readItems: List<Dnp3ReadItem>
) : Request {

    private val logger: FixedContextLogger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("device-name" to device.context.name)

    private val request = io.stepfunc.dnp3.Request()
    /**
     * ArrayListMultimap keeps duplicates, so several items with the same address are all updated
     * from one point. Looking up a key with no items gives an empty collection, so points the
     * response carries but no item asked for are skipped.
     */
    private val itemsByAddress: ArrayListMultimap<VariationIndex, Dnp3ReadItem> = ArrayListMultimap.create()

    init {
        readItems.forEach { itemsByAddress.put(it.address, it) }

        // build one range header per contiguous block of indices within each variation
        val optimizer = RangeOptimizer()
        val optimized = mutableListOf<Pair<IntRange, List<Dnp3ReadItem>>>()
        // Each header carries only one variation, taken from the first item of its range, so
        // ranges are built per variation and never mix items from different variations.
        val byVariation = readItems.groupBy { it.address.variation }

        byVariation.forEach { (_, items) ->
            optimized.addAll(optimizer.optimize(items, ReadItemIndexRange))
        }

        // Only range.last is checked because first is never above last in a non-empty range. For
        // example, 10..20 gets a one-byte header, while 200..300 needs a two-byte header because
        // 300 is over 255.
        optimized.forEach { (range, items) ->
            if (range.last < 256) {
                request.addOneByteRangeHeader(
                    items.first().address.variation,
                    range.first.toUByte().toJoou(),
                    range.last.toUByte().toJoou()
                )
            } else {
                request.addTwoByteRangeHeader(
                    items.first().address.variation,
                    range.first.toUShort().toJoou(),
                    range.last.toUShort().toJoou()
                )
            }
        }
    }

    override val priority: Request.Priority = Request.Priority.REGULAR

    /**
     * Sends the prepared read request and marks every item bad if it fails.
     */
    override suspend fun execute(context: Request.ExecutionContext) {
        // await suspends until the library's future completes, and a failed future surfaces here
        // as an exception. Every item is then set BAD, including items the handler may already
        // have given a value before the failure.
        try {
            device
                .masterChannel
                .readWithHandler(device.associationId, request, ReadHandler())
                .await()

        } catch (e: Exception) {
            logger.warn(e) { "Read failed: ${e.message}" }
            readItems.forEach { i ->
                i.setError(StatusCode.BAD)
            }
        }
    }

    /**
     * An inner class, so the callbacks can reach the outer multimap, logger and device config.
     * execute creates a new instance for every read, so the error flag starts false each time.
     */
    inner class ReadHandler : ReadHandlerAdapterWithLogging() {

        /**
         * Nothing clears this flag once it is set. An error bit in any earlier fragment therefore
         * still counts when the final fragment arrives.
         */
        private var errorBitReceived by atomic(false)

        override val logger: Logger get() = this@Dnp3ReadRequest.logger

        override fun endFragment(readType: ReadType, header: ResponseHeader) {
            super.endFragment(readType, header)
            // The IIN2 bits are checked on every fragment, not only the last, because the error
            // may be reported in a fragment before the one with fin set.
            if (header.iin.iin2.run { objectUnknown || parameterError }) {
                errorBitReceived = true
            }
            // on the final fragment, items still in a failed state are marked bad
            if (header.controlField.fin && errorBitReceived) {
                logger.debug("IIN bits indicated OBJECT_UNKNOWN or PARAMETER_ERROR")
                // Only items whose isFailure is true are changed. Items for which isFailure is
                // false keep the value they hold.
                itemsByAddress.values().filter { it.isFailure }.forEach { it.setError(StatusCode.BAD) }
            }
        }

        /**
         * Each callback builds its key from the header's variation and the point's index. For
         * example, index 5 under that variation looks up VariationIndex(variation, 5) and sets the
         * converted value on every item stored under that key.
         */
        override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {
            super.handleBinaryInput(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {
            super.handleDoubleBitBinaryInput(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {
            super.handleBinaryOutputStatus(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
            super.handleCounter(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {
            super.handleFrozenCounter(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {
            super.handleAnalogInput(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {
            super.handleFrozenAnalogInput(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {
            super.handleAnalogOutputStatus(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(Dnp3toOpcUa.toDataValue(v, info.variation))
                }
            }
        }

        /**
         * Unlike the other callbacks, this conversion does not take the header variation. It takes
         * the device's octetStringsAreStrings setting, which chooses how the octets are converted.
         */
        override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {
            super.handleOctetString(info, values)
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())
                itemsByAddress[vi].forEach { item ->
                    item.setValue(
                        Dnp3toOpcUa.toDataValue(
                            v,
                            device.config.advanced.octetStringsAreStrings
                        )
                    )
                }
            }
        }
    }
}
