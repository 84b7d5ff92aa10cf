/*
 * Maps each tab selection from the import browse panel to a fixed, non-localized tab label and
 * passes that label to the wrapped string collector.
 */
package com.garvozo.ignition.designer.tags.import_

import kotlinx.coroutines.flow.FlowCollector

internal class TabSelectionTitleCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<ImportBrowsePanel.TabSelection> {
    
    override suspend fun emit(value: ImportBrowsePanel.TabSelection) {
        val tabName =
            when (value) {
                ImportBrowsePanel.TabSelection.TAGS -> "Tags"
                ImportBrowsePanel.TabSelection.UDT_DEFINITIONS -> "UDTs"
            }
        collector.emit(tabName)
    }
}
