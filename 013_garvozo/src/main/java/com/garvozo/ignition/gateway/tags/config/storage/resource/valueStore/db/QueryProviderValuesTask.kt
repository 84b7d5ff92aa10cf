/*
 * Reads every row for one provider, named in lowercase, into a list in result-set order. A
 * provider with no rows yields an empty list.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import java.sql.Statement

internal class QueryProviderValuesTask(private val provider: String, private val helper: DbTagValueStoreTableHelper) :
    (Statement) -> List<StoredValue> {
    override fun invoke(stmt: Statement): List<StoredValue> =
        stmt.executeQuery(DbTagValueStoreTableHelper.providerValuesQuery(provider.lowercase())).use { rs ->
            mutableListOf<StoredValue>().also { list ->
                while (rs.next()) {
                    // Each row is converted through the helper's rowToStoredValue extension inside
                    // with(helper).
                    list.add(with(helper) { rs.rowToStoredValue() })
                }
            }
        }
}
