package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

// Opens each node the strategy asks to edit in the dialog.
internal class EditNodeWatcher(
    private val strategy: BrowsePanelStrategy<*>,
    private val panel: MainStagingPanel
) : suspend (CoroutineScope) -> Unit {
    /**
     * panel.dialog is read once, when collection starts; the collector keeps that dialog.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Each emitted node opens an edit; collection runs until the enclosing scope is cancelled.
        strategy.editNode.collect(StagedNodeEditCollector(panel.dialog))
    }
}
