/*
 * Splits NodeId string identifiers of the form "[device]address" into NodeDeviceAddress values and
 * caches each successful parse per NodeId in one bounded Guava cache.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import java.util.regex.Pattern

// Matches identifiers of the form "[deviceName]address".
val XNI_PATTERN: Pattern = "\\[(.+?)[,.*]*?](.*)".toPattern()

/**
 * Holds at most 0x4000 (16384) entries, with eviction by size.
 */
val NDA_CACHE: Cache<NodeId, NodeDeviceAddress> = CacheBuilder.newBuilder()
    .maximumSize(0x4000)
    .build()

/**
 * Returns null when the identifier is not a String (matcher(null) throws) or does not match; Guava
 * stores no failed load, so such ids are parsed again on every call.
 */
fun NodeId.parseNda(): NodeDeviceAddress? {
    return try {
        return NDA_CACHE.get(this) {
            val localName = identifier as? String
            val matcher = XNI_PATTERN.matcher(localName)

            if (matcher.matches()) {
                // For "[PLC1,]N7:0" the lazy groups stop at the first ']' and drop the trailing
                // comma, giving device "PLC1" and address "N7:0".
                val deviceName = matcher.group(1)
                val address = matcher.group(2)

                NodeDeviceAddress(this, deviceName, address)
            } else {
                throw Exception()
            }
        }
    } catch (ignored: Exception) {
        null
    }
}
