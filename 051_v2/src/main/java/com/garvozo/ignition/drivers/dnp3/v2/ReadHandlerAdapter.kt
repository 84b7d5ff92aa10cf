/*
 * Supplies a do-nothing body for every ReadHandler callback, so a subclass overrides only the
 * fragment hooks and point types it consumes. Every other callback silently drops its data.
 */
package com.garvozo.ignition.drivers.dnp3.v2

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
import io.stepfunc.dnp3.ReadHandler
import io.stepfunc.dnp3.ReadType
import io.stepfunc.dnp3.ResponseHeader

@Suppress("UNUSED_PARAMETER")
abstract class ReadHandlerAdapter : ReadHandler {
    /**
     * Left empty, so a subclass needing per-fragment setup and teardown must override both
     * beginFragment and endFragment.
     */
    override fun beginFragment(readType: ReadType, header: ResponseHeader) {}

    override fun endFragment(readType: ReadType, header: ResponseHeader) {}

    /**
     * Each value handler gets the header info and the decoded list for one point type; by default
     * the values are discarded.
     */
    override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {}

    override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {}

    override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {}

    override fun handleCounter(info: HeaderInfo, values: List<Counter>) {}

    override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {}

    override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {}

    override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {}

    override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {}

    override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {}
}
