/*
 * Maps an IndexRange to its range string, as a Function that Optional.map can take.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.util.IndexRange

import java.util.function.Function

internal object IndexRangeToRange : Function<IndexRange, String> {
    override fun apply(it: IndexRange): String {
        return it.range
    }
}
