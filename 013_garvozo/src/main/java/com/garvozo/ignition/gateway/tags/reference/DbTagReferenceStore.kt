/*
 * Stores tag reference records in a per-provider SQLite database kept in that provider's
 * diagnostics folder. An atomic state moves from NotStarted or Shutdown through Starting to Ready,
 * but only after the tables are checked or created. Records passed to store are accepted only
 * while the state is Ready. They are queued in a shared batch operation, which later writes them
 * to the database in groups. Queries, deletes and counts go straight to the table helper without
 * checking the state.
 */
package com.garvozo.ignition.gateway.tags.reference

import com.garvozo.ignition.common.tags.config.model.TagReference
import com.garvozo.ignition.common.tags.config.model.TagReferenceQuery
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.DBManager
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDBManager
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.tags.diagnostics.ProviderDiagnosticsFolder
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import org.sqlite.SQLiteException
import java.util.concurrent.atomic.AtomicReference

class DbTagReferenceStore(
    private val dbManager: DBManager,
    private val batch: BatchContext,
    config: Config,
) : TagReferenceStore {

    private val logger = LoggerEx.newBuilder().mdcContext("provider", config.provider).build(this::class.java)
    private val helper = TagReferenceTableHelper(dbManager, logger, config)
    private var dbState = AtomicReference(DbState.NotStarted)

    /**
     * provider tags log lines through the MDC and is passed to the table helper; both factories
     * set cacheConnection to false.
     */
    data class Config(val provider: String, val cacheConnection: Boolean)

    override fun startup() {
        // An atomic update makes a stopped or new store start again, while a call made during
        // Starting or Ready keeps the current state.
        val currentState = dbState.updateAndGet {
            when (it) {
                DbState.NotStarted, DbState.Shutdown -> DbState.Starting
                DbState.Starting, DbState.Ready -> it
            }
        }
        // If verification fails, the state stays Starting, so a later startup call runs
        // verification again.
        if (currentState == DbState.Starting) {
            val tablesReady = verifyDbTables()
            if (tablesReady) { // State may be Shutdown after verifyDbTables
                // The compare fails if shutdown set Shutdown while the tables were being verified,
                // and then the store does not become Ready.
                if (!dbState.compareAndSet(DbState.Starting, DbState.Ready)) {
                    logger.info("Tag Trace store shutdown while attempting startup.")
                } else {
                    logger.info("Tag Trace store started.")
                }
            }
        }
    }

    /**
     * Returns false after logging any SQLiteException from a step, and rethrows every other
     * failure to the caller.
     */
    private fun verifyDbTables(): Boolean {
        // Attempt to start the DB
        helper.startDb().onFailure {
            when (it) {
                is SQLiteException -> {
                    logger.error("Failed to start Tag Trace store.", it)
                    return false
                }
                else -> throw it
            }
        }

        val tablesExist = helper.tableExists().getOrElse {
            when (it) {
                is SQLiteException -> {
                    logger.error("Failed to start Tag Trace store, unable to check tables.", it)
                    return false
                }
                else -> throw it
            }
        }
        if (tablesExist) {
            return true
        }

        logger.info("Tag Trace store attempting to create tables.")
        helper.createTables().onFailure {
            when (it) {
                is SQLiteException -> {
                    logger.error("Failed to start Tag Trace store, unable to create tables.", it)
                    return false
                }
                else -> throw it
            }
        }.onSuccess {
            // createTables returns false when the tables already existed, for example if another
            // process made them after the existence check.
            if (!it) {
                logger.info("Tag Trace store attempted to create tables when they already exist.")
            } else {
                logger.info("Tag Trace store successfully created tables.")
            }
        }
        return true
    }

    override fun shutdown() {
        // Queued records stay in the batch, and executeAndReturnSize skips writing them until the
        // state is Ready again.
        dbState.set(DbState.Shutdown)
    }

    override fun store(result: TagReference) {
        // A reference with no locations has nothing to record and is dropped.
        if (result.referencePath.locations.isEmpty()) return

        if (dbState.get() == DbState.Ready) {
            (batch.getBatchOperation(BATCH_ID) { TagTraceBatch() } as TagTraceBatch).addResult(result)
        }
    }

    override fun query(query: TagReferenceQuery): List<TagReference> {
        return helper.query(query)
    }

    override fun delete(path: TagPath, afterTime: Long, beforeTime: Long) {
        helper.deleteLatest(path, afterTime, beforeTime)
    }

    override fun deleteAll() {
        helper.deleteAll()
    }

    override fun count(): Int {
        return helper.count()
    }

    /**
     * Gathers records from any thread into a list guarded by its own monitor, and writes them all
     * in one insert when the batch context runs it.
     */
    private inner class TagTraceBatch : AbstractBatchOperation() {

        private val traceResults = mutableListOf<TagReference>()

        override fun getExecDelayMS(): Int = 200

        fun addResult(result: TagReference) {
            synchronized(this) {
                traceResults += result
            }
            // Execution is requested outside the lock, so the scheduler never runs while the list
            // monitor is held.
            requestExecution()
        }

        /**
         * Avoids scheduling a run when nothing is waiting.
         */
        override fun shouldSchedule(): Boolean {
            return synchronized(this) { traceResults.isNotEmpty() }
        }

        override fun execute(context: ProviderContext?) {
            executeAndReturnSize(context)
        }

        override fun executeAndReturnSize(context: ProviderContext?): Long {
            // If the store is not Ready or the database is not running, the list is left as it is
            // and 0 is reported.
            if (dbState.get() == DbState.Ready && dbManager.isRunning) {
                val batch = synchronized(this) {
                    // The snapshot is taken and the list cleared under one lock, so a record added
                    // at the same moment lands either in this batch or in the next one.
                    traceResults.toList().also { traceResults.clear() }
                }

                return storeCurrentBatch(batch)
            }
            return 0
        }

        private fun storeCurrentBatch(results: List<TagReference>): Long {
            val size = results.size.toLong()
            try {
                helper.insert(results)
            } catch (exception: SQLiteException) {
                logger.error("Unable to store batch. size=$size", exception)
                // The snapshot has already been cleared from the list, so a failed batch is not
                // retried, and 0 reports that nothing was stored.
                return 0
            }
            return size
        }
    }

    /**
     * Only startup and shutdown change the state, and Ready is reached only by the compare-and-set
     * in startup.
     */
    private enum class DbState {
        NotStarted, Starting, Ready, Shutdown
    }

    companion object {
        /**
         * Key that lets every store sharing a batch context reuse one TagTraceBatch instance.
         */
        private const val BATCH_ID = "tagTraceStore"
        private const val DB_NAME = "references.idb"

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun create(context: ProviderContext): TagReferenceStore {
            val gatewayContext = context.gatewayContext
            val systemManager = gatewayContext.systemManager

            val providerDiagFolder = ProviderDiagnosticsFolder(systemManager)
            // The database lives in the same folder that ProviderDiagnosticsFolder moves or
            // deletes for this provider name.
            val diagnosticFolder = providerDiagFolder.get(context.name).toFile()

            val dbManager = SQLiteDBManager.create(context.gatewayContext, diagnosticFolder, DB_NAME).apply {
                // Automatic backups are turned off and no backups are kept for this database.
                setAutoBackupsEnabled(false)
                autoBackupCount = 0
            }
            return DbTagReferenceStore(
                dbManager,
                context.batchContext,
                Config(context.name, false)
            )
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun createRemote(context: GatewayContext, name: String, batchContext: BatchContext): TagReferenceStore {
            val systemManager = context.systemManager
            val diagnosticFolder = ProviderDiagnosticsFolder(systemManager).get(name).toFile()
            val dbManager = SQLiteDBManager.create(context, diagnosticFolder, DB_NAME).apply {
                setAutoBackupsEnabled(false)
                autoBackupCount = 0
            }
            return DbTagReferenceStore(
                dbManager,
                batchContext,
                Config(name, false),
            )
        }
    }
}
