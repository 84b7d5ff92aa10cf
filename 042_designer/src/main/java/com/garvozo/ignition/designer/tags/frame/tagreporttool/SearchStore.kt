package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.rpc.PlatformRpcInstances
import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.common.tags.query.TagReportSearch
import com.garvozo.ignition.designer.tags.frame.tagreporttool.results.TagReportColumnConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The columns of the report in the open dialog, and the reports saved on the gateway. The saved
 * reports are read and written through the tag provider RPC; each change reads the list again.
 */
class SearchStore(
    @Suppress("unused") private val tagManager: ClientTagManager,
    columns: List<TagReportColumnConfig>,
) {
    /**
     * Starts from the given columns; setColumns replaces the whole list.
     */
    private val _columns = MutableStateFlow(columns)
    val columns: StateFlow<List<TagReportColumnConfig>> = _columns.asStateFlow()

    private val _savedSearches = MutableStateFlow<List<TagReportSearch>>(emptyList())
    val savedSearches: StateFlow<List<TagReportSearch>> = _savedSearches.asStateFlow()

    fun setColumns(newColumns: List<TagReportColumnConfig>) {
        _columns.value = newColumns
    }

    /**
     * Reads the saved reports from the gateway. Blocks until it answers.
     *
     * @throws IllegalStateException when the gateway reports a bad quality
     */
    fun refresh() {
        val results = PlatformRpcInstances.TAG_PROVIDER_RPC.getTagReportSearches()
        // A null quality counts as success; a bad quality throws and the saved list keeps its old
        // value.
        results.resultQuality?.takeIf { it.isBadOrError }?.let {
            throw IllegalStateException(it.diagnosticMessage ?: it.toString())
        }
        // Sorted by name ignoring case, e.g. "alpha", "Beta", "gamma"; null results become an
        // empty list.
        _savedSearches.value = results.results?.sortedBy { it.name.lowercase() } ?: emptyList()
    }

    /**
     * Saves [search] on the gateway, replacing a saved report of the same name, and reads the list
     * again.
     */
    fun save(search: TagReportSearch) = update(search, false)

    fun delete(search: TagReportSearch) = update(search, true)

    private fun update(search: TagReportSearch, delete: Boolean) {
        // Save and delete share one RPC; the flag picks deletion.
        val quality = PlatformRpcInstances.TAG_PROVIDER_RPC.updateTagReportSearch(search, delete).resultQuality
        if (quality != null && quality.isBadOrError) {
            throw IllegalStateException(quality.diagnosticMessage ?: quality.toString())
        }
        // The list is read again only after a good quality, so a failure here throws even though
        // the change was applied.
        refresh()
    }
}
