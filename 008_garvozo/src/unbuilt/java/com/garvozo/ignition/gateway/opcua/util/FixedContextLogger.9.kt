/*
 * Wraps an slf4j Logger so that error calls run with a fixed set of MDC key/value pairs, plus
 * optional per-call pairs, present in the current thread's MDC. The constructor pairs are kept as
 * zero-argument functions and called again on every log call, then merged with any per-call
 * functions. Each lambda-taking error overload puts the merged pairs into the MDC, calls msg and
 * passes its toString to the wrapped logger, then removes the same keys. The name and level checks
 * delegate straight to the wrapped logger.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

class FixedContextLogger(
    val logger: Logger,
    vararg mdc: Pair<String, String>
) : Logger {
    /**
     * Fixed pairs always come first in each merged list, so a per-call pair with the same key is
     * put later and its value is the one the log call sees.
     */
    private val pairs: List<() -> Pair<String, String>> = mdc.map { FixedPairSupplier(it) }

    // Each overload resolves the fixed and extra MDC pairs, puts them into the MDC
    // for the duration of the log call and removes them again afterwards.
    fun error(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // Array extras are turned into a List so they can be appended to the fixed list; every
        // supplier is called here, before anything is put into the MDC.
        val mdcPairs = (pairs + mdc.toList()).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        // msg is called only after the MDC is filled, so the message lambda runs with the pairs in
        // place; a null result becomes the text "null" through Kotlin's toString on Any?.
        logger.error(msg().toString(), ex)
        // Keys are removed rather than restored, so a value that was already in the MDC under the
        // same key before this call is gone afterwards.
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val mdcPairs = (pairs + mdc).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, msg: () -> Any?) {
        // With no per-call pairs only the fixed ones are used, so a logger built with two
        // constructor pairs makes exactly two MDC.put calls here.
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val mdcPairs = (pairs + mdc.toList()).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val mdcPairs = (pairs + mdc).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val mdcPairs = (pairs + mdc.toList()).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val mdcPairs = (pairs + mdc).map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    override fun getName(): String = logger.name

    /**
     * Level checks skip the MDC handling entirely: no supplier is called and nothing is put into
     * the MDC.
     */
    override fun isTraceEnabled(): Boolean = logger.isTraceEnabled
    override fun isTraceEnabled(marker: Marker?): Boolean = logger.isTraceEnabled(marker)

    override fun isDebugEnabled(): Boolean = logger.isDebugEnabled
    override fun isDebugEnabled(marker: Marker?): Boolean = logger.isDebugEnabled(marker)

    override fun isInfoEnabled(): Boolean = logger.isInfoEnabled
    override fun isInfoEnabled(marker: Marker?): Boolean = logger.isInfoEnabled(marker)

    override fun isWarnEnabled(): Boolean = logger.isWarnEnabled
    override fun isWarnEnabled(marker: Marker?): Boolean = logger.isWarnEnabled(marker)

    override fun isErrorEnabled(): Boolean = logger.isErrorEnabled
    override fun isErrorEnabled(marker: Marker?): Boolean = logger.isErrorEnabled(marker)

    override fun error(msg: String?) = error(ErrorMessage(msg))
    override fun error(format: String?, arg: Any?) = error(ErrorMessageWithArgument(format, arg))
    override fun error(format: String?, arg1: Any?, arg2: Any?) = error(ErrorMessageWithTwoArguments(format, arg1, arg2))
    override fun error(format: String?, vararg arguments: Any?) = error(ErrorMessageWithArguments(format, arguments))
    override fun error(msg: String?, t: Throwable?) = error(t, ErrorMessageWithThrowable(msg))
    override fun error(marker: Marker?, msg: String?) = error(marker, MarkedErrorMessage(msg))
    override fun error(marker: Marker?, format: String?, arg: Any?) = error(marker, MarkedErrorMessageWithArgument(format, arg))
    override fun error(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) = error(marker, MarkedErrorMessageWithTwoArguments(format, arg1, arg2))
    override fun error(marker: Marker?, format: String?, vararg arguments: Any?) = error(marker, MarkedErrorMessageWithArguments(format, arguments))
    override fun error(marker: Marker?, msg: String?, t: Throwable?) = error(marker, t, MarkedErrorMessageWithThrowable(msg))
}
