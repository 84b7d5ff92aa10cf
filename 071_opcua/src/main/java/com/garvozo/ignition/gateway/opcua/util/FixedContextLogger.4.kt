package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that places its fixed context pairs (plus any extra ones given per call) into the MDC
// around each log call and removes them afterwards.
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>,
) : Logger by logger {
    fun debug(
        ex: Throwable?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        // Fixed pairs come first and the per-call ones after, so on a duplicate key the per-call
        // value is the one put last and logged.
        val pairs = pairs + mdc
        // Each supplier is invoked once per call, even when debug is disabled, because these
        // overloads do not check the level first.
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(msg().toString(), ex)
            // Removal is not in a finally block, so if msg() or the delegate throws, the keys stay
            // in this thread's MDC.
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        msg: () -> Any,
    ) {
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        msg: () -> Any,
    ) {
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Unlike debug, this checks isDebugEnabled before invoking any supplier or msg, so nothing is
     * evaluated when debug is off.
     */
    fun debugx(msg: () -> Any) {
        if (logger.isDebugEnabled) {
            pairs.map { it() }.also { pairs ->
                pairs.forEach { (k, v) -> MDC.put(k, v) }
                logger.debug(msg().toString())
                pairs.forEach { (k, _) -> MDC.remove(k) }
            }
        }
    }

    fun debugx(
        ex: Throwable?,
        msg: () -> Any,
    ) {
        if (logger.isDebugEnabled) {
            pairs.map { it() }.also { pairs ->
                pairs.forEach { (k, v) -> MDC.put(k, v) }
                logger.debug(msg().toString(), ex)
                pairs.forEach { (k, _) -> MDC.remove(k) }
            }
        }
    }

}
