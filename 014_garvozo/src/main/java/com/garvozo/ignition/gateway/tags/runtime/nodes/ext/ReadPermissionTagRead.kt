/*
 * Adapts the gateway tag manager's asynchronous read to a function of a path list and a security
 * context, so callers can hold it as a plain function value.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager
import java.util.concurrent.CompletableFuture

/**
 * Reads the paths through the tag manager with the given security context.
 */
internal class ReadPermissionTagRead(private val tagManager: GatewayTagManager) :
    (List<TagPath>, SecurityContext) -> CompletableFuture<List<QualifiedValue>> {
    /**
     * Both arguments are passed on unchanged, so the values, their order and any failure all come
     * from readAsync's future.
     */
    override fun invoke(paths: List<TagPath>, securityContext: SecurityContext): CompletableFuture<List<QualifiedValue>> =
        tagManager.readAsync(paths, securityContext)
}
