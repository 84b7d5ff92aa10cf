/*
 * Adds suspending wrappers to TagManager that read or write tags by awaiting readAsync or
 * writeAsync. Each wrapper logs every path at trace level and the elapsed time at debug level. The
 * single-path overloads wrap their arguments in one-element lists, call the list versions and
 * return the first result.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagManager
import com.garvozo.ignition.common.tags.model.TagPath
import kotlinx.coroutines.future.await
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("TagManagerKtx")

/**
 * Takes element 0 of the returned list, so an empty result would throw IndexOutOfBoundsException.
 */
suspend fun TagManager.read(
    tagPath: TagPath,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): QualifiedValue = read(listOf(tagPath), securityContext)[0]

suspend fun TagManager.read(
    tagPaths: List<TagPath>,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): List<QualifiedValue> {

    // The guard skips building the joined per-path message when trace logging is off.
    if (logger.isTraceEnabled) {
        logger.trace(
            tagPaths.mapIndexed { i, tagPath ->
                "TagManager.read() tagPaths[$i]=$tagPath"
            }.joinToString(System.lineSeparator())
        )
    }

    // -- read the tags and compute duration
    val t0 = System.currentTimeMillis()
    // await suspends the coroutine until the future completes; if the future fails, the exception
    // is rethrown here and no timing is logged.
    val values = readAsync(tagPaths, securityContext).await()
    val t1 = System.currentTimeMillis()
    // Wall-clock milliseconds: for example, t0=1000 and t1=1042 give dt=42.
    val dt = t1 - t0

    // -- log duration
    if (logger.isDebugEnabled) {
        logger.debug("TagManager.read() tagPaths.size=${tagPaths.size} took ${dt}ms")
    }

    return values
}

suspend fun TagManager.write(
    tagPath: TagPath,
    value: Any?,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): QualityCode = write(listOf(tagPath), listOf(value), securityContext)[0]

suspend fun TagManager.write(
    tagPaths: List<TagPath>,
    values: List<Any?>,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): List<QualityCode> {

    if (logger.isTraceEnabled) {
        // zip stops at the shorter list, so if the sizes differ only the paired entries are
        // logged.
        logger.trace(
            tagPaths.zip(values).mapIndexed { i, (tagPath, value) ->
                "TagManager.write() tagPaths[$i]=$tagPath values[$i]=$value"
            }.joinToString(System.lineSeparator())
        )
    }

    // -- write the tags and compute duration
    val t0 = System.currentTimeMillis()
    val results = writeAsync(tagPaths, values, securityContext).await()
    val t1 = System.currentTimeMillis()
    val dt = t1 - t0

    // -- log duration
    if (logger.isDebugEnabled) {
        logger.debug("TagManager.write() tagPaths.size=${tagPaths.size} took ${dt}ms")
    }

    return results
}
