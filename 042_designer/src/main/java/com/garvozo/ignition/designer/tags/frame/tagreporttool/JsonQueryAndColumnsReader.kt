/*
 * Suspends until the panel's view model yields its first query-and-columns JSON, returning null if
 * that flow ends without a value.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

internal class JsonQueryAndColumnsReader(private val panel: SearchFiltersPanel) :
    suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return panel.vm.jsonQueryAndColumns.firstOrNull()
    }
}
