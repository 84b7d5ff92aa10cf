package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * A Logger wrapper that puts a fixed set of MDC pairs in place around each log call.
 */
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>
) : Logger {
    /**
     * Each overload wraps its arguments in a closure and hands it to the lambda-style debug, which
     * owns the MDC handling.
     */
    override fun debug(msg: String?) {
        debug(FixedContextLoggerDebugClosure(msg))
    }

    override fun debug(format: String?, arg: Any?) {
        debug(FixedContextLoggerDebugClosure2(format, arg))
    }

    override fun debug(format: String?, arg1: Any?, arg2: Any?) {
        debug(FixedContextLoggerDebugClosure3(format, arg1, arg2))
    }

    override fun debug(format: String?, vararg arguments: Any?) {
        debug(FixedContextLoggerDebugClosure4(format, arguments))
    }

    /**
     * The throwable goes first here so the call lands on the overload that takes it.
     */
    override fun debug(msg: String?, t: Throwable?) {
        debug(t, FixedContextLoggerDebugClosure5(msg))
    }

    override fun debug(marker: Marker?, msg: String?) {
        debug(marker, FixedContextLoggerDebugClosure6(msg))
    }

    override fun debug(marker: Marker?, format: String?, arg: Any?) {
        debug(marker, FixedContextLoggerDebugClosure7(format, arg))
    }

    override fun debug(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        debug(marker, FixedContextLoggerDebugClosure8(format, arg1, arg2))
    }

    override fun debug(marker: Marker?, format: String?, vararg arguments: Any?) {
        debug(marker, FixedContextLoggerDebugClosure9(format, arguments))
    }

    override fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        debug(marker, t, FixedContextLoggerDebugClosure10(msg))
    }

    /**
     * The key/value suppliers run on every call, so each line picks up the current values. Keys
     * are removed after logging, not set back to any value they held before, and an exception from
     * msg() or the logger skips the removal and leaves them in the MDC.
     */
    fun info(msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }

        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        // msg() runs only after the MDC is filled, so the message is built even when info is
        // disabled, and the text "null" is logged if it returns null.
        logger.info("${msg()}")

        mdcPairs.forEach { MDC.remove(it.first); }
    }

    fun info(ex: Throwable?, msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }

        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}", ex)

        mdcPairs.forEach { MDC.remove(it.first) }
    }

    /**
     * Arrays are turned into lists so both forms share one body.
     */
    fun info(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) = info(mdc.toList(), msg)

    fun info(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        // The per-call pairs go after the fixed ones, so a duplicate key takes the per-call value;
        // removal then clears that key once for each time it appears.
        val allMdcPairs = (pairs + mdc).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    fun info(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) =
        info(ex, mdc.toList(), msg)

    fun info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdcPairs = (pairs + mdc).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}", ex)

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    fun info(marker: Marker?, msg: () -> Any?) {
        val allMdcPairs = pairs.map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    fun info(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val allMdcPairs = pairs.map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}", ex)

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    fun info(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdcPairs = (pairs + mdc.toList()).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

}
