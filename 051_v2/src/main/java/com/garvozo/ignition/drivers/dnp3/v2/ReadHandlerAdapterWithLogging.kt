/*
 * Logs every read callback of a DNP3 response, so the traffic a subclass receives can be followed
 * in the log. Fragment boundaries go out at trace level with the read type, the function code and
 * the control field's FIR, FIN and sequence bits. Each measurement header goes out at debug level
 * with its variation, its event flag and every point's index and value. The overrides only write
 * log lines and pass nothing on to the superclass, so a subclass that acts on the data overrides
 * the handlers it needs. All output goes through the logger that each subclass supplies.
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
import io.stepfunc.dnp3.ReadType
import io.stepfunc.dnp3.ResponseHeader
import org.slf4j.Logger

/**
 * Abstract only because of the logger; every callback already has a body here.
 */
abstract class ReadHandlerAdapterWithLogging : ReadHandlerAdapter() {

    /**
     * Read on every callback, so it must be ready before the first fragment arrives; the level
     * checks below ask this logger, so its configured level decides what gets written.
     */
    abstract val logger: Logger

    /**
     * Logs the start of a response fragment; FIR and FIN both set mean a single-fragment response,
     * and seq lets the begin and end lines of one fragment be matched.
     */
    override fun beginFragment(readType: ReadType, header: ResponseHeader) {
        // Checking the level first skips building the string when trace is off, since this runs
        // for every fragment.
        if (logger.isTraceEnabled) {
            logger.trace(
                "beginFragment: readType=$readType, " +
                    "func=${header.func}, " +
                    "fir=${header.controlField.fir}, " +
                    "fin=${header.controlField.fin}, " +
                    "seq=${header.controlField.seq}"
            )
        }
    }

    /**
     * Logs the same fields as beginFragment, so one fragment's begin and end lines can be paired
     * by readType and seq.
     */
    override fun endFragment(readType: ReadType, header: ResponseHeader) {
        if (logger.isTraceEnabled) {
            logger.trace(
                "endFragment: readType=$readType, " +
                    "func=${header.func}, " +
                    "fir=${header.controlField.fir}, " +
                    "fin=${header.controlField.fin}, " +
                    "seq=${header.controlField.seq}"
            )
        }
    }

    /**
     * Points are written as (i=index, v=value), joined by ", " inside brackets; for example,
     * indexes 3 and 7 with true and false give points=[(i=3, v=true), (i=7, v=false)], and an
     * empty list gives points=[]. Every handler below uses the same format.
     */
    override fun handleBinaryInput(info: HeaderInfo, values: List<BinaryInput>) {
        // The guard matters most here because joinToString walks every point in the header;
        // without it, a large header would build the whole string even when debug is off.
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleBinaryInput: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleDoubleBitBinaryInput(info: HeaderInfo, values: List<DoubleBitBinaryInput>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleDoubleBitBinaryInput: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleBinaryOutputStatus(info: HeaderInfo, values: List<BinaryOutputStatus>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleBinaryOutputStatus: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleCounter(info: HeaderInfo, values: List<Counter>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleCounter: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleFrozenCounter(info: HeaderInfo, values: List<FrozenCounter>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleFrozenCounter: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleAnalogInput(info: HeaderInfo, values: List<AnalogInput>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleAnalogInput: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleFrozenAnalogInput(info: HeaderInfo, values: List<FrozenAnalogInput>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleFrozenAnalogInput: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    override fun handleAnalogOutputStatus(info: HeaderInfo, values: List<AnalogOutputStatus>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleAnalogOutputStatus: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }

    /**
     * The printed v comes from the value's own string form, so the output depends on that type.
     */
    override fun handleOctetString(info: HeaderInfo, values: List<OctetString>) {
        if (logger.isDebugEnabled) {
            logger.debug(
                "handleOctetString: variation=${info.variation}, " +
                    "isEvent=${info.isEvent}, " +
                    "points=${
                        values.joinToString(prefix = "[", postfix = "]") {
                            "(i=${it.index}, v=${it.value})"
                        }
                    }"
            )
        }
    }
}
