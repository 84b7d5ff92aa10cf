/*
 * Parses OPC UA node ids whose string identifier looks like "[device]address" into
 * NodeDeviceAddress values and keeps them in a shared Guava cache sized and expired by system
 * properties. looksLikeDeviceSyntax checks the same bracket rule without building anything.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

/**
 * Long.getLong falls back to 60000 ms and one million entries when a property is unset or not a
 * valid long.
 */
private val CACHE_EXPIRATION_MILLIS = java.lang.Long.getLong("ignition.opcua.ndaCacheExpirationMillis", 60_000L)

private val CACHE_MAX_SIZE = java.lang.Long.getLong("ignition.opcua.ndaCacheMaxSize", 1_000_000L)

internal val NDA_CACHE: Cache<NodeId, NodeDeviceAddress> = CacheBuilder.newBuilder()
    .expireAfterAccess(CACHE_EXPIRATION_MILLIS, TimeUnit.MILLISECONDS)
    .maximumSize(CACHE_MAX_SIZE)
    .build()

// Device syntax is "[deviceName]address".
internal fun looksLikeDeviceSyntax(s: String): Boolean {
    if (s.isEmpty() || s[0] != '[')
        return false
    val closeBracket = s.indexOf(']', 1)
    // This requires a non-empty device name: "[Dev1]x" finds ] at 5 and passes, "[]x" finds it at
    // 1 and fails, and a missing ] gives -1.
    return closeBracket >= 2
}

fun NodeId.parseNda(): NodeDeviceAddress? {
    return try {
        NDA_CACHE.get(this) {
            val xni = identifier as? String

            if (xni == null || xni.isEmpty() || xni[0] != '[') {
                throw IllegalArgumentException()
            }

            val closeBracket = xni.indexOf(']', 1)
            if (closeBracket < 2) {
                throw IllegalArgumentException()
            }

            val deviceName = xni.substring(1, closeBracket)
            val address = xni.substring(closeBracket + 1)

            return@get NodeDeviceAddress(this, deviceName, address)
        }
    } catch (e: Exception) {
        // Guava wraps loader failures, and this catch turns them into null; failed ids are not
        // cached, so they are parsed again on each call.
        null
    }
}
