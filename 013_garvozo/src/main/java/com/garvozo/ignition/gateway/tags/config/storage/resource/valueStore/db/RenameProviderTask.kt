/*
 * Renames a provider in the stored rows by running one update built from the lowercased old and
 * new names. It returns true when the update does not throw.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Connection

internal class RenameProviderTask(private val oldName: String, private val newName: String) : (Connection) -> Boolean {
    override fun invoke(conn: Connection): Boolean {
        conn.createStatement().use { stmt ->
            stmt.executeUpdate(
                DbTagValueStoreTableHelper.renameProviderQuery(
                    oldName.lowercase(),
                    newName.lowercase(),
                ),
            )
            return true
        }
    }
}
