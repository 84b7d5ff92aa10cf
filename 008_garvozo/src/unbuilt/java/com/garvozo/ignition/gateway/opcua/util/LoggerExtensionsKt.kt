/*
 * Adds Kotlin extension functions to the SLF4J Logger for the trace, debug, info, warn and error
 * levels, taking the message as a lambda whose result is turned into a string. Optional Throwable,
 * Marker and mapped diagnostic context (MDC) arguments select the matching SLF4J overload. MDC
 * entries come as key/value suppliers, given either as varargs or as a List. Each MDC-taking
 * function evaluates the suppliers, puts every pair into the MDC, logs, and then removes those
 * keys, so the entries exist only around that one log call. The tracex and debugx forms run all of
 * this only when their level is enabled.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * The lambda is invoked before the logger is reached, so its cost is paid even when trace is off.
 * Because the result is Any?, a lambda returning null logs the text "null" instead of failing.
 */
inline fun Logger.trace(msg: () -> Any?) {
    trace(msg().toString())
}

/**
 * The Throwable goes in SLF4J's second position after the message, so the backend can print its
 * stack trace alongside the text.
 */
inline fun Logger.trace(ex: Throwable?, msg: () -> Any?) {
    trace(msg().toString(), ex)
}

/**
 * Suppliers are evaluated first, then every pair is put, then the message is built and logged,
 * then the keys are removed. With no suppliers this behaves exactly like the plain trace(msg)
 * form.
 */
inline fun Logger.trace(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    // All suppliers run before any put, so a supplier that throws leaves the MDC untouched.
    val pairs = mdc.map { it() }
    // Puts run in argument order, so with duplicate keys the last one wins: ("req","1") then
    // ("req","2") logs req=2.
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    // The message lambda runs after the puts, so both the lambda and the appender see the new MDC
    // entries.
    trace(msg().toString())
    // Removal goes by key only, so later log calls on the same thread no longer carry these
    // entries.
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Same sequence as the vararg form, for callers that assemble the suppliers as a List at runtime;
 * an empty list adds no context.
 */
inline fun Logger.trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Because the vararg comes before the trailing lambda, the message has to be written as a trailing
 * lambda, outside the parentheses.
 */
inline fun Logger.trace(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The marker is passed as SLF4J's first argument, so marker-based filters in the backend can act
 * on the event.
 */
inline fun Logger.trace(marker: Marker?, msg: () -> Any?) {
    trace(marker, msg().toString())
}

inline fun Logger.trace(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    trace(marker, msg().toString(), ex)
}

inline fun Logger.trace(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The fullest trace form: the marker, the Throwable and the MDC entries all reach one SLF4J call,
 * with the same put, log and remove order as the simpler forms.
 */
inline fun Logger.trace(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.trace(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    val pairs = mdc.map { it() }
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    trace(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/* tracex only evaluates the MDC suppliers and the message when trace logging is enabled */

inline fun Logger.tracex(msg: () -> Any?) {
    // When trace is disabled the function returns at once and the lambda never runs, so formatting
    // an expensive object costs nothing.
    if (isTraceEnabled) trace(msg().toString())
}

inline fun Logger.tracex(ex: Throwable?, msg: () -> Any?) {
    if (isTraceEnabled) trace(msg().toString(), ex)
}

inline fun Logger.tracex(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    // The check wraps supplier evaluation and the MDC puts too, so a disabled level never changes
    // the thread's MDC.
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * Combines the level check with a Throwable and vararg suppliers; the exception object is passed
 * along only when trace is enabled.
 */
inline fun Logger.tracex(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.tracex(marker: Marker?, msg: () -> Any?) {
    // The check uses the marker-free isTraceEnabled; the marker only affects the trace call made
    // after the check passes.
    if (isTraceEnabled) trace(marker, msg().toString())
}

inline fun Logger.tracex(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    if (isTraceEnabled) trace(marker, msg().toString(), ex)
}

inline fun Logger.tracex(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(marker, msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(marker, msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * Gated counterpart of the full trace form; the marker, exception and suppliers are all ignored
 * when trace is off.
 */
inline fun Logger.tracex(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * List-based full form; the list itself is built by the caller before the call even when trace is
 * off, but its suppliers are not invoked.
 */
inline fun Logger.tracex(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * Same as trace(msg) at debug level: the lambda is always evaluated and a null result is logged as
 * "null".
 */
inline fun Logger.debug(msg: () -> Any?) {
    debug(msg().toString())
}

inline fun Logger.debug(ex: Throwable?, msg: () -> Any?) {
    debug(msg().toString(), ex)
}

inline fun Logger.debug(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    // The method reference Function0::invoke calls each supplier, exactly like { it() } in the
    // trace functions.
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * List-supplier debug form; an empty list leaves the MDC as it was and simply logs the message.
 */
inline fun Logger.debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.debug(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.debug(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The marker goes first and the text second, matching SLF4J's debug(Marker, String) overload.
 */
inline fun Logger.debug(marker: Marker?, msg: () -> Any?) {
    debug(marker, msg().toString())
}

inline fun Logger.debug(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    debug(marker, msg().toString(), ex)
}

inline fun Logger.debug(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.debug(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Full debug form; the Throwable is forwarded after the message so SLF4J treats it as the
 * exception, not as a format argument.
 */
inline fun Logger.debug(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.debug(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    debug(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/* debugx only evaluates the MDC suppliers and the message when debug logging is enabled */

inline fun Logger.debugx(msg: () -> Any?) {
    // The level check runs before the lambda is invoked, so the message is built only when debug
    // output will be produced.
    if (isDebugEnabled) debug(msg().toString())
}

inline fun Logger.debugx(ex: Throwable?, msg: () -> Any?) {
    if (isDebugEnabled) debug(msg().toString(), ex)
}

inline fun Logger.debugx(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    // Everything that touches the MDC sits inside the check, so with debug off the suppliers are
    // never invoked.
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.debugx(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * The Throwable is evaluated by the caller either way, but it reaches the logger only when debug
 * is enabled.
 */
inline fun Logger.debugx(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.debugx(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * As in tracex, the check is marker-free; markers matter only to the debug call after it.
 */
inline fun Logger.debugx(marker: Marker?, msg: () -> Any?) {
    if (isDebugEnabled) debug(marker, msg().toString())
}

inline fun Logger.debugx(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    if (isDebugEnabled) debug(marker, msg().toString(), ex)
}

inline fun Logger.debugx(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(marker, msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

inline fun Logger.debugx(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(marker, msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * Gated full debug form; the same order as the ungated one applies once isDebugEnabled is true.
 */
inline fun Logger.debugx(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * List-based gated full form, mirroring the vararg version line for line.
 */
inline fun Logger.debugx(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    if (isDebugEnabled) {
        val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        debug(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }
}

/**
 * The info level is offered here only in forms that always evaluate the lambda, with no gated
 * variant.
 */
inline fun Logger.info(msg: () -> Any?) {
    info(msg().toString())
}

inline fun Logger.info(ex: Throwable?, msg: () -> Any?) {
    info(msg().toString(), ex)
}

inline fun Logger.info(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {

    // Suppliers are resolved into a concrete list first, so the later put and remove steps use the
    // same key/value pairs.
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * List form of info with MDC; the suppliers are called once each, in list order.
 */
inline fun Logger.info(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * With an exception and MDC, the exception is attached to the info event while the context keys
 * are present.
 */
inline fun Logger.info(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Marker-only info form with no MDC handling; the text is built eagerly.
 */
inline fun Logger.info(marker: Marker?, msg: () -> Any?) {
    info(marker, msg().toString())
}

inline fun Logger.info(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    info(marker, msg().toString(), ex)
}

inline fun Logger.info(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.info(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Full info form: the marker, text and exception reach one SLF4J call, with the context keys
 * present around it.
 */
inline fun Logger.info(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.info(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    info(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Warn forms follow the same pattern as info: no level check, and the lambda always runs.
 */
inline fun Logger.warn(msg: () -> Any?) {
    warn(msg().toString())
}

inline fun Logger.warn(ex: Throwable?, msg: () -> Any?) {
    warn(msg().toString(), ex)
}

/**
 * Keys put here stay visible to any other logging done on this thread until the removal after the
 * warn call.
 */
inline fun Logger.warn(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.warn(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The exception is logged with the MDC keys in place, so the backend can write the context beside
 * the stack trace.
 */
inline fun Logger.warn(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.warn(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The marker is forwarded unchanged, so a null marker goes through as null.
 */
inline fun Logger.warn(marker: Marker?, msg: () -> Any?) {
    warn(marker, msg().toString())
}

inline fun Logger.warn(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    warn(marker, msg().toString(), ex)
}

/**
 * Marker and vararg suppliers together; the puts come first, so the message lambda may read the
 * MDC.
 */
inline fun Logger.warn(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Full warn form with vararg suppliers; the message must be the trailing lambda after the
 * parentheses.
 */
inline fun Logger.warn(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Full warn form taking the suppliers as a List, for callers that build the context dynamically.
 */
inline fun Logger.warn(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    warn(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Error forms mirror warn and info; the message lambda is evaluated on every call.
 */
inline fun Logger.error(msg: () -> Any?) {
    error(msg().toString())
}

inline fun Logger.error(ex: Throwable?, msg: () -> Any?) {
    error(msg().toString(), ex)
}

/**
 * The three MDC steps happen in a fixed order: evaluate all suppliers, put all pairs, then log and
 * remove.
 */
inline fun Logger.error(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.error(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * The exception is forwarded with the context in place, so error output carries both the MDC
 * entries and the stack trace.
 */
inline fun Logger.error(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Marker-only error form; there is no MDC handling, so the thread's context is left as it is.
 */
inline fun Logger.error(marker: Marker?, msg: () -> Any?) {
    error(marker, msg().toString())
}

inline fun Logger.error(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    error(marker, msg().toString(), ex)
}

/**
 * With duplicate keys among the suppliers, the log sees the last value, and the single key is
 * removed afterwards.
 */
inline fun Logger.error(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

inline fun Logger.error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(marker, msg().toString())
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Full error form; the marker, message, exception and context all go into one SLF4J call.
 */
inline fun Logger.error(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * List-based full error form; an empty list makes it behave like error(marker, ex, msg).
 */
inline fun Logger.error(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any?
) {
    val pairs = mdc.map(Function0<Pair<String, String>>::invoke)
    pairs.forEach { (k, v) -> MDC.put(k, v) }
    error(marker, msg().toString(), ex)
    pairs.forEach { (k, _) -> MDC.remove(k) }
}

/**
 * Builds a FixedContextLogger from this logger, spreading the pairs into its vararg constructor;
 * unlike the functions above, the pairs are plain values and are not resolved lazily through
 * suppliers.
 */
fun Logger.toFixedContextLogger(vararg mdc: Pair<String, String>): FixedContextLogger =
    FixedContextLogger(this, *mdc)
