package com.garvozo.ignition.designer.tags.editing.dialog

/**
 * Runs the edit action of a detail panel when its pencil button is clicked.
 */
internal class EditActionClickHandler(private val action: Runnable) : () -> Unit {
    /**
     * Runs on the calling thread; anything the action throws reaches the caller.
     */
    override fun invoke() {
        action.run()
    }
}
