package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that pushes its fixed context pairs (plus any per-call pairs) into MDC around each call
// and removes them again afterwards.
class FixedContextLogger(
    private val logger: Logger,
    context: Map<String, String?>
) : Logger {

    /**
     * Each pair is wrapped in a lambda and built again on every call; a null context value becomes
     * "" because MDC here holds non-null strings.
     */
    private val pairs = context.map { kv -> { kv.key to (kv.value ?: "") } }

    fun warn(marker: Marker?, msg: () -> Any?) {
        // Pairs are evaluated once and kept so the same keys are removed afterwards, even if a
        // lambda would return something different later.
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        // msg() runs only after the MDC is filled, so work done inside it still sees the context.
        // If it or the log call throws, the removal below is skipped and the keys stay in MDC.
        logger.warn(marker, msg().toString())
        // Removal is by key, not a restore, so a value the thread had under the same key before
        // the call is lost.
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, msg: () -> Any?)  {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // Per-call pairs come after the fixed ones, so a duplicate key takes the per-call value.
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        all.forEach { (k, _) ->  MDC.remove(k) }
    }

    /**
     * These overrides pass no marker, so they must resolve to a closure-taking overload with no
     * marker parameter; the unmarked warn variants do not appear alongside the ones here.
     */
    override fun warn(msg: String?) =
        warn(FixedContextLoggerWarnClosure(msg))

    override fun warn(format: String?, arg: Any?) =
        warn(FixedContextLoggerWarnClosure2(format, arg))

    override fun warn(format: String?, arg1: Any?, arg2: Any?) =
        warn(FixedContextLoggerWarnClosure3(format, arg1, arg2))

    override fun warn(format: String?, vararg arguments: Any?) =
        warn(FixedContextLoggerWarnClosure4(format, arguments))

    override fun warn(msg: String?, t: Throwable?) =
        warn(t, FixedContextLoggerWarnClosure5(msg))

    override fun warn(marker: Marker?, msg: String?) {
        warn(marker, FixedContextLoggerWarnClosure6(msg))
    }

    override fun warn(marker: Marker?, format: String?, arg: Any?) {
        warn(marker, FixedContextLoggerWarnClosure7(format, arg))
    }

    override fun warn(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        warn(marker, FixedContextLoggerWarnClosure8(format, arg1, arg2))
    }

    override fun warn(marker: Marker?, format: String?, vararg arguments: Any?) {
        warn(marker, FixedContextLoggerWarnClosure9(format, arguments))
    }

    override fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        warn(marker, t, FixedContextLoggerWarnClosure10(msg))
    }


    /**
     * Same put, log, remove order as the warn variants, with no marker.
     */
    fun error(msg: () -> Any?) {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString())
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

}
