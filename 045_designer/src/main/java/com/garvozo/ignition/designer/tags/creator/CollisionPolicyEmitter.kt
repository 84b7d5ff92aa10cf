package com.garvozo.ignition.designer.tags.creator

import kotlinx.coroutines.CoroutineScope

// Publishes the collision policy key picked in the combo box.
internal class CollisionPolicyEmitter(
    private val panel: MainStagingPanel.ImportActionPanel,
    private val key: String
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is unused; each call emits the key once.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // emit suspends until collectors of the flow accept the key, so this runs inside a
        // coroutine rather than a Swing listener.
        panel._collisionPolicy.emit(key)
    }
}
