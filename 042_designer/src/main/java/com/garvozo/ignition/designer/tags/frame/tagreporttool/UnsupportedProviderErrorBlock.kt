/*
 * Runs as a coroutine block that tells the user the dialog's provider can't be queried, then
 * disposes of the dialog.
 */
package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.util.gui.ErrorUtil

import kotlinx.coroutines.CoroutineScope

internal class UnsupportedProviderErrorBlock(
    private val dialog: TagReportToolDialog
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ErrorUtil.showError("Provider [${dialog.providerName}] doesn't support querying.")
        dialog.dispose()
    }
}
