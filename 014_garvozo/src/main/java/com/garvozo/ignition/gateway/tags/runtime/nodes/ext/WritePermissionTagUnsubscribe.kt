/*
 * Adapts the gateway tag manager's unsubscribe call to a function of one path and one listener,
 * keeping only the manager it was built with.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import java.util.concurrent.CompletableFuture

/**
 * Unsubscribes the listener from the path through the tag manager.
 */
internal class WritePermissionTagUnsubscribe(private val tagManager: GatewayTagManager) :
    (TagPath, TagChangeListener) -> CompletableFuture<Void> {
    /**
     * The returned future is the manager's own, so completion and any failure come from
     * unsubscribeAsync.
     */
    override fun invoke(path: TagPath, listener: TagChangeListener): CompletableFuture<Void> =
        tagManager.unsubscribeAsync(path, listener)
}
