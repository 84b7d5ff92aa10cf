/*
 * Deletes one provider's rows for a list of paths, splitting the paths into batches of
 * helper.deleteWindowSize and running one prepared delete per batch.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Connection

internal class DeletePathsTask(
    private val paths: List<String>,
    private val helper: DbTagValueStoreTableHelper,
    private val provider: String,
) : (Connection) -> Boolean {

    override fun invoke(conn: Connection): Boolean {
        // Equal size and step give windows that never overlap, and partialWindows keeps the tail.
        // For example, 5 paths with size 2 give batches of 2, 2 and 1, while an empty list runs no
        // statement.
        paths.windowed(
            size = helper.deleteWindowSize,
            step = helper.deleteWindowSize,
            partialWindows = true,
        ).forEach { currBatch ->
            conn.prepareStatement(DbTagValueStoreTableHelper.deletePathsQuery(currBatch.size)).use { ps ->
                ps.setString(1, provider.lowercase())
                // parameter 1 is the provider, the paths follow it
                currBatch.forEachIndexed { index, path -> ps.setString(index + 2, path.lowercase()) }
                ps.executeUpdate()
            }
        }

        return true
    }
}
