/*
 * Wraps an SLF4J Logger so that each message is logged with a fixed list of key/value pairs set in
 * the MDC, plus optional per-call pairs. Any Logger method not overridden here goes straight to
 * the wrapped logger through Kotlin delegation. The pairs are given as suppliers, so values are
 * read fresh at each call. Each tracex and debug method follows the same order: merge the
 * suppliers, run them, put every pair into the MDC, log the message, then remove every key that
 * was put.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * Logger that puts a fixed set of MDC pairs around every log message.
 */
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    val logger: Logger
) : Logger by logger {

    /**
     * Logs at trace level with the fixed and the given MDC pairs set.
     */
    fun tracex(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // The combined list is built before the level check, but no supplier runs until trace is
        // known to be enabled.
        val allMdc = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            // Each supplier is invoked exactly once per logged message. With pairs yielding
            // ("session","s1") and mdc yielding ("node","n2"), entries becomes [("session","s1"),
            // ("node","n2")].
            val entries = allMdc.map { it() }
            // Pairs are put in list order, so if a per-call supplier repeats a fixed key, the
            // per-call value is the one in the MDC while logging.
            entries.forEach { (k, v) ->
                MDC.put(k, v)
            }
            // The message lambda runs only here; a null result is logged as the text "null".
            logger.trace(marker, msg.invoke().toString())
            // Removal goes by key only, so a key is cleared from the MDC after the call even if it
            // held a value beforehand.
            entries.forEach { (k, _) ->
                MDC.remove(k)
            }
        }
    }

    /**
     * Same flow as the Array overload, but the per-call suppliers are appended without conversion.
     */
    fun tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        if (logger.isTraceEnabled) {
            val entries = allMdc.map { it() }
            entries.forEach { (k, v) ->
                MDC.put(k, v)
            }
            logger.trace(marker, msg.invoke().toString())
            entries.forEach { (k, _) ->
                MDC.remove(k)
            }
        }
    }
    fun tracex(
        marker: Marker?,
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        val allMdc = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            val entries = allMdc.map { it() }
            entries.forEach { (k, v) ->
                MDC.put(k, v)
            }
            // The throwable is passed as the last argument, so the wrapped logger records it with
            // the message.
            logger.trace(marker, msg.invoke().toString(), ex)
            entries.forEach { (k, _) ->
                MDC.remove(k)
            }
        }
    }

    fun tracex(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        val allMdc = pairs + mdc
        if (logger.isTraceEnabled) {
            val entries = allMdc.map { it() }
            entries.forEach { (k, v) ->
                MDC.put(k, v)
            }
            logger.trace(marker, msg.invoke().toString(), ex)
            entries.forEach { (k, _) ->
                MDC.remove(k)
            }
        }
    }

    /**
     * These overrides do not call the wrapped logger directly; each wraps its arguments in an
     * object and hands that to another trace call.
     */
    override fun trace(msg: String?) {
        trace(TraceMessage(msg))
    }

    override fun trace(format: String?, arg: Any?) {
        trace(TraceMessageWithArgument(format, arg))
    }


    override fun trace(format: String?, arg1: Any?, arg2: Any?) {
        trace(TraceMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun trace(format: String?, vararg arguments: Any?) {
        trace(TraceMessageWithArguments(format, arguments))
    }

    /**
     * Here the throwable is passed first and the wrapped message second.
     */
    override fun trace(msg: String?, t: Throwable?) {
        trace(t, TraceMessageWithThrowable(msg))
    }

    override fun trace(marker: Marker?, msg: String?) {
        trace(marker, MarkedTraceMessage(msg))
    }

    override fun trace(marker: Marker?, format: String?, arg: Any?) {
        trace(marker, MarkedTraceMessageWithArgument(format, arg))
    }


    override fun trace(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        trace(marker, MarkedTraceMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun trace(marker: Marker?, format: String?, vararg arguments: Any?) {
        trace(marker, MarkedTraceMessageWithArguments(format, arguments))
    }

    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        trace(marker, t, MarkedTraceMessageWithThrowable(msg))
    }

    /**
     * The debug methods have no level check, so every supplier and the message lambda run on every
     * call, even when debug is disabled.
     */
    fun debug(msg: () -> Any?) {
        val allMdc = pairs
        val entries = allMdc.map { it() }
        entries.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.debug(msg.invoke().toString())
        entries.forEach { (k, _) ->
            MDC.remove(k)
        }
    }

    fun debug(ex: Throwable?, msg: () -> Any?) {
        val allMdc = pairs
        val entries = allMdc.map { it() }
        entries.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.debug(msg.invoke().toString(), ex)
        entries.forEach { (k, _) ->
            MDC.remove(k)
        }
    }

    /**
     * Array suppliers are converted to a list and appended after the fixed ones.
     */
    fun debug(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc.toList()
        val entries = allMdc.map { it() }
        entries.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.debug(msg.invoke().toString())
        entries.forEach { (k, _) ->
            MDC.remove(k)
        }
    }
    fun debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdc = pairs + mdc
        val entries = allMdc.map { it() }
        entries.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.debug(msg.invoke().toString())
        entries.forEach { (k, _) ->
            MDC.remove(k)
        }
    }
    fun debug(
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        // Combines the per-call Array suppliers with an exception that is logged along with the
        // message.
        val allMdc= pairs + mdc.toList()
        val entries = allMdc.map { it() }
        entries.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.debug(msg.invoke().toString(), ex)
        entries.forEach { (k, _) ->
            MDC.remove(k)
        }
    }
}
