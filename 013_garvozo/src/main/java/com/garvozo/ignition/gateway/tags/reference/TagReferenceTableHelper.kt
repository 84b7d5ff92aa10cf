/*
 * Keeps a provider's tag references in one table of the local database, using the connection
 * helpers of TableHelper with the create statement from getCreateTables. insert writes a batch
 * through an upsert that merges repeated references into their row, query reads the rows of one
 * tag path back with optional type and time filters, and the remaining methods delete or count
 * rows. A row stores the tag path as text, the type by enum name, the quality by its code and the
 * reference path as a JSON array of location maps, and rowToReference turns it back into a
 * TagReference or skips it.
 */
package com.garvozo.ignition.gateway.tags.reference

import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonParser
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation
import com.garvozo.ignition.common.tags.config.model.TagReferencePath
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.DBManager
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db.TableHelper
import java.sql.ResultSet

/**
 * The table of a provider's recorded tag references. A reference is stored once per tag, type and
 * reference path; storing it again adds its count to the row and moves the row's time and quality
 * to the newer reference.
 */
class TagReferenceTableHelper(
    dbManager: DBManager,
    logger: LoggerEx,
    config: DbTagReferenceStore.Config,
) : TableHelper(TABLE_NAME, dbManager, logger, config.cacheConnection) {

    override fun getCreateTables(): String = CREATE_TABLE

    /**
     * Stores the references in one transaction.
     */
    fun insert(references: List<TagReference>) {
        // An empty list returns before a connection is taken, so no empty batch is run.
        if (references.isEmpty()) return
        useConnection(false) { conn ->
            conn.prepareStatement(INSERT).use { stmt ->
                references.forEach { reference ->
                    stmt.setString(1, reference.tagPath.toString())
                    // The type is stored by enum name and read back with valueOf, so a row whose
                    // name no longer matches a constant is skipped on read.
                    stmt.setString(2, reference.type.name)
                    // The JSON text is part of the primary key, so a repeated reference merges
                    // with its row only if its path serializes to the same text.
                    stmt.setString(3, referencePathToJson(reference.referencePath))
                    stmt.setLong(4, reference.time)
                    stmt.setInt(5, reference.quality.code)
                    // On a conflict this count is added to the row's count: a row holding 3 that
                    // gets a reference with count 2 ends with 5.
                    stmt.setLong(6, reference.count)
                    stmt.addBatch()
                }
                stmt.executeBatch()
            }
        }
    }

    /**
     * The references recorded for the query's tag, newest first. A query for active subscriptions
     * only returns references of that type; a positive activeSince leaves out older references.
     */
    fun query(query: TagReferenceQuery): List<TagReference> {
        // With activeSubscriptions set and activeSince 1000 this builds "... where path = ? and
        // type = ? and time >= ? order by time desc", bound to the path, SUB_ACTIVE and 1000.
        val sql = buildString {
            append(SELECT)
            append(" where $COL_PATH = ?")
            if (query.activeSubscriptions) append(" and $COL_TYPE = ?")
            if (query.activeSince > 0) append(" and $COL_TIME >= ?")
            append(" order by $COL_TIME desc")
        }
        return useConnection(true) { conn ->
            conn.prepareStatement(sql).use { stmt ->
                var index = 1
                stmt.setString(index++, query.path.toString())
                if (query.activeSubscriptions) stmt.setString(index++, TagReference.Type.SUB_ACTIVE.name)
                // Parameters are bound in the same order as the clauses above were appended; this
                // is the last one, so the index is not advanced.
                if (query.activeSince > 0) stmt.setLong(index, query.activeSince)
                stmt.executeQuery().use { rs ->
                    val references = mutableListOf<TagReference>()
                    while (rs.next()) {
                        // Unreadable rows are dropped, so the list can hold fewer references than
                        // the rows that matched.
                        rowToReference(rs)?.let { references.add(it) }
                    }
                    references
                }
            }
        }
    }

    /**
     * Deletes the references of the tag recorded between the two times, both included.
     */
    fun deleteLatest(path: TagPath, afterTime: Long, beforeTime: Long) {
        useConnection(true) { conn ->
            conn.prepareStatement(
                "delete from $TABLE_NAME where $COL_PATH = ? and $COL_TIME >= ? and $COL_TIME <= ?",
            ).use { stmt ->
                stmt.setString(1, path.toString())
                // Both bounds are inclusive; when afterTime is greater than beforeTime no row
                // matches and nothing is deleted.
                stmt.setLong(2, afterTime)
                stmt.setLong(3, beforeTime)
                stmt.executeUpdate()
            }
        }
    }

    fun deleteAll() {
        useStatement { stmt -> stmt.executeUpdate("delete from $TABLE_NAME") }
    }

    /**
     * Gives 0 if the query yields no row.
     */
    fun count(): Int = useStatement { stmt ->
        stmt.executeQuery("select count(*) from $TABLE_NAME").use { rs ->
            if (rs.next()) rs.getInt(1) else 0
        }
    }

    /**
     * Any exception while parsing the path, the reference JSON, the type name or the quality code
     * is logged at debug level and turns into null, so one bad row does not fail a whole query.
     */
    private fun rowToReference(rs: ResultSet): TagReference? = try {
        TagReference(
            TagPathParser.parse(rs.getString(COL_PATH)),
            referencePathFromJson(rs.getString(COL_REFERENCE_PATH)),
            TagReference.Type.valueOf(rs.getString(COL_TYPE)),
            rs.getLong(COL_TIME),
            QualityCode.getQualityFor(rs.getInt(COL_QUALITY)),
            rs.getLong(COL_COUNT),
        )
    } catch (e: Exception) {
        logger.debug("Skipping unreadable tag reference row.", e)
        null
    }

    companion object {
        private const val TABLE_NAME = "tag_references"

        private const val COL_PATH = "path"
        private const val COL_TYPE = "type"
        private const val COL_REFERENCE_PATH = "reference_path"
        private const val COL_TIME = "time"
        private const val COL_QUALITY = "quality"
        private const val COL_COUNT = "count"

        /**
         * The path column compares without case, so lookups, deletes and the primary key treat
         * paths differing only in case as the same; such references merge into one row.
         */
        private val CREATE_TABLE = """
            create table if not exists $TABLE_NAME
            (
                $COL_PATH           TEXT collate nocase not null,
                $COL_TYPE           TEXT not null,
                $COL_REFERENCE_PATH TEXT not null,
                $COL_TIME           INTEGER not null,
                $COL_QUALITY        INTEGER not null,
                $COL_COUNT          INTEGER not null,

                primary key($COL_PATH, $COL_TYPE, $COL_REFERENCE_PATH)
            );
        """.trimIndent()

        /**
         * excluded is the incoming row: time keeps the larger of the two, quality always takes the
         * incoming value and count adds up; a row at time 100 with count 2 meeting an insert at
         * time 150 with count 1 ends at time 150 with count 3.
         */
        private val INSERT = """
            insert into $TABLE_NAME
            ($COL_PATH, $COL_TYPE, $COL_REFERENCE_PATH, $COL_TIME, $COL_QUALITY, $COL_COUNT)
            values (?, ?, ?, ?, ?, ?)
            on conflict($COL_PATH, $COL_TYPE, $COL_REFERENCE_PATH) do update set
                $COL_TIME = max($COL_TIME, excluded.$COL_TIME),
                $COL_QUALITY = excluded.$COL_QUALITY,
                $COL_COUNT = $COL_COUNT + excluded.$COL_COUNT;
        """.trimIndent()

        private val SELECT =
            "select $COL_PATH, $COL_TYPE, $COL_REFERENCE_PATH, $COL_TIME, $COL_QUALITY, $COL_COUNT from $TABLE_NAME"

        /**
         * Each location is written as the map of its reference keys, the keys of its resource
         * included, which [TagReferenceLocation.fromMap] reads back.
         */
        internal fun referencePathToJson(path: TagReferencePath): String {
            // The array keeps the order of the locations, which referencePathFromJson restores in
            // the same order.
            val array = JsonArray()
            path.locations.forEach { location ->
                val obj = JsonObject()
                location.entriesWithProjectResourceId().forEach { obj.addProperty(it.key, it.value) }
                array.add(obj)
            }
            return array.toString()
        }

        internal fun referencePathFromJson(json: String): TagReferencePath {
            // Every element must be an object whose values read as strings; anything else throws,
            // which rowToReference catches when reading a row.
            val locations = JsonParser.parseString(json).asJsonArray.map { element ->
                TagReferenceLocation.fromMap(element.asJsonObject.entrySet().associate { it.key to it.value.asString })
            }
            return TagReferencePath(locations)
        }
    }
}
