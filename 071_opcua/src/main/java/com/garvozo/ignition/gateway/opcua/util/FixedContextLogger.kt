package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * Helper class that puts fixed key-value pairs in the MDC before calling the underlying [Logger].
 *
 * @param logger the logger to delegate all log calls to.
 * @param mdc optional fixed key-value pairs to put in the MDC before calling the logger.
 */
class FixedContextLogger(
    val logger: Logger,
    vararg mdc: Pair<String, String>
) : Logger by logger {

    /**
     * Each fixed pair is wrapped as a supplier so it shares one list type with the per-call
     * suppliers, which are evaluated anew on every log call.
     */
    private val pairs: List<() -> Pair<String, String>> = mdc.map { FixedContextLoggerPairsClosure1x1(it) }

    fun trace(msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        // The message lambda runs after the MDC is filled, so anything it reads from the MDC sees
        // these pairs. It runs even when trace is disabled.
        logger.trace(msg().toString())
        // This removal sits after the log call without try/finally, so if the message or the
        // logger throws, the keys stay in the MDC.
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        // Fixed pairs come before the per-call ones, so a per-call pair with the same key
        // overwrites the fixed value while logging.
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString())
        // Keys are removed, not restored, so a value for the same key that was in the MDC before
        // this call is gone afterwards.
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString())
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(ex: Throwable?, mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

}
