/*
 * Deletes every row of TAG_VALUE_STORE with one plain statement and returns true when no exception
 * is thrown.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Connection

internal object DeleteAllValuesTask : (Connection) -> Boolean {
    override fun invoke(conn: Connection): Boolean {
        conn.createStatement().use {
            it.executeUpdate("DELETE from TAG_VALUE_STORE;")
            return true
        }
    }
}
