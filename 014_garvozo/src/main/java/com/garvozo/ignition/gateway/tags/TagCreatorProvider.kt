package com.garvozo.ignition.gateway.tags

import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.config.PropertySet
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.model.SecurityContext
import com.garvozo.ignition.common.tags.model.TagPath
import java.util.concurrent.CompletableFuture

/**
 * Entry points for editing and browsing a tag creator session identified by its key.
 */
interface TagCreatorProvider {
    /**
     * Modify a tag creator session with the given changes
     */
    fun creatorModify(session: String,
                      changes: PropertySet,
                      securityContext: SecurityContext
                     ): CompletableFuture<PropertySet>?

    /**
     * Browse the contents of the creation session at the given tag path
     */
    fun creatorBrowse(sessionKey: String,
                      tagPath: TagPath,
                      single: Boolean,
                      securityContext: SecurityContext
                     ): CompletableFuture<Results<NodeDescription>>
}
