/*
 * Looks up the stored value for one tag path, keyed by the lowercased source and partial path
 * string. It returns null when no row matches.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import java.sql.Statement

internal class QueryOneValueTask(private val path: TagPath, private val helper: DbTagValueStoreTableHelper) :
    (Statement) -> StoredValue? {
    override fun invoke(stmt: Statement): StoredValue? =
        stmt.executeQuery(
            DbTagValueStoreTableHelper.singleQuery(
                path.source.lowercase(),
                path.toStringPartial().lowercase(),
            ),
        ).use { rs ->
            if (rs.next()) {
                // Only the first row is converted. rowToStoredValue is an extension on the helper,
                // which is why it runs inside with.
                with(helper) { rs.rowToStoredValue() }
            } else {
                null
            }
        }
}
