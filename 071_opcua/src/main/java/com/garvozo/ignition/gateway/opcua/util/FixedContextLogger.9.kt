package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Error-level overloads that put the logger's stored context pairs, plus any extra pairs, into the MDC
// around a single log call and remove those keys afterwards, and the slf4j overloads that forward to those.
class FixedContextLogger : Logger {
    private val pairs: List<() -> Pair<String, String>>
    private val logger: Logger

    /**
     * The pairs are suppliers, not fixed values, so the context can reflect state at log time. An
     * empty list adds nothing to the MDC.
     */
    constructor(logger: Logger, pairs: List<() -> Pair<String, String>>) {
        this.logger = logger
        this.pairs = pairs
    }

    fun error(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        // Stored pairs come first, so a call-site pair with the same key overwrites the stored
        // value in the MDC for this call. The suppliers run on every call, so their values are
        // read fresh each time.
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        // msg is only evaluated after the MDC is filled. A null result is logged as the text
        // "null" by toString().
        logger.error(msg().toString())
        // Keys are removed rather than restored, so any MDC value that was under the same key
        // before this call is gone afterwards. If msg() or the logger throws, this line is skipped
        // and the keys stay in the thread's MDC.
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, msg: () -> Any?) {
        // Overloads without an mdc argument use only the logger's stored pairs.
        val contextPairs = pairs.map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val contextPairs = pairs.map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    fun error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    fun error(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    fun error(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    /**
     * The slf4j overloads wrap their arguments in closures and route them through the MDC-handling
     * overloads above, so every error call carries the stored context.
     */
    override fun error(msg: String?) { error(FixedContextLoggerErrorClosure(msg)) }
    override fun error(format: String?, arg: Any?) { error(FixedContextLoggerErrorClosure2(format, arg)) }
    override fun error(format: String?, arg1: Any?, arg2: Any?) { error(FixedContextLoggerErrorClosure3(format, arg1, arg2)) }
    override fun error(format: String?, vararg arguments: Any?) { error(FixedContextLoggerErrorClosure4(format, arguments)) }
    override fun error(msg: String?, t: Throwable?) { error(t, FixedContextLoggerErrorClosure5(msg)) }
    override fun error(marker: Marker?, msg: String?) { error(marker, FixedContextLoggerErrorClosure6(msg)) }
    override fun error(marker: Marker?, format: String?, arg: Any?) { error(marker, FixedContextLoggerErrorClosure7(format, arg)) }
    override fun error(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) { error(marker, FixedContextLoggerErrorClosure8(format, arg1, arg2)) }
    override fun error(marker: Marker?, format: String?, vararg arguments: Any?) { error(marker, FixedContextLoggerErrorClosure9(format, arguments)) }
    override fun error(marker: Marker?, msg: String?, t: Throwable?) { error(marker, t, FixedContextLoggerErrorClosure10(msg)) }
}
