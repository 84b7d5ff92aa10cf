/*
 * A suspend function object that asks the session to commit its staged changes, using nothing from
 * the scope it receives.
 */
package com.garvozo.ignition.designer.tags.creator

import com.garvozo.ignition.common.TagCreatorUtil
import kotlinx.coroutines.CoroutineScope

internal class CommitStagingBlock(
    private val session: TagCreatorSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.modifyStaging(TagCreatorUtil.Modify.Commit)
    }
}
