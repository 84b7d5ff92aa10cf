package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that puts the fixed MDC pairs, plus any per-call pairs, into the MDC
// around each message and removes them again afterwards.
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>,
) : Logger {
    /**
     * The message lambda is only evaluated on this path after the MDC is filled, and it is always
     * evaluated, whatever level is enabled.
     */
    fun info(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // Every supplier runs once here, before the message lambda, so a throwing supplier stops
        // the log call before any MDC entry has been set.
        val p = (pairs + mdc).map { it() }
        // Per-call pairs come after the fixed ones, so on a duplicate key the per-call value wins.
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString())
        // Removal is by key only: a key that was already in the MDC before this call is gone
        // afterwards, not restored. There is no try/finally, so if logging or msg() throws, the
        // entries stay on this thread.
        p.forEach { MDC.remove(it.first) }
    }
    fun info(
        marker: Marker?,
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun info(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    override fun info(msg: String?) = info { msg }
    /**
     * The format is never applied: the Pair's toString() is what gets logged, so "a {}" with 1
     * logs "(a {}, 1)".
     */
    override fun info(format: String?, arg: Any?) = info { format to arg }
    override fun info(format: String?, arg1: Any?, arg2: Any?) = info { Triple(format, arg1, arg2) }
    /**
     * A vararg array prints as its JVM identity string, not its elements.
     */
    override fun info(format: String?, vararg arguments: Any?) = info { format to arguments }
    override fun info(msg: String?, t: Throwable?) = info(t) { msg }
    override fun info(marker: Marker?, msg: String?) = info(marker) { msg }
    override fun info(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ) = info(marker) { format to arg }
    override fun info(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ) = info(marker) { Triple(format, arg1, arg2) }
    override fun info(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ) = info(marker) { format to arguments }
    override fun info(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ) = info(marker, t) { msg }

    /**
     * Only the fixed pairs apply here; use the mdc overloads to add per-call ones.
     */
    fun warn(msg: () -> Any?) {
        val p = pairs.map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        msg: () -> Any?,
    ) {
        val p = pairs.map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }
}
