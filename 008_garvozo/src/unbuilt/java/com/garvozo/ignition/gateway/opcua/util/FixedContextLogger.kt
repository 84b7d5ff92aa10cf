/*
 * Wraps an SLF4J logger so trace messages carry a fixed set of diagnostic context entries, which
 * single calls can extend. All other Logger methods go unchanged to the wrapped logger. Only the
 * added lambda-based trace overloads touch the MDC. Each one evaluates its context lambdas, writes
 * the pairs into the thread's MDC, builds the message from its lambda and passes it to the
 * matching logger.trace call.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// The trace overloads add the context pairs to the MDC, log the message, and then remove those keys again.
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    val logger: Logger
) : Logger by logger {

    fun trace(msg: () -> Any) {
        // The pair lambdas run once per call, so the values reflect current state and the same
        // keys are used for both put and remove.
        with(pairs.map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace("${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(ex: Throwable?, msg: () -> Any) {
        with(pairs.map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            // The throwable goes through the String, Throwable overload, so its stack trace is
            // logged with the message.
            logger.trace("${msg()}", ex)
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
        // Fixed pairs come first and are put in order, so on a duplicate key the per-call value
        // wins: fixed ("device","A") plus per-call ("device","B") logs B.
        with((pairs + mdc.toList()).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace("${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        // Same as the vararg overload, for callers that already hold the extra context as a list.
        with((pairs + mdc).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace("${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
        with((pairs + mdc.toList()).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace("${msg()}", ex)
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        with((pairs + mdc).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace("${msg()}", ex)
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(marker: Marker?, msg: () -> Any) {
        with(pairs.map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            // The marker, which may be null, goes straight to the wrapped logger.
            logger.trace(marker, "${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(marker: Marker?, ex: Throwable?, msg: () -> Any) {
        with(pairs.map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace(marker, "${msg()}", ex)
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any) {
        with((pairs + mdc.toList()).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace(marker, "${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

    fun trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        with((pairs + mdc).map { it() }) {
            forEach { MDC.put(it.first, it.second) }
            logger.trace(marker, "${msg()}")
            forEach { MDC.remove(it.first) }
        }
    }

}
