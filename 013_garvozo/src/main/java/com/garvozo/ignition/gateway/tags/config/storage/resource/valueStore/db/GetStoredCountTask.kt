/*
 * Counts the rows in TAG_VALUE_STORE on a statement the caller supplies and returns the first
 * column of the first row.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import java.sql.Statement

internal object GetStoredCountTask : (Statement) -> Int {
    override fun invoke(stmt: Statement): Int =
        stmt.executeQuery("select count(*) from TAG_VALUE_STORE;").use { rs ->
            rs.next()
            rs.getInt(1)
        }
}
