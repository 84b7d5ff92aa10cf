package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Shows each staging description in the provider label above the staging panel.
 */
internal class StagingDescriptionCollector(
    private val panel: MainStagingPanel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The label is set on the main dispatcher, whatever dispatcher the flow is collected on.
        withContext(Dispatchers.Main) {
            panel.providerLabel.text = value
        }
    }
}
