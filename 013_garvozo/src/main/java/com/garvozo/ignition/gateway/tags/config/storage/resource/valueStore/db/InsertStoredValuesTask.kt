/*
 * Adds each stored value to a JDBC batch on one prepared insert, runs that batch once, and returns
 * only the values the helper accepted.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import java.sql.Connection

internal class InsertStoredValuesTask(
    private val storedValues: List<StoredValue>,
    private val helper: DbTagValueStoreTableHelper,
) : (Connection) -> MutableList<StoredValue> {
    override fun invoke(conn: Connection): MutableList<StoredValue> {
        val updatedValues: MutableList<StoredValue> = mutableListOf()

        conn.prepareStatement(DbTagValueStoreTableHelper.INSERT_TAG_VALUE).use { stmt ->
            storedValues.forEach { storedValue ->
                if (helper.addValueToBatch(stmt, storedValue)) {
                    updatedValues.add(storedValue)
                }
            }

            // The batch runs once, after every value has been offered, and its update counts are
            // not used.
            stmt.executeBatch()
        }

        return updatedValues
    }
}
