/*
 * Wraps an SLF4J logger so that each trace and tracex overload forwards to a same-named call on
 * the wrapped logger, with the constructor's pair suppliers joined to any per-call ones. Methods
 * of the Logger interface itself are delegated unchanged, so plain calls such as trace(String)
 * carry none of the fixed pairs.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.Marker

/**
 * Logger that adds a fixed list of context pairs to the MDC around each log
 * call and removes them again afterwards.
 */
@Suppress("TooManyFunctions")
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    private val logger: Logger,
) : Logger by logger {

    /**
     * The vararg suppliers are turned into a list and placed after the fixed ones, so the fixed
     * pairs always come first.
     */
    fun trace(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        logger.trace(marker, ex, pairs + mdc.toList(), msg)
    }

    fun trace(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        logger.trace(marker, ex, pairs + mdc, msg)
    }

    /**
     * With no per-call suppliers, the fixed list is passed on as it is.
     */
    fun tracex(msg: () -> Any?) { logger.tracex(pairs, msg) }
    fun tracex(ex: Throwable?, msg: () -> Any?) { logger.tracex(ex, pairs, msg) }
    fun tracex(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        logger.tracex(pairs + mdc.toList(), msg)
    }
    fun tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        logger.tracex(pairs + mdc, msg)
    }
    fun tracex(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        logger.tracex(ex, pairs + mdc.toList(), msg)
    }
    fun tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        logger.tracex(ex, pairs + mdc, msg)
    }
    fun tracex(marker: Marker?, msg: () -> Any?) {
        logger.tracex(marker, pairs, msg)
    }
    fun tracex(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        logger.tracex(marker, ex, pairs, msg)
    }
}
