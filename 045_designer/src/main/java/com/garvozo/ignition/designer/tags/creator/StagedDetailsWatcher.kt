/*
 * Collects the session's staged details until the flow ends, passing each value to the import
 * action panel and showing every bad or error quality to the user.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.client.util.gui.ErrorUtil
import com.garvozo.ignition.common.TagCreatorUtil.SessionInfo
import com.garvozo.ignition.common.model.values.QualityCode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect

internal class StagedDetailsWatcher(
    private val session: TagCreatorSession,
    private val importActionPanel: MainStagingPanel.ImportActionPanel,
    private val sessionInfo: SessionInfo,
    private val mainPanel: MainStagingPanel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.stagedDetails.collect { details ->
            importActionPanel.setDetails(sessionInfo, details)
            // Only qualities that are bad or error are kept, so an all-good update shows no
            // messages.
            val errors = details.quality.filter(QualityCode::isBadOrError)
            if (errors.isNotEmpty()) {
                // Show each bad quality to the user, ordered by its text
                errors.map(QualityCode::toString).sorted().forEach(ErrorUtil::showError)
            }
            // The dialog closes only when exactly one such quality exists and it is an error; with
            // two or more, it stays open.
            if (errors.size == 1 && errors.first().isError()) {
                mainPanel.dialog.closeDialog()
            }
        }
    }
}
