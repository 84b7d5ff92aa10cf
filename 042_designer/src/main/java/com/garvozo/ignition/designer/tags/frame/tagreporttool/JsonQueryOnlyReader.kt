/*
 * Reads the first value of the panel view model's query-only JSON flow, or null when the flow
 * completes without emitting.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

internal class JsonQueryOnlyReader(
    private val panel: SearchFiltersPanel,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return panel.vm.jsonQueryOnly.firstOrNull()
    }
}
