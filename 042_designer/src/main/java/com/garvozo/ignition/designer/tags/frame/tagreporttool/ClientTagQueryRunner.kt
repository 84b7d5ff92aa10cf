package com.garvozo.ignition.designer.tags.frame.tagreporttool

import com.garvozo.ignition.client.tags.model.ClientTagManager
import com.garvozo.ignition.common.browsing.Results
import com.garvozo.ignition.common.tags.browsing.NodeDescription
import com.garvozo.ignition.common.tags.query.AbstractTagQueryRunner
import com.garvozo.ignition.common.tags.query.TagQuery
import com.garvozo.ignition.common.tags.query.TagQueryFilter
import com.garvozo.ignition.common.util.LoggerEx

/**
 * Runs tag queries from the designer through the client tag manager.
 */
class ClientTagQueryRunner(private val tagManager: ClientTagManager) : AbstractTagQueryRunner() {

    /**
     * The filter goes unchanged to the tag manager for the given provider.
     */
    override fun queryPage(provider: String, filter: TagQueryFilter): Results<NodeDescription> =
        tagManager.query(provider, filter)

    companion object {
        private val log: LoggerEx = LoggerEx.newBuilder().build(ClientTagQueryRunner::class.java)

        /**
         * Whether [provider] answers tag queries: a query for a single tag must come back without
         * a bad quality. Blocks until the provider answers.
         */
        fun validateProvider(tagManager: ClientTagManager, provider: String): Boolean = try {
            // An empty query capped at one result, so the check fetches at most a single tag.
            val filter = TagQueryFilter.newQuery(TagQuery.newBuilder().build()).apply { maxResults = 1 }
            val quality = tagManager.query(provider, filter).resultQuality
            // A result with no quality counts as a working provider.
            quality == null || !quality.isBadOrError
        } catch (e: Exception) {
            // Any exception means the provider is treated as unable to query. It is logged only at
            // debug level.
            log.debugf("Provider '%s' does not support tag queries: %s", provider, e.message)
            false
        }
    }
}
