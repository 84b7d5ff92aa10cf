/*
 * Collects warnings from a flow and shows each one with ErrorUtil, switching to the main
 * dispatcher first, whatever context the flow is collected on.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.util.gui.ErrorUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Shows each collected warning on the main dispatcher
class ShowWarningCollector : FlowCollector<TagReportToolViewModel.Warning> {
    override suspend fun emit(value: TagReportToolViewModel.Warning) {
        withContext(Dispatchers.Main) {
            ErrorUtil.showWarning(value.message, value.title)
        }
    }
}
