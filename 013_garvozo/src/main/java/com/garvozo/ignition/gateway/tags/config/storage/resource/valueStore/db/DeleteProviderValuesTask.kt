/*
 * Deletes all rows for one provider by passing the lowercased name into the query builder, with no
 * bound parameters.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Connection

internal class DeleteProviderValuesTask(private val provider: String) : (Connection) -> Boolean {
    override fun invoke(conn: Connection): Boolean {
        conn.prepareStatement(DbTagValueStoreTableHelper.deleteProviderValuesQuery(provider.lowercase())).use {
            it.executeUpdate()
        }

        return true
    }
}
