package com.garvozo.ignition.designer.tags.frame.actions

/**
 * Reports a failed creation through [onError]; a successful one needs nothing more.
 */
internal class CreateTagResultHandler(private val onError: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Only a failure calls onError; success does nothing.
        if (!success) {
            onError()
        }
    }
}
