package com.garvozo.ignition.designer.ext

import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Wraps Ignition's [ClientProgressManager.setUIPaused]: pauses the UI, runs [block], then unpauses the UI.
 */
internal suspend fun <T> pauseUi(
    block: suspend () -> T
): T {
    // setUIPaused is called on the Main dispatcher, while block runs in the caller's context.
    withContext(Dispatchers.Main) {
        ClientProgressManager.getInstance().setUIPaused(true)
    }

    // The unpause step below runs even if block throws or is cancelled.
    try {
        return block()
    } finally {
        withContext(NonCancellable + Dispatchers.Main) {
            ClientProgressManager.getInstance().setUIPaused(false)
        }
    }
}
