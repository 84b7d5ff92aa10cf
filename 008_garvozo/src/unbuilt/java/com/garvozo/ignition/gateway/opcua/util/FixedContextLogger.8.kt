/*
 * Logs warn and error messages through a wrapped SLF4J logger, with MDC entries set only for the
 * span of each call. The fixed constructor pairs are joined with any per-call pair suppliers. Each
 * call resolves them, puts them into the MDC, logs the message built from the lambda, then removes
 * those keys. Keys are removed rather than restored, so an earlier MDC value under the same key is
 * gone after the call.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * Logger that puts a fixed set of MDC pairs, plus any extra pairs given per call,
 * in place around each log call and removes those keys again afterwards.
 */
class FixedContextLogger(
    private val logger: Logger,
    vararg mdc: Pair<String, String>
) : Logger {

    /**
     * Each constructor pair is wrapped in a lambda so it has the same type as the per-call
     * suppliers and can be concatenated with them.
     */
    private val pairs: List<() -> Pair<String, String>> =
        if (mdc.isEmpty()) emptyList() else mdc.map { pair -> { pair } }

    // warn

    fun warn(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        // The suppliers are resolved once, so the keys removed afterwards are exactly the keys
        // that were put.
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        // The message lambda is invoked here on every call, before the logger checks whether warn
        // is enabled; a null result is logged as the text "null".
        logger.warn(marker, "${msg.invoke()}", ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        // Fixed pairs come first and per-call pairs are put after them, so a per-call pair wins on
        // a shared key. For example, fixed ("node","a") with per-call ("node","b") logs with "b",
        // and "node" is then removed from the MDC.
        val m = (pairs + mdc.toList()).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, "${msg.invoke()}")
        m.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val m = (pairs + mdc).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, "${msg.invoke()}")
        m.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        val m = (pairs + mdc.toList()).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, "${msg.invoke()}", ex)
        m.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val m = (pairs + mdc).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, "${msg.invoke()}", ex)
        m.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * These Logger overrides wrap their arguments in message objects and hand them to another warn
     * overload.
     */
    override fun warn(msg: String?) {
        warn(WarnMessage(msg))
    }

    override fun warn(format: String?, arg: Any?) {
        warn(WarnMessageWithArgument(format, arg))
    }

    override fun warn(format: String?, arg1: Any?, arg2: Any?) {
        warn(WarnMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun warn(format: String?, vararg arguments: Any?) {
        warn(WarnMessageWithArguments(format, arguments))
    }

    override fun warn(msg: String?, t: Throwable?) {
        warn(t, WarnMessageWithThrowable(msg))
    }

    override fun warn(marker: Marker?, msg: String?) {
        warn(marker, MarkedWarnMessage(msg))
    }

    override fun warn(marker: Marker?, format: String?, arg: Any?) {
        warn(marker, MarkedWarnMessageWithArgument(format, arg))
    }

    override fun warn(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        warn(marker, MarkedWarnMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun warn(marker: Marker?, format: String?, vararg arguments: Any?) {
        warn(marker, MarkedWarnMessageWithArguments(format, arguments))
    }

    override fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        warn(marker, t, MarkedWarnMessageWithThrowable(msg))
    }

    // error

    fun error(msg: () -> Any?) {
        // The error overloads follow the same put, log, remove sequence as warn, but take no
        // Marker.
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error("${msg.invoke()}")
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error("${msg.invoke()}", ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        val m = (pairs + mdc.toList()).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.error("${msg.invoke()}")
        m.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val m = (pairs + mdc).map { it() }
        m.forEach { (k, v) -> MDC.put(k, v) }
        logger.error("${msg.invoke()}")
        m.forEach { (k, _) -> MDC.remove(k) }
    }
}
