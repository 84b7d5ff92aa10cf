/*
 * Turns a CompletableFuture into a suspending call that has a deadline, and clears a tag chooser's
 * model in a way that depends on which concrete panel type it is.
 */
package com.garvozo.ignition.designer.tags

import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

suspend fun <T> CompletableFuture<T>.suspend(timeout: Long, unit: TimeUnit): T =
    suspendCoroutine { continuation ->
        orTimeout(timeout, unit).whenComplete { result, err ->
            if (err == null) {
                continuation.resume(result)
            } else {
                continuation.resumeWithException(err)
            }
        }
    }

/**
 * Wipes out the model of the tag chooser.
 */
fun TagSelectionComponent.resetModel() {
    // Any other implementation matches neither branch and stays unchanged.
    when (this) {
        is TagSelectionTreePanel -> {
            resetRootModel()
        }

        is TagSelectionTreePanel.TSTabbedPanel -> {
            resetTagsPanelModel()
        }
    }
}
