/*
 * Turns NodeId string identifiers of the form "[device]address" into NodeDeviceAddress values,
 * caching each successful parse by NodeId for up to 16384 entries.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

import java.util.regex.Pattern

import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId

// Matches "[deviceName]address" style identifiers.
val XNI_PATTERN: Pattern = """\[(.+?)[,.*]*?](.*)""".toRegex().toPattern()

val NDA_CACHE: Cache<NodeId, NodeDeviceAddress> = CacheBuilder.newBuilder()
    .maximumSize(16384)
    .build<NodeId, NodeDeviceAddress>()

fun NodeId.parseNda(): NodeDeviceAddress? = try {
    // Guava does not cache a loader that throws, so an unparseable NodeId is parsed again on every
    // call and yields null each time.
    NDA_CACHE.get(this) {
        val matcher = when (val identifier = identifier) {
            is String -> XNI_PATTERN.matcher(identifier)
            else -> null
        }
        // For "[PLC1]40001", group 1 is "PLC1" and group 2 is "40001".
        if (matcher?.matches() == true) {
            val deviceName = matcher.group(1)
            val address = matcher.group(2)

            NodeDeviceAddress(this, deviceName, address)
        } else {
            throw Exception()
        }
    }
} catch (e: Exception) {
    null
}
