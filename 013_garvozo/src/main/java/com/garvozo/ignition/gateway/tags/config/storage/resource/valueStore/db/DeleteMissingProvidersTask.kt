/*
 * Deletes stored values whose provider is not in the given set, comparing against each provider
 * name in lowercase.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Connection

internal class DeleteMissingProvidersTask(private val validProviders: Set<String>) : (Connection) -> Boolean {

    override fun invoke(conn: Connection): Boolean {
        // Parameters are bound from index 1 in the set's iteration order, and each name is
        // lowercased first.
        conn.prepareStatement(DbTagValueStoreTableHelper.deleteMissingProvidersQuery(validProviders)).use { ps ->
            validProviders.forEachIndexed { index, provider -> ps.setString(index + 1, provider.lowercase()) }

            ps.executeUpdate()
        }
        return true
    }
}
