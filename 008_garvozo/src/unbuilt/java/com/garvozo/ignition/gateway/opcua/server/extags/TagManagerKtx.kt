/*
 * Suspending wrappers over TagManager's future-based reads and writes: the list forms await
 * readAsync or writeAsync, while the single-path forms wrap their arguments in one-element lists,
 * call the list form and take its first result. An empty security context is used when none is
 * passed.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagManager
import com.garvozo.ignition.common.tags.model.TagPath
import kotlinx.coroutines.future.await

suspend fun TagManager.read(
    tagPath: TagPath,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): QualifiedValue = this.read(listOf(tagPath), securityContext).get(0)


/**
 * await suspends without blocking a thread and rethrows any exception the future completes with.
 */
suspend fun TagManager.read(
    tagPaths: List<TagPath>,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): List<QualifiedValue> = this.readAsync(tagPaths, securityContext).await()

suspend fun TagManager.write(
    tagPath: TagPath,
    value: Any?,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): QualityCode = this.write(listOf(tagPath), listOf(value), securityContext).get(0)

suspend fun TagManager.write(
    tagPaths: List<TagPath>,
    values: List<Any?>,
    securityContext: SecurityContext = SecurityContext.emptyContext()
): List<QualityCode> = writeAsync(tagPaths, values, securityContext).await()
