/*
 * Extension functions on the SLF4J Logger that build each log message from a lambda and can add
 * MDC entries for the length of a single log call. Each level has overloads that combine an
 * optional Marker, an optional Throwable and MDC suppliers, given either as varargs or as a List,
 * and each overload forwards to the matching Logger member method. The plain trace, debug, info,
 * warn and error forms run the message lambda whatever the level and let the logger decide whether
 * to drop it. tracex and debugx first test isTraceEnabled or isDebugEnabled and skip all work when
 * that level is off. The MDC overloads keep one order: evaluate every supplier, put each pair,
 * evaluate and log the message, then remove each key.
 */
package com.garvozo.ignition.gateway.opcua.util

import kotlin.Pair
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract
import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * Logs whatever the lambda returns, after calling toString on it, so a lambda that yields a number
 * or data object logs its string form. No level check comes first, so the lambda runs even when
 * trace is off.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(msg: () -> Any) {
    // Kotlin prefers the receiver's member trace(String) over this extension, so the call goes to
    // SLF4J and does not recurse.
    trace(msg().toString())
}

/**
 * The throwable comes first and the message last so that the message can be a trailing lambda,
 * e.g. logger.trace(e) { "read failed" }. A null ex is handed to SLF4J as is.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(ex: Throwable?, msg: () -> Any) {
    // SLF4J takes the message before the throwable, which is the reverse of this function's
    // parameter order.
    trace(msg().toString(), ex)
}

/**
 * Each MDC entry comes from a lambda that returns a pair, e.g. logger.trace({ "node" to id }) {
 * "browse" }. Because a vararg comes before msg, the message can only be passed as a trailing
 * lambda or by name.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    // Every supplier is evaluated before the MDC changes, so a supplier that throws leaves the MDC
    // untouched.
    val pairs = mdc.map { it() }
    // SLF4J's MDC is per thread, so only logging on the calling thread sees these entries. With a
    // duplicate key the later pair wins: ("a","1") then ("a","2") leaves a=2 for the log call.
    pairs.forEach { MDC.put(it.first, it.second) }
    // The message lambda runs while the pairs are in the MDC, so any logging done inside the
    // lambda also carries them.
    trace(msg().toString())
    // Removal goes by key, so each key put above is cleared. In the duplicate example "a" is
    // removed twice, and the second removal finds nothing.
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Same flow as the vararg form, but takes a List of suppliers that can be built once and passed to
 * many calls. An empty list logs with no MDC change.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    // The suppliers in the list run again on every call, so the values reflect state at log time,
    // not at the time the list was built.
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Takes the throwable as the first positional argument, then any number of supplier lambdas, then
 * the trailing message lambda.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    // Resolves to Logger.trace(String, Throwable), with the MDC entries already in place.
    trace(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * List-based counterpart of the overload above. Passing emptyList() produces the same event as
 * trace(ex) { ... }.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The marker is nullable on the Kotlin side and is forwarded to the Java Logger method unchecked.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(marker: Marker?, msg: () -> Any) {
    // Resolves to Logger.trace(Marker, String), where the marker also comes first.
    trace(marker, msg().toString())
}

@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    // The arguments go in the order marker, message, throwable, matching SLF4J's three-argument
    // trace.
    trace(marker, msg().toString(), ex)
}

/**
 * Marker plus vararg suppliers. The marker must be given positionally before the supplier lambdas.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker plus a List of suppliers. It follows the same put, log, remove order as the vararg form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Takes every option at once: marker, throwable, vararg suppliers and message. The message must
 * follow the suppliers as a trailing lambda.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full List form. Its parameters are in the same order as the full vararg overload above.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.trace(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    trace(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Calls isTraceEnabled before touching the lambda, so with trace off the message is never built.
 * The contract says msg runs in place at most once, which holds: once on the enabled path, never
 * otherwise.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(msg: () -> Any) {
    // Kotlin requires a contract to be the first statement of the body, which is why it comes
    // before the level check.
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // Example: with trace disabled, logger.tracex { dump(state) } never calls dump, while
    // logger.trace { dump(state) } does.
    if (isTraceEnabled) trace(msg().toString())
}

/**
 * Only the message text is deferred. The throwable is an ordinary argument, so the caller
 * evaluates it before the level check.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) trace(msg().toString(), ex)
}

@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // The level check also wraps the MDC work, so with trace off no supplier runs and the MDC is
    // not touched.
    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * With trace off the list is still passed in, but none of its suppliers is invoked.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated throwable-and-vararg form. Inside the check it follows the same order as the ungated trace
 * overload.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated throwable-and-List form. Suppliers and message are both skipped when trace is disabled.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated marker form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // The check calls isTraceEnabled without the marker, so any marker-based filtering is left to
    // Logger.trace(Marker, String).
    if (isTraceEnabled) trace(marker, msg().toString())
}

@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // The throwable goes last, after the built message, as in SLF4J's trace(Marker, String,
    // Throwable).
    if (isTraceEnabled) trace(marker, msg().toString(), ex)
}

/**
 * Marker with vararg suppliers. If trace is off, neither the suppliers nor msg run.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Marker with a List of suppliers, under the same trace gate.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Fully gated form with vararg suppliers. When trace is enabled, it does exactly what the ungated
 * full overload does.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Fully gated form with a List of suppliers. Like every tracex overload, it tests only
 * isTraceEnabled.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.tracex(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        trace(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Unlike the trace group, the debug overloads declare a contract, yet they still run the lambda at
 * any level. Logger.debug does the filtering after the string is built.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(msg: () -> Any) {
    // Here msg is called exactly once. AT_MOST_ONCE is the weaker promise these overloads share
    // with the gated debugx forms.
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    debug(msg().toString())
}

/**
 * The throwable is passed through to Logger.debug(String, Throwable) after the message is built.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    debug(msg().toString(), ex)
}

/**
 * With debug disabled, the suppliers still run and the MDC is still filled and cleared around a
 * call that the logger drops.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // The suppliers are evaluated in argument order, so side effects in them happen left to right.
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Takes a List instead of a vararg. The list is only read, never changed.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with vararg suppliers. The throwable is evaluated by the caller before any supplier
 * runs.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with a List of suppliers.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker form. It forwards to Logger.debug(Marker, String) without checking any level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    debug(marker, msg().toString())
}

/**
 * Marker, message, throwable: the same argument order as the SLF4J method it calls.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    debug(marker, msg().toString(), ex)
}

/**
 * Marker with vararg suppliers.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(marker, msg().toString())
    // The keys are cleared only after Logger.debug returns, so the MDC is set for the whole of
    // that call.
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker with a List of suppliers.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full vararg form for debug.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full List form for debug.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debug(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    debug(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Gated on isDebugEnabled. Apart from the level tested, it mirrors the tracex overloads one for
 * one.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // Example: logger.debugx { "state=$state" } builds the string only when debug is enabled.
    if (isDebugEnabled) debug(msg().toString())
}

/**
 * Gated throwable form. The throwable is passed along but only reaches the logger if debug is
 * enabled.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) debug(msg().toString(), ex)
}

/**
 * Gated vararg form. When debug is disabled, nothing is added to the MDC.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated List form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated throwable-and-vararg form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated throwable-and-List form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated marker form. It tests isDebugEnabled without passing the marker.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) debug(marker, msg().toString())
}

/**
 * Gated marker-and-throwable form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) debug(marker, msg().toString(), ex)
}

/**
 * Gated marker-and-vararg form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Gated marker-and-List form.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Fully gated vararg form for debug.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Fully gated List form for debug.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.debugx(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    if (isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        debug(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * There is no infox, so every info overload evaluates msg before calling the Logger, whatever the
 * level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    // Resolves to the member Logger.info(String), not to this extension.
    info(msg().toString())
}

/**
 * Throwable form of info. The throwable goes last in the forwarded call.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    info(msg().toString(), ex)
}

/**
 * The vararg MDC form of info. It follows the same put, log, remove order as the trace and debug
 * forms.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * List form of info. An empty list means no MDC change.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with vararg suppliers, at info level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with a List of suppliers, at info level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker form of info.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    info(marker, msg().toString())
}

/**
 * Marker and throwable form of info.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    info(marker, msg().toString(), ex)
}

/**
 * Marker with vararg suppliers, at info level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker with a List of suppliers, at info level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full vararg form for info.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full List form for info.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.info(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    info(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Ungated warn. The message lambda always runs before Logger.warn is reached.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    warn(msg().toString())
}

/**
 * Throwable form of warn. The Kotlin order (ex, then msg) is flipped into SLF4J's (message,
 * throwable).
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    warn(msg().toString(), ex)
}

/**
 * Vararg MDC form of warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(msg().toString())
    // Each key is removed only after the log call, so appenders invoked on this thread see the
    // pairs during the call.
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * List MDC form of warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with vararg suppliers, at warn level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with a List of suppliers, at warn level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker form of warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    warn(marker, msg().toString())
}

/**
 * Marker and throwable form of warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    warn(marker, msg().toString(), ex)
}

/**
 * Marker with vararg suppliers, at warn level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker with a List of suppliers, at warn level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full vararg form for warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full List form for warn.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.warn(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    warn(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Ungated error. It forwards the message built from the lambda to Logger.error(String).
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    error(msg().toString())
}

/**
 * Throwable form of error. The throwable is forwarded even when it is null.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    error(msg().toString(), ex)
}

/**
 * Vararg MDC form of error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * List MDC form of error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with vararg suppliers, at error level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Throwable with a List of suppliers, at error level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker form of error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(marker: Marker?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    error(marker, msg().toString())
}

/**
 * Marker and throwable form of error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(marker: Marker?, ex: Throwable?, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    error(marker, msg().toString(), ex)
}

/**
 * Marker with vararg suppliers, at error level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Marker with a List of suppliers, at error level.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full vararg form for error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(
    marker: Marker?,
    ex: Throwable?,
    vararg mdc: () -> Pair<String, String>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Full List form for error.
 */
@OptIn(ExperimentalContracts::class)
@Suppress("NOTHING_TO_INLINE")
inline fun Logger.error(
    marker: Marker?,
    ex: Throwable?,
    mdc: List<() -> Pair<String, String>>,
    msg: () -> Any,
) {
    contract { callsInPlace(msg, InvocationKind.AT_MOST_ONCE) }

    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    error(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Unlike the MDC overloads, this takes ready-made pairs rather than suppliers, so their values are
 * fixed at the time of this call. The spread operator passes the receiver and every pair, in
 * order, to FixedContextLogger.
 */
fun Logger.toFixedContextLogger(vararg mdc: Pair<String, String>): FixedContextLogger {
    return FixedContextLogger(this, *mdc)
}
