/*
 * A suspend function object that sends a browse result's quality to the session as staged details.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.common.TagCreatorUtil
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import kotlinx.coroutines.CoroutineScope

internal class BrowseQualityEmitter(
    private val session: TagCreatorSession,
    private val results: Results<NodeDescription>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the quality field is set, as a one-element list; other StagedDetails fields take
        // their defaults.
        session._stagedDetails.emit(TagCreatorUtil.StagedDetails(quality = listOf(results.resultQuality)))
    }
}
