package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger whose trace and tracex overloads put context pairs into the MDC around a logged message
// and remove them afterwards.
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>
) : Logger by logger {

    /**
     * There is no isTraceEnabled check here, so the suppliers and msg run even when trace is off.
     */
    fun trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        // Fixed pairs come first and call-site pairs after, so on a duplicate key the call-site
        // value is the one put last and seen by the message.
        val pairs = this.pairs.plus(mdc).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        // Keys are removed rather than restored, so a value the thread had under the same key
        // before this call is gone afterwards.
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * The Array form is copied with toList so it can be joined to the fixed list.
     */
    fun trace(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        val pairs = this.pairs.plus(mdc.toList()).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        val pairs = this.pairs.plus(mdc).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun tracex(msg: () -> Any) {
        // Checking first means no supplier or msg lambda runs when trace is disabled.
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(ex: Throwable?, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc.toList()).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc.toList()).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Only the fixed pairs are used here; there is no per-call MDC argument.
     */
    fun tracex(marker: Marker?, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }
}
