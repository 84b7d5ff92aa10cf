/*
 * Kotlin extension functions on the SLF4J Logger that take the message as a lambda and,
 * optionally, a Throwable, a Marker and mapped diagnostic context entries. Each function calls the
 * message lambda, turns its result into a String and hands it to the matching SLF4J method.
 * Overloads that take context suppliers call every supplier first, put the resulting key/value
 * pairs into MDC, log, and then remove those keys, so the entries are visible only to events
 * logged inside that call. The tracex and debugx forms check the level before doing any of this.
 * The final function wraps the receiver in a FixedContextLogger with fixed pairs.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * The lambda runs here whether or not trace is enabled, because SLF4J is given an already built
 * String and cannot skip building it. If the lambda returns null, Kotlin's Any?.toString() turns
 * it into the text "null", so nothing throws.
 */
inline fun Logger.trace(msg: () -> Any?) {
    this.trace(msg().toString())
}

/**
 * The throwable goes as the last argument of SLF4J's (String, Throwable) method, so its stack
 * trace is printed with the message. The message is still built before that call.
 */
inline fun Logger.trace(ex: Throwable?, msg: () -> Any?) {
    this.trace(msg().toString(), ex)
}

/**
 * Each context entry is passed as its own lambda before the trailing message lambda, for example
 * trace({ "id" to "7" }, { "op" to "read" }) { "done" }. With no entries given, the only effect is
 * a plain trace call.
 */
inline fun Logger.trace(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    // Every supplier is called and collected before any MDC write. If one of them throws, nothing
    // has been put into MDC yet.
    val pairs = mdc.map { it() }
    // Entries are put in argument order, so a repeated key keeps its last value. For example,
    // ("id","1") and then ("id","2") leaves id=2 when the event is logged.
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(msg().toString())
    // Removal happens only after the logging call returns, so appenders see the entries while
    // formatting the event. Each key is removed once per pair, so a repeated key's second removal
    // finds nothing to remove. MDC is bound to the current thread, so these entries affect only
    // events logged on this thread.
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Same steps as the vararg form, but for callers that build the supplier list at run time. An
 * empty list leaves MDC untouched.
 */
inline fun Logger.trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * A throwable with context entries. The throwable comes before the suppliers, and the message
 * lambda stays last so it can be written as a trailing lambda.
 */
inline fun Logger.trace(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The marker is passed unchanged to SLF4J's Marker-first trace method, which receives the finished
 * message String.
 */
inline fun Logger.trace(marker: Marker?, msg: () -> Any?) {
    this.trace(marker, msg().toString())
}

inline fun Logger.trace(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    this.trace(marker, msg().toString(), ex)
}

/**
 * Suppliers are called before the message lambda runs. A message lambda that reads MDC therefore
 * already sees these entries.
 */
inline fun Logger.trace(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * This is the fullest trace form, with parameters in the order marker, throwable, context
 * suppliers, message. The later overloads in this file keep that same order.
 */
inline fun Logger.trace(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The List counterpart of the previous function. It ends the ungated trace overloads: twelve in
 * all, covering every mix of marker, throwable and context supplied either as vararg or as a list.
 */
inline fun Logger.trace(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.trace(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The gated variants check isTraceEnabled first. When trace is off, the message lambda never runs
 * and no toString() is done, so expensive message building costs nothing.
 */
inline fun Logger.tracex(msg: () -> Any?) {
    if (this.isTraceEnabled) {
        this.trace(msg().toString())
    }
}

inline fun Logger.tracex(ex: Throwable?, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        this.trace(msg().toString(), ex)
    }
}

inline fun Logger.tracex(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        // Suppliers are called only inside the level check, so when trace is off MDC is never
        // touched and the suppliers' side effects never happen.
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Same as the ungated throwable-plus-context form, but the throwable is passed to SLF4J only if
 * trace is enabled.
 */
inline fun Logger.tracex(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * The gate calls isTraceEnabled without the marker. The marker has no part in deciding whether the
 * message is built and is only passed to the inner trace call.
 */
inline fun Logger.tracex(marker: Marker?, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        this.trace(marker, msg().toString())
    }
}

inline fun Logger.tracex(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        this.trace(marker, msg().toString(), ex)
    }
}

inline fun Logger.tracex(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * List form of the marker-plus-context gated overload. An empty list behaves like the marker-only
 * gated form.
 */
inline fun Logger.tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.tracex(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * This is the last tracex overload. Its body is the ungated marker, throwable and list form
 * wrapped in the isTraceEnabled check.
 */
inline fun Logger.tracex(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isTraceEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.trace(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}


/**
 * The debug overloads match the trace set one for one, with the same parameter shapes and MDC
 * handling, but call SLF4J's debug methods. The message is built eagerly here as well.
 */
inline fun Logger.debug(msg: () -> Any?) {
    this.debug(msg().toString())
}

inline fun Logger.debug(ex: Throwable?, msg: () -> Any?) {
    this.debug(msg().toString(), ex)
}

/**
 * For example, debug({ "session" to s }) { "read ok" } puts session, logs at debug level, then
 * removes session. The lambda still runs when debug is disabled.
 */
inline fun Logger.debug(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The throwable is given to SLF4J's (String, Throwable) debug method while the MDC entries are in
 * place, so the stack trace is logged under the same context.
 */
inline fun Logger.debug(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(marker: Marker?, msg: () -> Any?) {
    this.debug(marker, msg().toString())
}

inline fun Logger.debug(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    this.debug(marker, msg().toString(), ex)
}

/**
 * The marker and context are both applied. MDC entries go in before the Marker-first debug call
 * and come out right after it.
 */
inline fun Logger.debug(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.debug(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.debug(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The gated debug variants check isDebugEnabled. For example, with the logger set to INFO the
 * check is false and the whole body, including the message lambda, is skipped.
 */
inline fun Logger.debugx(msg: () -> Any?) {
    if (this.isDebugEnabled) {
        this.debug(msg().toString())
    }
}

inline fun Logger.debugx(ex: Throwable?, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        this.debug(msg().toString(), ex)
    }
}

/**
 * When the gate is closed, the supplier lambdas are never invoked and MDC stays as it was.
 */
inline fun Logger.debugx(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.debugx(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.debugx(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * The List form with a throwable. The list is mapped to pairs only after isDebugEnabled returns
 * true.
 */
inline fun Logger.debugx(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * As with tracex, the gate ignores the marker and tests only the logger's debug level.
 */
inline fun Logger.debugx(marker: Marker?, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        this.debug(marker, msg().toString())
    }
}

inline fun Logger.debugx(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        this.debug(marker, msg().toString(), ex)
    }
}

inline fun Logger.debugx(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.debugx(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(marker, msg().toString())
        pairs.forEach { MDC.remove(it.first) }
    }
}

/**
 * Fullest gated debug form. When debug is enabled, the steps run in order: call the suppliers, put
 * the pairs into MDC, build the message, log, remove the keys.
 */
inline fun Logger.debugx(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}

inline fun Logger.debugx(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    if (this.isDebugEnabled) {
        val pairs = mdc.map { it() }
        pairs.forEach { MDC.put(it.first, it.second) }
        this.debug(marker, msg().toString(), ex)
        pairs.forEach { MDC.remove(it.first) }
    }
}


/**
 * Info, warn and error have no gated x variants in this file, so with these overloads the message
 * lambda always runs, whatever the configured level.
 */
inline fun Logger.info(msg: () -> Any?) {
    this.info(msg().toString())
}

inline fun Logger.info(ex: Throwable?, msg: () -> Any?) {
    this.info(msg().toString(), ex)
}

/**
 * MDC-scoped info logging. The entries exist only for the length of this one info call on the
 * current thread.
 */
inline fun Logger.info(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The list of suppliers is turned into pairs before any put. A supplier that throws stops the call
 * before MDC or the logger is touched.
 */
inline fun Logger.info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(marker: Marker?, msg: () -> Any?) {
    this.info(marker, msg().toString())
}

inline fun Logger.info(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    this.info(marker, msg().toString(), ex)
}

/**
 * The marker, context and message are combined. The marker is passed through as given, including
 * null, to SLF4J's Marker-first info method.
 */
inline fun Logger.info(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.info(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.info(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The warn overloads repeat the info set at warn level, with the same eager message building and
 * put–log–remove steps.
 */
inline fun Logger.warn(msg: () -> Any?) {
    this.warn(msg().toString())
}

inline fun Logger.warn(ex: Throwable?, msg: () -> Any?) {
    this.warn(msg().toString(), ex)
}

inline fun Logger.warn(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The throwable with vararg context at warn level. Context keys are added before the stack trace
 * is logged and removed after.
 */
inline fun Logger.warn(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(marker: Marker?, msg: () -> Any?) {
    this.warn(marker, msg().toString())
}

inline fun Logger.warn(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    this.warn(marker, msg().toString(), ex)
}

/**
 * Warn with marker and vararg context. The suppliers are all called before the first MDC put.
 */
inline fun Logger.warn(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.warn(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.warn(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The error overloads complete the set at error level, with the same twelve parameter shapes as
 * the other levels.
 */
inline fun Logger.error(msg: () -> Any?) {
    this.error(msg().toString())
}

inline fun Logger.error(ex: Throwable?, msg: () -> Any?) {
    this.error(msg().toString(), ex)
}

inline fun Logger.error(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.error(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Error with a throwable and context. For example, error(e, { "node" to id }) { "write failed" }
 * logs the message and e's stack trace while node=id is in MDC.
 */
inline fun Logger.error(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.error(marker: Marker?, msg: () -> Any?) {
    this.error(marker, msg().toString())
}

inline fun Logger.error(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
    this.error(marker, msg().toString(), ex)
}

/**
 * The marker and vararg context at error level. Repeated keys resolve to the last supplied value,
 * as in the other levels.
 */
inline fun Logger.error(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(marker, msg().toString())
    pairs.forEach { MDC.remove(it.first) }
}

inline fun Logger.error(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * The last context-scoped overload. Its steps match every other MDC form: call the suppliers, put
 * the pairs, build the message and log it, then remove the keys.
 */
inline fun Logger.error(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
    val pairs = mdc.map { it() }
    pairs.forEach { MDC.put(it.first, it.second) }
    this.error(marker, msg().toString(), ex)
    pairs.forEach { MDC.remove(it.first) }
}

/**
 * Unlike the functions above, this takes ready-made pairs rather than suppliers, so the caller
 * computes the values before the call. The spread operator forwards the vararg array, together
 * with the receiver, to FixedContextLogger's constructor.
 */
fun Logger.toFixedContextLogger(vararg mdc: Pair<String, String>): FixedContextLogger {
    return FixedContextLogger(this, *mdc)
}
