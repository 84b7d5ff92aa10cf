/*
 * Suspending block that closes the given tag creator session when run; the scope argument goes
 * unused.
 */
package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

internal class CloseSessionBlock(
    private val session: TagCreatorSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.close()
    }
}
