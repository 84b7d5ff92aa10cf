package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that puts its fixed MDC pairs, plus any per-call ones, into the MDC around each
// message and removes them again afterwards.
class FixedContextLogger(
    private val logger: Logger,
    private val pairs: List<() -> Pair<String, String>>
) : Logger {

    fun debugx(
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        // The message lambda and the pair suppliers are never invoked when debug is disabled.
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) { logger.debug(msg().toString()) }
    }

    fun debugx(
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) { logger.debug(msg().toString()) }
    }

    fun debugx(
        ex: Throwable?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) { logger.debug(msg().toString(), ex) }
    }

    fun debugx(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) { logger.debug(msg().toString(), ex) }
    }

    fun debugx(
        marker: Marker?,
        msg: () -> Any?
    ) {
        // Marker-only overloads add no per-call pairs; only the fixed ones are put.
        withMdc(pairs, { logger.isDebugEnabled }) { logger.debug(marker, msg().toString()) }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        msg: () -> Any?
    ) {
        withMdc(pairs, { logger.isDebugEnabled }) { logger.debug(marker, msg().toString(), ex) }
    }

    fun debugx(
        marker: Marker?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString())
        }
    }

    fun debugx(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString())
        }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString(), ex)
        }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString(), ex)
        }
    }

    // When the level is enabled, resolves the pairs, puts them into the MDC, logs, then removes them.
    private inline fun withMdc(
        mdc: List<() -> Pair<String, String>>,
        enabled: () -> Boolean,
        log: () -> Unit
    ) {
        if (enabled()) {
            // Each supplier runs exactly once and only when the level is enabled, so the keys
            // removed below are the same ones that were put.
            val resolved = mdc.map { it() }
            // Pairs go in list order, so on a duplicate key the later value wins: per-call pairs,
            // appended after the fixed ones, override them.
            resolved.forEach { (k, v) -> MDC.put(k, v) }
            log()
            // Keys are removed, not restored, so a value the caller had already put under the same
            // key is gone after this call.
            resolved.forEach { (k, _) -> MDC.remove(k) }
        }
    }

}
