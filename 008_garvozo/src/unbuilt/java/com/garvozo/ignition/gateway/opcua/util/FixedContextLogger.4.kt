/*
 * Wraps an SLF4J logger, passing every Logger method through, and adds lambda-based debug
 * overloads. Each overload joins the fixed suppliers with any per-call ones and puts their values
 * into the MDC. It then logs the rendered message and removes those keys. The debugx variants
 * check the debug level first.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that puts a fixed set of context pairs, plus any extra ones given per call,
// into the MDC around each log call.
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    private val logger: Logger
) : Logger by logger {

    // Each pair is evaluated once; its key is removed again after the block has run.
    private inline fun withMdc(mdc: List<() -> Pair<String, String>>, block: () -> Unit) {
        // All suppliers run before any MDC write; with a repeated key the later pair is put last
        // and wins.
        val pairs = mdc.map { it() }

        pairs.forEach { (k, v) -> MDC.put(k, v) }

        block()

        // Only the keys are removed, so a key set before this call is cleared rather than
        // restored.
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    // debug overloads

    fun debug(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        // Fixed pairs come first, so a per-call pair with the same key overrides them.
        withMdc(this.pairs + mdc) {
            // The message lambda runs whatever the debug level; a null result renders as "null".
            logger.debug("${msg()}", ex)
        }
    }

    fun debug(marker: Marker?, msg: () -> Any?) = withMdc(pairs) {
        logger.debug(marker, "${msg()}")
    }

    fun debug(marker: Marker?, ex: Throwable?, msg: () -> Any?) = withMdc(pairs) {
        logger.debug(marker, "${msg()}", ex)
    }


    fun debug(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) = withMdc(pairs + mdc.toList()) {
        logger.debug(marker, "${msg()}")
    }

    fun debug(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) = withMdc(pairs + mdc) {
        logger.debug(marker, "${msg()}")
    }

    fun debug(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) = withMdc(pairs + mdc.toList()) {
        logger.debug(marker, "${msg()}", ex)
    }

    fun debug(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) = withMdc(pairs + mdc) {
        logger.debug(marker, "${msg()}", ex)
    }


    fun debugx(msg: () -> Any?) {
        // Because the level check comes first, suppliers and message run only when debug is
        // enabled.
        if (logger.isDebugEnabled()) withMdc(pairs) {
            logger.debug("${msg()}")
        }
    }
    fun debugx(ex: Throwable?, msg: () -> Any?) {
        if (logger.isDebugEnabled()) withMdc(pairs) {
            logger.debug("${msg()}", ex)
        }
    }
    fun debugx(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        // The list is built before the level check, but its suppliers are called only inside
        // withMdc.
        val mdcList = pairs + mdc.toList()
        if (logger.isDebugEnabled())
            withMdc(mdcList) {
                logger.debug("${msg()}")
            }
    }



}
