/*
 * Stores tag values as rows in a SQLite database, with a per-provider in-memory cache in front of
 * it. Writes and deletes go into a shared batch operation that runs after a short delay, writes to
 * the database, and updates the cache only for the parts that succeeded. Reads check pending batch
 * entries first and then the cache. Startup checks or creates the tables before starting the cache
 * with a listener. Full and partial syncs from the synchronizer are written in one transaction and
 * applied to the cache only if that transaction succeeds.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.codahale.metrics.MetricRegistry
import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDBManager
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.ProviderTagValueSynchronizer
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagProviderValueCache
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagProviderValueCache.SyncListener
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagProviderValueCache.ValueChangeListener
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.TagValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueSynchronizer
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueSynchronizer.ValueDelete
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.system.measureTimeMillis
import kotlin.time.Duration
import kotlin.time.measureTimedValue
import org.sqlite.SQLiteConfig
import org.sqlite.SQLiteException

/**
 * A database backed tag values as separate records.
 */
class DbTagValueStore(
  batchContext: BatchContext,
  private val helper: DbTagValueStoreTableHelper,
  private val providerValueCache: TagProviderValueCache,
  private val metrics: MetricRegistry,
  private val logger: LoggerEx,
) : TagValueStore {
  /**
   * Lifecycle of the database side; Shutdown may move back to Starting, so the store can be
   * started again after a shutdown.
   */
  private enum class DbState {
    NotStarted,
    Starting,
    Ready,
    Shutdown,
  }

  /**
   * Read and changed atomically, so startup can notice a shutdown that happens while the tables
   * are being verified.
   */
  private val dbState = AtomicReference(DbState.NotStarted)
  /**
   * Keys are lowercased provider names, so persistence lookups ignore case.
   */
  private val persistenceCache = mutableMapOf<String, TagProviderValuePersistence>()

  /**
   * Taken from the batch context under BATCH_ID, with the lambda supplying a new
   * DbTagValueBatchOperation; the cast requires that whatever is registered under that id has this
   * type.
   */
  private val batchOperation: DbTagValueBatchOperation =
    batchContext.getBatchOperation(BATCH_ID) {
      DbTagValueBatchOperation(
        metrics,
        helper,
        providerValueCache,
        logger,
      )
    } as DbTagValueBatchOperation

  override fun startup() {
    // Only NotStarted or Shutdown move to Starting; a store already Ready keeps its state and the
    // call returns at the next check.
    val state = dbState.updateAndGet {
      when (it) {
        DbState.NotStarted, DbState.Shutdown -> DbState.Starting
        else -> it
      }
    }
    if (state != DbState.Starting) {
      return
    }
    // If verification fails, the state stays at Starting and the cache is never started.
    if (verifyDbTables()) {
      // We successfully verified the db table, listen for synchronization events and start the cache.
      if (!dbState.compareAndSet(DbState.Starting, DbState.Ready)) {
        // Only shutdown() changes the state away from Starting here, so this branch means a
        // shutdown happened during verification and the cache must not be started.
        logger.info("Shutdown while attempting startup.")
      } else {
        logger.debug("Started.")
        // Bridges the cache's sync callbacks to this store: a full pull reads the provider's rows
        // straight from the database, and each sync persists first and then calls the apply
        // lambda.
        val listener = object : SyncListener {
          override fun getAllValues(providerName: String): List<StoredValue> =
            getFullPullValues(providerName)

          override fun onFullSync(
            providerName: String,
            fullState: TagValueSynchronizer.FullState,
            applyFullSync: () -> Unit,
          ) = this@DbTagValueStore.onFullSync(providerName, fullState, applyFullSync)

          override fun onPartialSync(
            partialState: TagValueSynchronizer.PartialState,
            applyPartialSync: () -> Unit,
          ) = this@DbTagValueStore.onPartialSync(partialState, applyPartialSync)
        }

        providerValueCache.startup(listener)
      }
    }
  }

  override fun shutdown() {
    // Set without any condition, so a startup still running fails its compareAndSet and skips
    // starting the cache.
    dbState.set(DbState.Shutdown)
    providerValueCache.shutdown()
  }

  override fun addValueChangeListener(
    path: TagPath,
    listener: ValueChangeListener,
  ) {
    providerValueCache.addListener(path, listener)
  }

  override fun removeValueChangeListener(path: TagPath) {
    providerValueCache.removeListener(path)
  }

  /**
   * A provider that providerCreated has not registered yet falls back to Database persistence.
   */
  override fun getProviderPersistence(provider: String): TagProviderValuePersistence =
    synchronized(this) {
      // Read the cached provider persistence
      persistenceCache[provider.lowercase()] ?: TagProviderValuePersistence.Database
    }

  override fun providerCreated(providerName: String, defaultPersistence: TagProviderValuePersistence, synchronize: Boolean) {
    // The cache is seeded with the provider's rows already in the database; if the query fails, it
    // starts empty instead of failing.
    providerValueCache.initializeProvider(providerName, getProviderValues(providerName), synchronize)
    persistenceCache[providerName.lowercase()] = defaultPersistence
  }

  override fun providerStarted(providerName: String) {
    // The provider started so we can remove any dangling rows it no longer uses
    val unusedPaths = providerValueCache.providerStarted(providerName)
    if (unusedPaths.isNotEmpty()) {
      // Row removal is queued in the batch, while the cache entries are dropped at once with
      // clearValue false.
      deletePaths(providerName, unusedPaths.map { it.toStringPartial() })

      val deletes = unusedPaths.map { ValueDelete(it, false) }
      providerValueCache.deleteValues(providerName, deletes)
    }
  }

  override fun providerStopped(providerName: String) {
    providerValueCache.providerShutdown(providerName)
  }

  override fun providerDeleted(providerName: String) {
    // Everything was deleted, remove all stored values and notify listeners
    helper.deleteProviderValues(providerName)
    providerValueCache.deleteProvider(providerName)
  }

  override fun providerRenamed(oldProviderName: String?, newProviderName: String?) {
    // Nothing much to do unless we were using a name
    if (oldProviderName.isNullOrBlank()) return
    when {
      // A non-blank new name moves the rows to that name; a null or blank new name deletes the old
      // provider's rows instead.
      !newProviderName.isNullOrBlank() -> helper.renameProvider(oldProviderName, newProviderName)

      // Optionally clear any values in db just in case any linger
      else -> helper.deleteProviderValues(oldProviderName)
    }
    // The sync implementation will ensure this is correct
    providerValueCache.deleteProvider(oldProviderName)
  }

  /**
   * Both public reads share the private getValue and differ only in the marked flag passed to the
   * cache lookup.
   */
  override fun getValue(path: TagPath): StoredValue? = getValue(path, true)

  override fun getValueUnmarked(path: TagPath): StoredValue? = getValue(path, false)

  /**
   * The value is not written until the batch runs; until then getValue returns it from the pending
   * batch.
   */
  override fun storeValue(value: TagValue) {
    batchOperation.addTagValue(value)
  }

  /**
   * The database rows and the cache are both cut back to the same set of valid providers.
   */
  override fun deleteMissingProviders(validProviders: Set<String>) {
    helper.deleteMissingProviders(validProviders)
    providerValueCache.deleteProviders(validProviders)
  }

  override fun deleteValue(path: TagPath, clearValue: Boolean) {
    batchOperation.deleteTagValue(path, clearValue)
  }

  /**
   * A failed count is logged and reported as 0.
   */
  override fun getStoredCount(): Int =
    helper.getStoredCount().getOrElse {
      logger.error("Failed to get stored count.", it)
      0
    }

  /**
   * Serves the listener's full pull; a failed query is logged and returns an empty list, not an
   * error.
   */
  private fun getFullPullValues(providerName: String): List<StoredValue> =
    helper.queryProvider(providerName).getOrElse {
      logger.error("fullPull failed to query all stored values", it)
      emptyList()
    }

  /**
   * Full sync requested, insert all values and replace the cache values.
   */
  private fun onFullSync(
    providerName: String,
    fullState: TagValueSynchronizer.FullState,
    applyFullSync: () -> Unit,
  ) {
    // These values replace every stored row of the provider.
    val allValues = fullState.allValues

    // Delete and insert run in one transaction; getOrThrow turns a failed step into an exception,
    // so the failure shows up in txResult.
    val txResult = helper.withTransaction { transaction ->
      val dt = measureTimeMillis { helper.deleteProviderValues(providerName, transaction.get()).getOrThrow() }
      logger.debug("fullSync deleted all stored values in $dt ms")

      val di = measureTimeMillis { helper.insertStoredValues(allValues, transaction.get()).getOrThrow() }
      logger.debug("fullSync inserted all stored values in $di ms")
    }

    if (txResult.isFailure) {
      logger.error("fullSync failed to store changes to database.", txResult.exceptionOrNull())
      return
    }

    // Runs only after the database change succeeded; on failure the cache keeps its old values.
    applyFullSync()
  }

  /**
   * Partial sync received, update the changes to the db and replace the cache values.
   */
  private fun onPartialSync(partialState: TagValueSynchronizer.PartialState, applySync: () -> Unit) {
    // Updates are inserted as they are, and deletes are removed per provider, all in the same
    // transaction.
    val updates = partialState.updates

    val txResult = helper.withTransaction { transaction ->
      val di = measureTimeMillis { helper.insertStoredValues(updates, transaction.get()).getOrThrow() }
      logger.debug("partialSync inserted ${updates.size} stored values in $di ms")

      // Group deletions by provider name
      partialState.deletes.groupBy { it.path.source }.forEach { (providerName, deletes) ->
        val dd = measureTimeMillis {
          // Rows are keyed by provider and the partial path string, so deletes are grouped by
          // path.source before the call.
          helper.deletePaths(
            providerName,
            deletes.map { it.path.toStringPartial() },
            transaction.get(),
          ).getOrThrow()
        }
        logger.debug("partialSync deleted ${deletes.size} stored values in $dd ms")
      }
    }

    if (txResult.isFailure) {
      logger.error("partialSync failed to store changes to database.", txResult.exceptionOrNull())
      return
    }

    applySync()
  }

  /**
   * Goes through the batch, unlike the sync paths, which write to the database directly.
   */
  private fun deletePaths(providerName: String, paths: List<String>) {
    batchOperation.deleteTagValues(providerName, paths)
  }

  /**
   * Unlike getFullPullValues, a failed query is not logged here; it just gives an empty list.
   */
  private fun getProviderValues(providerName: String): List<StoredValue> =
    helper.queryProvider(providerName).getOrElse { emptyList() }

  /**
   * Returns false when any step fails with an SQLiteException and rethrows any other error.
   * Returns true when the tables already exist or after creation is attempted. For example, if
   * startDb works, tableExists gives false and createTables gives false, the result is still true.
   */
  private fun verifyDbTables(): Boolean {
    helper.startDb().onFailure { err ->
      when (err) {
        is SQLiteException -> {
          // An SQLiteException while starting the db is logged and returns false, so startup
          // aborts; other errors propagate to the caller.
          logger.error("Failed to start .", err)
          return false
        }
        else -> throw err
      }
    }

    // If the tables are present, this returns true early; otherwise control falls through to table
    // creation.
    helper.tableExists().onFailure { err ->
      when (err) {
        is SQLiteException -> {
          logger.error("Failed to start, unable to check tables.", err)
          return false
        }
        else -> throw err
      }
    }.onSuccess { result ->
      if (result) {
        // Present
        return true
      }
    }

    logger.info("Attempting to create tables.")

    helper.createTables().onFailure { err ->
      when (err) {
        is SQLiteException -> {
          logger.error("Failed to start, unable to create tables.", err)
          return false
        }
        else -> throw err
      }
    }.onSuccess { executed ->
      if (!executed) {
        // A false result means the create call ran but executed nothing, so the tables already
        // existed.
        logger.info("Attempted to create tables when they already exist.")
      } else {
        logger.info("Successfully created tables.")
      }
    }

    return true
  }

  /**
   * Pending batch entries take priority over the cache: a queued delete hides the cached value and
   * returns null, and with no batch entry the cache answers.
   */
  private fun getValue(path: TagPath, marked: Boolean): StoredValue? {
    return when (val batchValue = batchOperation.getValue(path)) {
      is TagValueBatchOperation.BatchedValue.Value -> batchValue.value
      is TagValueBatchOperation.BatchedValue.Deleted -> null
      null -> providerValueCache.getValue(path, marked)
    }
  }

  /**
   * Runs inserts and deletes collected over BATCH_EXECUTION_DELAY_MS, reported under the "db"
   * metrics name, and keeps the cache in step with whatever reached the database.
   */
  private class DbTagValueBatchOperation(
    metrics: MetricRegistry,
    private val helper: DbTagValueStoreTableHelper,
    private val valueCache: TagProviderValueCache,
    private val logger: LoggerEx,
  ) : TagValueBatchOperation(metrics, "db", BATCH_EXECUTION_DELAY_MS) {

    /**
     * Inserts and deletes are handled separately: a failed insert is only logged and does not stop
     * the deletes, and each provider's delete group succeeds or fails on its own.
     */
    override fun execute(context: ProviderContext?, inserts: List<TagValue>, deletes: List<ValueDelete>) {
      val (storedValuesResult, insertDt) = measureTimedValue {
        helper.insertTagValues(inserts)
      }
      storedValuesResult.onSuccess { storedValues ->
        onInsertSuccess(storedValues, insertDt)
      }.onFailure { err ->
        logger.error("Failed to update ${inserts.size} values.", err)
      }

      deletes.groupBy { it.path.source }.forEach { (providerName, deletes) ->
        val (deletedCount, deleteDt) = measureTimedValue {
          helper.deletePaths(providerName, deletes.map { it.path.toStringPartial() })
        }

        deletedCount.onSuccess {
          onDeleteSuccess(providerName, deletes, deleteDt)
        }.onFailure { err ->
          logger.error("Failed to delete ${deletes.size} values.", err)
        }
      }
    }

    private fun onInsertSuccess(storedValues: List<StoredValue>, insertDt: Duration) {
      logger.debug("Inserted ${storedValues.size} values in ${insertDt.inWholeMilliseconds} ms.")
      // Rows returned by the insert are split by provider, so each provider's cache receives only
      // its own values.
      storedValues.groupBy { it.provider }.forEach { (provider, values) ->
        valueCache.updateValues(provider, values)
      }
    }

    /**
     * Called only after the database delete succeeded, so the cache never drops values that are
     * still stored.
     */
    private fun onDeleteSuccess(provider: String, deletes: List<ValueDelete>, deleteDt: Duration) {
      logger.debug("Deleted ${deletes.size} values from $provider in ${deleteDt.inWholeMilliseconds} ms.")
      valueCache.deleteValues(provider, deletes)
    }
  }

  companion object {
    /**
     * File name of the separate database created inside the given folder.
     */
    private const val DB_NAME = "valueStore.idb"

    // The number of milliseconds to delay before executing a batch query
    private const val BATCH_EXECUTION_DELAY_MS = 100

    /**
     * Key under which the batch context holds this store's batch operation.
     */
    private const val BATCH_ID = "db-tag-value-store"

    @JvmStatic
    fun createGatewayDefault(context: GatewayContext, batchContext: BatchContext): DbTagValueStore =
      create(context, batchContext, tagsFolder(context))

    @JvmStatic
    fun create(context: GatewayContext, batchContext: BatchContext, folder: File): DbTagValueStore {
      // Millisecond date precision, IMMEDIATE transactions that take the write lock when they
      // begin, a WAL journal, and NORMAL synchronous mode.
      val config = SQLiteConfig().apply {
        setDatePrecision(SQLiteConfig.DatePrecision.MILLISECONDS.value)
        transactionMode = SQLiteConfig.TransactionMode.IMMEDIATE
        setJournalMode(SQLiteConfig.JournalMode.WAL)
        setSynchronous(SQLiteConfig.SynchronousMode.NORMAL)
      }

      // This will create a separate db in the given folder
      val dbManager = SQLiteDBManager.create(
        context,
        folder,
        DB_NAME,
        config,
      ).apply {
        // Backups are turned off and the backup count set to zero for this database.
        setAutoBackupsEnabled(false)
        setAutoBackupCount(0)
      }

      val logger = LoggerEx.newBuilder().build(DbTagValueStore::class.java)

      val tableHelper = DbTagValueStoreTableHelper(dbManager, logger, false)

      // Builds one synchronizer per provider; for provider "default", the system name is
      // "default-db-tag-value-store".
      val factory = TagValueSynchronizer.Factory { providerName ->
        val sysName = "$providerName-db-tag-value-store"
        val typeName = BundleUtil.i18n("redundancy.metric.dbTagValueStore.sysName", providerName)
        ProviderTagValueSynchronizer(context, sysName, typeName, providerName)
      }
      val valueCache = TagProviderValueCache(logger, factory)

      val metrics = context.metricRegistry

      return DbTagValueStore(
        batchContext,
        tableHelper,
        valueCache,
        metrics,
        logger,
      )
    }

    /**
     * Resolves the "tags" folder under the platform config directory, which createGatewayDefault
     * uses for the database.
     */
    @JvmStatic
    fun tagsFolder(context: GatewayContext): File = context.systemManager.platformConfigDir
      .resolve("tags")
      .toFile()
  }
}
