package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Wraps a Logger and puts a fixed set of MDC pairs around each log call.
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>
) : Logger {

    /**
     * Suppliers and the message are only evaluated when trace is enabled, so building context or
     * text costs nothing otherwise.
     */
    fun tracex(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        if (logger.isTraceEnabled) {
            // Each supplier is called once per log call, so values reflect the state at logging
            // time, not construction time.
            val mdcPairs = pairs.map { it() }
            // Keys are put in list order. A duplicate key keeps the last value, so a per-call pair
            // overrides a fixed pair with the same key.
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            // msg() may return null. Kotlin's toString on Any? then logs the text "null".
            logger.trace(marker, msg().toString(), ex)
            // Keys are removed rather than restored, so any value the thread already held under
            // the same key is gone after the call.
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // The fixed pairs come first, so per-call pairs win on a duplicate key.
        val allPairs = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    override fun trace(msg: String?) {
        // Each standard Logger overload wraps its arguments in a closure object and hands it to
        // another trace overload.
        trace(FixedContextLoggerTraceClosure(msg))
    }

    override fun trace(format: String?, arg: Any?) {
        trace(FixedContextLoggerTraceClosure2(format, arg))
    }

    override fun trace(format: String?, arg1: Any?, arg2: Any?) {
        trace(FixedContextLoggerTraceClosure3(format, arg1, arg2))
    }

    override fun trace(format: String?, vararg arguments: Any?) {
        trace(FixedContextLoggerTraceClosure4(format, arguments))
    }

    override fun trace(msg: String?, t: Throwable?) {
        trace(t, FixedContextLoggerTraceClosure5(msg))
    }

    override fun trace(marker: Marker?, msg: String?) {
        trace(marker, FixedContextLoggerTraceClosure6(msg))
    }

    override fun trace(marker: Marker?, format: String?, arg: Any?) {
        trace(marker, FixedContextLoggerTraceClosure7(format, arg))
    }

    override fun trace(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        trace(marker, FixedContextLoggerTraceClosure8(format, arg1, arg2))
    }

    override fun trace(marker: Marker?, format: String?, vararg arguments: Any?) {
        trace(marker, FixedContextLoggerTraceClosure9(format, arguments))
    }

    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        trace(marker, t, FixedContextLoggerTraceClosure10(msg))
    }

    fun debug(msg: () -> Any?) {
        // Unlike tracex, no level check is done here. Suppliers and msg() run even when debug is
        // disabled, and only the underlying logger drops the output.
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun debug(ex: Throwable?, msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun debug(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc.toList()
        val mdcPairs = allPairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        val mdcPairs = allPairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }
}
