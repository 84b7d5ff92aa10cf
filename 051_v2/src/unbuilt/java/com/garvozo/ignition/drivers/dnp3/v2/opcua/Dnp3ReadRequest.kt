/*
 * Builds a single DNP3 read request for a device's read items and fills those items from the
 * response. At construction the items are indexed by address and grouped by variation, and each
 * group's index ranges, as returned by RangeOptimizer, are added to one io.stepfunc Request as
 * range headers. execute sends that request over the device's master channel and waits for it to
 * finish. The inner ReadHandler gets the response callbacks and writes values, or IIN error codes,
 * into the matching items. If the read fails, every item is marked BAD.
 */
package com.garvozo.ignition.drivers.dnp3.v2.opcua

import com.google.common.collect.ArrayListMultimap
import com.garvozo.ignition.drivers.dnp3.v2.Dnp3Device
import com.garvozo.ignition.drivers.dnp3.v2.ReadHandlerAdapterWithLogging
import com.garvozo.ignition.drivers.dnp3.v2.toJoou
import com.garvozo.ignition.drivers.dnp3.v2.toKt
import com.garvozo.ignition.gateway.opcua.drivers.RangeOptimizer
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request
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

/**
 * Holds the shared request and address index, both filled once in init, so each later execute
 * sends the same headers.
 */
class Dnp3ReadRequest(
    private val device: Dnp3Device,
    private val readItems: List<Dnp3ReadItem>
) : Request {

    private val logger = LoggerFactory.getLogger(javaClass).toFixedContextLogger("device-name" to device.name)

    private val request = io.stepfunc.dnp3.Request()
    /**
     * A multimap rather than a map, so several read items with the same variation and index all
     * receive the value.
     */
    private val itemsByAddress = ArrayListMultimap.create<VariationIndex, Dnp3ReadItem>()

    // optimize based on valid read ranges
    init {
        // Every item is indexed here, including items whose range the optimizer might not cover,
        // so lookups in ReadHandler see the full list.
        readItems.forEach { itemsByAddress.put(it.address, it) }

        val optimizer = RangeOptimizer()
        val optimizedRangeMap = ArrayList<Pair<IntRange, List<Dnp3ReadItem>>>()

        // Grouping by variation means each group passed to the optimizer holds only one variation,
        // so the first item's variation later stands for its whole range.
        readItems.groupBy { it.address.variation }.values
            .forEach {
                optimizedRangeMap.addAll(
                    optimizer.optimize(
                        it,
                        ReadItemIndexRange
                    )
                )
            }

        // Each optimized range becomes one header, and the request carries them in list order.
        optimizedRangeMap.forEach { (range, items) ->
            val variation = items.first().address.variation

            // use one byte range if range of indices < 256
            if (range.last < 256) {
                request.addOneByteRangeHeader(variation, range.first.toUByte().toJoou(), range.last.toUByte().toJoou())
            } else {
                // Only range.last is checked because first is never above last: 10..300 has last
                // 300, so it takes a two-byte header, while 10..255 fits in one byte.
                request.addTwoByteRangeHeader(variation, range.first.toUShort().toJoou(), range.last.toUShort().toJoou())
            }
        }
    }

    override fun getPriority(): Request.Priority {
        return Request.Priority.REGULAR
    }

    /**
     * Results reach the items through ReadHandler callbacks while the read is in flight, not
     * through the return value of the stage.
     */
    override suspend fun execute(context: Request.ExecutionContext) {

        val stage = device.masterChannel.readWithHandler(
            device.associationId,
            request,
            ReadHandler()
        )

        try {
            // Suspends until the master finishes the read or fails it.
            stage.await()
        } catch (ex: Exception) {
            logger.warn(ex, ReadFailedMessage(ex))

            // On failure every item in readItems is marked BAD, even if some callbacks already set
            // values before the exception.
            readItems.forEach { it.error = StatusCode.BAD }
        }
    }

    /**
     * An inner class so it can use the outer logger and itemsByAddress.
     */
    inner class ReadHandler : ReadHandlerAdapterWithLogging() {

        override val logger: Logger
            get() = this@Dnp3ReadRequest.logger

        /**
         * The super call is made first so the logging adapter still sees every fragment.
         */
        override fun endFragment(readType: ReadType, header: ResponseHeader) {
            super.endFragment(readType, header)

            // check for IIN errors and propagate them to requests
            if (header.controlField.fir && header.controlField.fin && (header.iin.iin2.objectUnknown || header.iin.iin2.parameterError)) {

                // The outer condition holds only when both the first and final flags are set and
                // one of the two IIN2 bits is set, so this else branch means parameterError. The
                // chosen status goes to every indexed item, not just the ones tied to the failing
                // object.
                if (header.iin.iin2.objectUnknown) {
                    // 0x803D0000
                    itemsByAddress.values().forEach { it.setError(2151481344L) }
                } else {
                    // 0x803E0000
                    itemsByAddress.values().forEach { it.setError(2151546880L) }
                }
            }
        }

        override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {
            super.handleBinaryInput(info, values)

            // Each value's index, paired with the header's variation, forms the lookup key.
            // Indices with no matching item give an empty list and are skipped. The other typed
            // handlers below follow this same pattern.
            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach { it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {
            super.handleDoubleBitBinaryInput(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {
            super.handleBinaryOutputStatus(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
            super.handleCounter(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {
            super.handleFrozenCounter(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {
            super.handleAnalogInput(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {
            super.handleFrozenAnalogInput(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {
            super.handleAnalogOutputStatus(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v, info.variation) }
            }
        }

        override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {
            super.handleOctetString(info, values)

            values.forEach { v ->
                val vi = VariationIndex(info.variation, v.index.toKt())

                // Unlike the other handlers, the conversion here takes only the value and not the
                // header variation.
                itemsByAddress[vi].forEach {  it.value = Dnp3toOpcUa.toDataValue(v) }
            }
        }
    }
}
