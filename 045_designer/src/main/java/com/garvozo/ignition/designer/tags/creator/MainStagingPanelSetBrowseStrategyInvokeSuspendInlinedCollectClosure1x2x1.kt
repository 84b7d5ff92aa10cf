package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each browse title above the browse panel; a null title removes the header.
 */
internal class MainStagingPanelSetBrowseStrategyInvokeSuspendInlinedCollectClosure1x2x1(
    private val panel: MainStagingPanel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        panel.setBrowseHeader(value)
    }
}
