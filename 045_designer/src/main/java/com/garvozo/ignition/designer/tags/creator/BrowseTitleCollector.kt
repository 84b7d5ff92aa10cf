package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each browse title above the browse panel; a null title removes the header.
 */
internal class BrowseTitleCollector(
    private val panel: MainStagingPanel,
) : FlowCollector<String?> {
    /**
     * Called once per title, in order; a null title is passed on unchanged.
     */
    override suspend fun emit(value: String?) {
        panel.setBrowseHeader(value)
    }
}
