/*
 * Adapts the gateway tag manager's subscribe call to a function of one path and one listener,
 * keeping only the manager it was built with.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.model.event.TagChangeListener
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import java.util.concurrent.CompletableFuture

/**
 * Subscribes the listener to the path through the tag manager.
 */
internal class ReadPermissionTagSubscribe(private val tagManager: GatewayTagManager) :
    (TagPath, TagChangeListener) -> CompletableFuture<Void> {
    /**
     * The returned future is the manager's own, so completion and any failure come from
     * subscribeAsync.
     */
    override fun invoke(path: TagPath, listener: TagChangeListener): CompletableFuture<Void> =
        tagManager.subscribeAsync(path, listener)
}
