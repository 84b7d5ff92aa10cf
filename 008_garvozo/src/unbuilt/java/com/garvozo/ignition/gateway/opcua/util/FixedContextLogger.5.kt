/*
 * Wraps an SLF4J logger and puts a fixed set of key/value pairs into the MDC around each debug
 * message, plus any pairs given for that call. Every debugx overload follows the same path: it
 * checks isDebugEnabled, resolves the pair suppliers, puts them into the MDC, logs, and then
 * removes those keys. The plain debug overrides pass their arguments on to other debug calls
 * wrapped in message objects, and all other Logger methods go straight to the wrapped logger.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

class FixedContextLogger(private val logger: Logger, pairs: List<Pair<String, String>>) : Logger by logger {

    /**
     * Each fixed pair becomes a constant supplier so it can be joined with the lazy per-call
     * suppliers in one list; map builds a new list, so later changes to the constructor's list are
     * not seen.
     */
    private val pairs: List<() -> Pair<String, String>> = pairs.map { { it } }

    // The fixed pairs and the per-call pairs are resolved only when debug is enabled,
    // put into the MDC around the message and removed again afterwards.
    fun debugx(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        if (logger.isDebugEnabled) {
            // Suppliers run once each, with the fixed pairs first. If both lists give the key
            // "op", say ("op","read") and then ("op","write"), the MDC holds "write" while the
            // message is logged.
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            // The message lambda runs only when debug is enabled; a null result is logged as
            // "null".
            logger.debug(msg().toString())
            // Only the keys just resolved are removed, so MDC entries set elsewhere under other
            // keys stay in place.
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * msg follows the vararg, so callers must pass it as a trailing lambda or by name.
     */
    fun debugx(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        debugx(ex, mdc.toList(), msg)
    }

    fun debugx(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        if (logger.isDebugEnabled) {
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * This overload takes no per-call pairs, so only the fixed pairs go into the MDC.
     */
    fun debugx(marker: Marker?, msg: () -> Any?) {
        val allMdc = pairs
        if (logger.isDebugEnabled) {
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debugx(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val allMdc = pairs
        if (logger.isDebugEnabled) {
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debugx(marker: Marker?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        debugx(marker, mdc.toList(), msg)
    }

    fun debugx(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        if (logger.isDebugEnabled) {
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debugx(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        debugx(marker, ex, mdc.toList(), msg)
    }

    fun debugx(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        if (logger.isDebugEnabled) {
            val mdcPairs = allMdc.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * The standard debug calls do not go to the wrapped logger directly; each passes its
     * arguments, wrapped in a message object, to another debug call.
     */
    override fun debug(msg: String?) {
        debug(DebugMessage(msg))
    }

    override fun debug(format: String?, arg: Any?) {
        debug(DebugMessageWithArgument(format, arg))
    }

    override fun debug(format: String?, arg1: Any?, arg2: Any?) {
        debug(DebugMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun debug(format: String?, vararg arguments: Any?) {
        debug(DebugMessageWithArguments(format, arguments))
    }

    override fun debug(msg: String?, t: Throwable?) {
        debug(t, DebugMessageWithThrowable(msg))
    }

    override fun debug(marker: Marker?, msg: String?) {
        debug(marker, MarkedDebugMessage(msg))
    }

    override fun debug(marker: Marker?, format: String?, arg: Any?) {
        debug(marker, MarkedDebugMessageWithArgument(format, arg))
    }

    override fun debug(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        debug(marker, MarkedDebugMessageWithTwoArguments(format, arg1, arg2))
    }
}
