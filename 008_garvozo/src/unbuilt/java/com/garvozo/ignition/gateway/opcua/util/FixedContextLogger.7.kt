/*
 * Wraps an SLF4J Logger so that info and warn calls run with MDC entries set. Each call evaluates
 * the instance's fixed pair suppliers plus any per-call suppliers, puts the results into MDC,
 * forwards the message, then removes those keys. Suppliers and the message lambda are evaluated on
 * every call, so the values reflect state at log time. The String-based Logger overrides pass
 * wrapped arguments to single-argument info overloads.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

// Logger that puts a fixed set of MDC pairs around every call it forwards to the wrapped logger.
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    private val logger: Logger,
) : Logger {
    /**
     * Fixed suppliers come first and per-call ones after, so for a key produced by both, the
     * per-call value is the one in MDC while logging, because MDC.put overwrites.
     */
    fun info(marker: Marker?, ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        // The local list shadows the field, and each supplier is invoked exactly once here, so the
        // same keys are used for both put and remove.
        val pairs = (pairs + mdc.asList()).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        // msg() runs after the puts, so it sees the context. Its result is turned into a String by
        // the template, giving "null" for a null result.
        logger.info(marker, "${msg()}", ex)
        // Removal deletes each key outright, so an MDC value set for that key before this call is
        // gone afterwards, not restored.
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    /**
     * Same as the vararg form, but takes the per-call suppliers as an existing list.
     */
    fun info(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val pairs = (pairs + mdc).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.info(marker, "${msg()}", ex)
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }
    /**
     * Each override here wraps its arguments in a message object and hands it to an info overload;
     * none calls the wrapped logger directly.
     */
    override fun info(msg: String?) = info(InfoMessage(msg))

    override fun info(format: String?, arg: Any?) = info(InfoMessageWithArgument(format, arg))

    override fun info(format: String?, arg1: Any?, arg2: Any?) = info(InfoMessageWithTwoArguments(format, arg1, arg2))

    override fun info(format: String?, vararg arguments: Any?) = info(InfoMessageWithArguments(format, arguments))

    override fun info(msg: String?, t: Throwable?) = info(t, InfoMessageWithThrowable(msg))

    override fun info(marker: Marker?, msg: String?) = info(marker, MarkedInfoMessage(msg))

    override fun info(marker: Marker?, format: String?, arg: Any?) = info(marker, MarkedInfoMessageWithArgument(format, arg))

    override fun info(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) = info(marker, MarkedInfoMessageWithTwoArguments(format, arg1, arg2))

    override fun info(marker: Marker?, format: String?, vararg arguments: Any?) = info(marker, MarkedInfoMessageWithArguments(format, arguments))

    override fun info(marker: Marker?, msg: String?, t: Throwable?) = info(marker, t, MarkedInfoMessageWithThrowable(msg))

    /**
     * Uses only the fixed suppliers, with no per-call pairs.
     */
    fun warn(msg: () -> Any?) {
        val pairs = pairs.map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}")
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    fun warn(ex: Throwable?, msg: () -> Any?) {
        val pairs = pairs.map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}", ex)
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    /**
     * Called with no suppliers, this behaves like the plain warn(msg) form.
     */
    fun warn(vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        val pairs = (pairs + mdc.asList()).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}")
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    fun warn(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val pairs = (pairs + mdc).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}")
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    fun warn(ex: Throwable?, vararg mdc: () -> Pair<String, String>, msg: () -> Any?) {
        val pairs = (pairs + mdc.asList()).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}", ex)
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    fun warn(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val pairs = (pairs + mdc).map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn("${msg()}", ex)
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }

    /**
     * The marker, including null, is forwarded unchanged to the wrapped logger.
     */
    fun warn(marker: Marker?, msg: () -> Any?) {
        val pairs = pairs.map { it() }
        pairs.forEach { (k, v) ->
            MDC.put(k, v)
        }
        logger.warn(marker, "${msg()}")
        pairs.forEach { (k,_) ->
            MDC.remove(k)
        }
    }
}
