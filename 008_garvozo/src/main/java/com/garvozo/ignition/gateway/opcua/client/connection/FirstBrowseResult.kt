/*
 * Maps a BrowseResponse to its first BrowseResult, usable wherever a java Function is expected.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import java.util.function.Function

import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResponse
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseResult

internal object FirstBrowseResult : Function<BrowseResponse, BrowseResult> {
    override fun apply(response: BrowseResponse): BrowseResult {
        // Null or empty results throw here; later results are dropped.
        return response.results!![0]
    }
}
