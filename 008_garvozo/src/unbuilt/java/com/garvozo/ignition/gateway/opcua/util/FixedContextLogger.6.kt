/*
 * Logs through a wrapped SLF4J logger while setting MDC entries for the length of each call. Every
 * info overload runs the stored pair suppliers, plus any extra ones passed in, and puts each key
 * and value into the MDC. It then renders the message lambda, logs it at info level and removes
 * those same keys. The two debug overrides only repackage their arguments and pass them to other
 * debug overloads.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker

/**
 * Wraps a [logger] and includes [pairs] in MDC for each log message
 */
class FixedContextLogger(
    private val pairs: List<() -> Pair<String, String>>,
    private val logger: Logger
) : Logger {
    /**
     * Wraps the format and argument array together and hands them, with the same marker, to the
     * two-argument debug overload.
     */
    override fun debug(marker: Marker?, format: String?, vararg arguments: Any?) {
        debug(marker, MarkedDebugMessageWithArguments(format, arguments))
    }

    /**
     * Moves the throwable ahead of the wrapped message when calling the three-argument debug
     * overload.
     */
    override fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        debug(marker, t, MarkedDebugMessageWithThrowable(msg))
    }

    /**
     * The suppliers run again on each call, so values can change between messages. The message
     * lambda runs only after the entries are set, and a null result is logged as the text "null".
     */
    fun info(msg: () -> Any?) {
        val dynamicMDCs = pairs.map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(msg().toString())
        // Removes by key only the entries this call put.
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(ex: Throwable?, msg: () -> Any?) {
        val dynamicMDCs = pairs.map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(msg().toString(), ex)
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // The fixed pairs go in first and the extra ones after, so on a shared key the extra value
        // wins. For example, ("node","a") from pairs and ("node","b") from mdc log with node=b.
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(msg().toString())
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(msg().toString())
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        // Passing the throwable as the last argument makes SLF4J log it as the exception rather
        // than as a format argument.
        logger.info(msg().toString(), ex)
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(msg().toString(), ex)
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    /**
     * The marker is passed to the logger unchanged, so marker-based filtering still applies.
     */
    fun info(marker: Marker?, msg: () -> Any?) {
        val dynamicMDCs = pairs.map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(marker, msg().toString())
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val dynamicMDCs = pairs.map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(marker, msg().toString(), ex)
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    fun info(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(marker, msg().toString())
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

    /**
     * Works the same as the array form above.
     */
    fun info(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val dynamicMDCs = (pairs + mdc).map { it() }
        dynamicMDCs.forEach { (key, value) -> MDC.put(key, value) }
        logger.info(marker, msg().toString())
        dynamicMDCs.forEach { (key) -> MDC.remove(key) }
    }

}
