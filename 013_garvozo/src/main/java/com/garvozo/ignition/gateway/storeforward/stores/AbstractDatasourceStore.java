/*
 * Keeps store-and-forward data in a SQL datasource across three tables: data rows, flavor
 * signatures and quarantine reasons. Storing groups items by flavor, gzip-compresses each
 * serialized item and packs each group into one length-prefixed blob row, all inside one committed
 * transaction. Loading reads rows in timestamp order up to a data-point budget and builds forward
 * transactions keyed by flavor id and attempt count. Those transactions delete rows on success and
 * raise attempt counts on failure. Rows at STORE_ATTEMPTS_QUARANTINE or more attempts count as
 * quarantined and can be listed, retried, read back or deleted. Flavor ids, reasons and counts are
 * cached in memory and refreshed from the database.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Table;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManager;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.FlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.util.PersistentFlavorUtils;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantinedDataInfo;
import com.garvozo.ignition.gateway.storeforward.serialization.DeserializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.PersistentSerializer;
import com.garvozo.ignition.gateway.storeforward.serialization.SerializationContext;
import com.garvozo.ignition.gateway.storeforward.serialization.exceptions.DeserializeException;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;
import com.garvozo.ignition.gateway.storeforward.stores.info.DefaultDataStoreInfo;
import com.garvozo.ignition.gateway.storeforward.transaction.AbstractBulkForwardTransaction;
import com.garvozo.ignition.gateway.storeforward.transaction.BasicTransactionSet;
import com.garvozo.ignition.gateway.storeforward.transaction.TransactionSet;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.function.ObjIntConsumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply the DataSource and the SQL translator. Every query in this class opens its own
 * connection from that DataSource, except the inserts of one storage call, which share a single
 * connection and transaction.
 */
public abstract class AbstractDatasourceStore<T extends PersistentData> extends AbstractStore<T>
    implements QuarantineInterface<T> {

  /**
   * Age in milliseconds (60000, one minute) after which a count read starts a background refresh.
   */
  protected static final int CACHED_VALUE_MAX_AGE = 60 * 1000;
  /**
   * Attempt-count boundary. Queries treat attempt_count below 2 as live data and 2 or more as
   * quarantined. Storing with exactly this count also attaches a quarantine reason to the new
   * rows.
   */
  protected static final int STORE_ATTEMPTS_QUARANTINE = 2;

  /**
   * One context is reused for every serialize and deserialize call, so nested data is resolved
   * through fromBytes below.
   */
  private final StoreSerializationContext serializationContext = new StoreSerializationContext();

  /**
   * Maps lower-cased flavor signatures to their ids in the flavor table. The inverse view turns
   * flavor ids read from data rows back into signatures.
   */
  protected BiMap<String, Integer>                           flavorIdCache           = HashBiMap.create();
  /**
   * Reasons keyed by flavor id (row) and quarantine id (column). A reason already seen for a
   * flavor reuses its id without a database round trip.
   */
  protected HashBasedTable<Integer, Integer, String> quarantineMessageCache  = HashBasedTable.create();
  /**
   * Sum of data_count over live rows. It is adjusted in memory on store and completion, and
   * replaced wholesale by updateCachedCounts.
   */
  protected AtomicInteger                                    cachedDataCount         = new AtomicInteger();
  /**
   * Sum of data_count over quarantined rows that have a quarantine id. It is maintained the same
   * way as cachedDataCount.
   */
  protected AtomicInteger                                    cachedQuarantinedDataCount = new AtomicInteger();
  /**
   * Long.MAX_VALUE means no timestamp is known, which is also what queryTimestamp returns for an
   * empty store.
   */
  protected AtomicLong                                       cachedOldestTimestamp   = new AtomicLong(Long.MAX_VALUE);
  protected AtomicLong                                       cachedRecentTimestamp   = new AtomicLong(Long.MAX_VALUE);

  private final Clock clock;

  /**
   * Zero means the counts were never loaded, so the first read queries synchronously.
   * Long.MAX_VALUE marks a refresh in progress: clock.millis() minus it is negative, so the age
   * check cannot trigger again until the refresh sets a real time.
   */
  protected long lastCacheUpdate = 0;
  protected Thread countUpdateThread = null;
  /**
   * Background body. It refreshes both counts under the read lock, then clears countUpdateThread
   * in finally so a later stale read can start a new thread even if the refresh threw.
   */
  protected Runnable countUpdateRunnable = () -> {
    try {
      acquireReadLock();

      updateCachedCounts();
    } finally {
      releaseReadLock();

      countUpdateThread = null;
    }
  };


  /**
   * Uses the system UTC clock. The constructor below takes any Clock, which drives row timestamps,
   * cache ageing and timing logs.
   */
  protected AbstractDatasourceStore(
      GatewayContext context,
      StorageKey storageKey,
      PersistentFlavor<T> flavor,
      boolean weakLocking
  ) {
    this(context, storageKey, flavor, Clock.systemUTC(), weakLocking);
  }

  protected AbstractDatasourceStore(
      GatewayContext context,
      StorageKey storageKey,
      PersistentFlavor<T> flavor,
      Clock clock,
      boolean weakLocking
  ) {
    super(
        context,
        storageKey,
        flavor,
        weakLocking
    );

    this.clock = clock;
  }

  protected abstract DataSource getDataSource();

  protected abstract DBTranslator getTranslator();

  /**
   * Each call returns a new connection, and callers close it, mostly through try-with-resources.
   */
  protected Connection getConnection() throws SQLException {
    return getDataSource().getConnection();
  }

  /**
   * The tables must be verified first, because loadMetaCache reads from the flavor and quarantine
   * tables.
   */
  protected void onInitialize() throws Exception {
    verifyTables();
    loadMetaCache();
  }

  /**
   * All tables are checked over one connection, in the order returned by getRequiredTables:
   * flavor, data, quarantine info.
   */
  protected void verifyTables() throws Exception {
    List<DBTableSchema> tables = Tables.getRequiredTables(getTranslator());
    try (
        Connection connection = getConnection()
    ) {
      for (DBTableSchema table : tables) {
        table.verifyAndUpdate(connection);
      }
    }
  }

  /**
   * Preloads both caches in one connection. Any failure is logged and leaves the caches partly
   * filled; getFlavorId and storeQuarantineReason then fill missing entries on demand.
   */
  private void loadMetaCache() {
    Connection conn = null;
    try {
      conn = getConnection();

      try (PreparedStatement stmt = conn.prepareStatement(Tables.PersistentFlavorTable.SELECT_ALL)) {
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
          int flavorId = rs.getInt(1);
          String flavorString = rs.getString(2);
          // putIfAbsent keeps an existing mapping for the same signature unchanged.
          flavorIdCache.putIfAbsent(flavorString, flavorId);
        }
      }
      try (PreparedStatement stmt = conn.prepareStatement(Tables.QuarantineInfoTable.SELECT_ALL)) {
        ResultSet rs = stmt.executeQuery();

        while (rs.next()) {
          int quarantineId = rs.getInt(1);
          String reason = rs.getString(2);
          int flavorId = rs.getInt(3);

          quarantineMessageCache.put(flavorId, quarantineId, reason);
        }
      }
    } catch (Exception e) {
      getLogger().errorf("Unable to update meta caches used within datasource store.", e);
    } finally {
      // The connection is not in try-with-resources here, so it is closed explicitly in finally.
      DBUtilities.close(conn);
    }
  }

  @Override
  public DefaultDataStoreInfo getInfo() {
    // Extends the base info with a summary of quarantined data.
    return DefaultDataStoreInfo.newBuilder(super.getInfo())
        .quarantineSummary(getQuarantineSummary())
        .build();
  }

  protected DataSummary getQuarantineSummary() {
    // Combines the quarantined count with the values from getOldestTimestamp and
    // getRecentTimestamp.
    return new DataSummary(getQuarantinedCount(), getOldestTimestamp(), getRecentTimestamp());
  }

  @Override
  protected @NonNull TransactionSet<T> takeData(@Nullable Long maximumTimestamp, int batchSize) {
    // Sets the cached oldest timestamp back to the "none" marker before this load.
    cachedOldestTimestamp.set(Long.MAX_VALUE);
    TransactionSet<T> ret = loadTransactions(maximumTimestamp, batchSize);
    if (!ret.getTransactions().isEmpty()) {
      int dataCount = ret.getDataCount();
      markTakeMetric(dataCount);
    }
    // getDataCount may itself start a count refresh through validateAndResetCachedCounts.
    getLogger().debugf("After returning data for forward, datasource store still has %d data.", getDataCount());
    return ret;
  }

  @Override
  protected int retrieveDataCount() {
    validateAndResetCachedCounts();
    return cachedDataCount.get();
  }

  protected int retrieveQuarantinedCount() {
    validateAndResetCachedCounts();
    return cachedQuarantinedDataCount.get();
  }

  /**
   * Only the first read ever blocks on the database. Later reads start an asynchronous refresh
   * once the values are older than a minute. For example, with lastCacheUpdate at 1000, a read at
   * 61001 gives an age of 60001 and refreshes. A read at 61000 gives exactly 60000, which does not
   * exceed the limit, so nothing happens.
   */
  protected void validateAndResetCachedCounts() {
    if (lastCacheUpdate == 0) {
      updateCachedCounts();
      return;
    }

    if ((clock.millis() - lastCacheUpdate) > CACHED_VALUE_MAX_AGE) {
      resetCachedValues();
    }
  }

  /**
   * Forces a refresh regardless of age; markFailed and the quarantine operations call it directly.
   * While countUpdateThread is non-null, later calls only set the in-progress marker and start no
   * second thread.
   */
  protected void resetCachedValues() {
    lastCacheUpdate = Long.MAX_VALUE;
    if (countUpdateThread == null) {
      countUpdateThread = new Thread(countUpdateRunnable, "gateway-storeforward-countupdates");
      countUpdateThread.start();
    }
  }

  /**
   * Queries the live count first, then the quarantined count. If the second query fails, the first
   * result stays set. Errors go through LogUtil.logOncePerMinute. lastCacheUpdate is stamped in
   * finally, so a failing database is retried only after the next minute has passed.
   */
  private void updateCachedCounts() {
    try {
      cachedDataCount.set(queryDataCount(false));
      cachedQuarantinedDataCount.set(queryDataCount(true));
    } catch (Exception e) {
      LogUtil.logOncePerMinute(
          getLogger(),
          Level.ERROR,
          Level.TRACE,
          "Error retrieving data count for datasource store.",
          e
      );
    } finally {
      lastCacheUpdate = clock.millis();
    }
  }

  /**
   * SUM over zero rows returns SQL NULL, which getInt reads as 0. A missing row also yields 0, so
   * an empty table counts as zero.
   */
  private int queryDataCount(boolean quarantined) throws SQLException {
    String query = quarantined ? Tables.PersistentDataTable.QUARANTINE_COUNT_QUERY
        : Tables.PersistentDataTable.GOOD_COUNT_QUERY;
    try (
        Connection conn = getConnection();
        Statement stmt = conn.createStatement()
    ) {
      ResultSet rs = stmt.executeQuery(query);
      if (rs.next()) {
        return rs.getInt(1);
      }
    }
    return 0;
  }

  /**
   * Returns Long.MAX_VALUE when the cached count is zero, when the query yields NULL (read as 0),
   * or on SQLException, which is logged with the given message. Only rows below the quarantine
   * attempt count are considered.
   */
  private long queryTimestamp(boolean queryOldest, String exceptionMessage) {
    String query = queryOldest ? Tables.PersistentDataTable.OLDEST_TIMESTAMP_QUERY
        : Tables.PersistentDataTable.RECENT_TIMESTAMP_QUERY;
    long timestamp = Long.MAX_VALUE;
    try {
      // Skips the query for an empty store. Note that getDataCount may refresh the cached counts
      // first.
      if (getDataCount() == 0) {
        return timestamp;
      }
      long updatedTime = 0;
      try (
          Connection conn = getConnection();
          Statement stmt = conn.createStatement()
      ) {
        ResultSet rs = stmt.executeQuery(query);
        if (rs.next()) {
          updatedTime = new Date(rs.getLong(1)).getTime();
        }
      }
      timestamp = updatedTime == 0 ? Long.MAX_VALUE : updatedTime;
    } catch (SQLException e) {
      getLogger().error(exceptionMessage, e);
    }
    return timestamp;
  }

  @Override
  protected long retrieveOldestTimestamp() {
    // The query result is cached in the atomic field, and that field is what gets returned.
    cachedOldestTimestamp.set(queryTimestamp(true, "Error retrieving oldest data timestamp."));
    return cachedOldestTimestamp.get();
  }

  @Override
  protected long retrieveRecentTimestamp() {
    cachedRecentTimestamp.set(queryTimestamp(
        false,
        "Error retrieving most recent data timestamp."
    ));
    return cachedRecentTimestamp.get();
  }

  @Override
  public final int getQuarantinedCount() {
    // Reports zero without touching the database while the store is not accepting data.
    if (!isAccepting()) {
      return 0;
    }

    acquireReadLock();
    try {
      return retrieveQuarantinedCount();
    } finally {
      releaseReadLock();
    }
  }

  @Override
  public void storeQuarantined(List<T> data, Exception failureReason) throws Exception {
    acquireWriteLock();
    try {
      executeDataStorage(
          data,
          STORE_ATTEMPTS_QUARANTINE,
          failureReason == null ? "" : failureReason.getMessage()
      );
    } finally {
      releaseWriteLock();
    }
  }

  @Override
  protected void executeDataStorage(List<T> data) throws DataStorageException {
    executeDataStorage(data, 0, null);
  }

  /**
   * Synchronized, so direct stores and the re-storage of bad data from transactions cannot
   * interleave. All batches share one connection with auto-commit off, and any failure rolls back
   * every batch of this call, so the call stores either all items or none. Cached counts and
   * quarantine reasons change only after the commit succeeds.
   */
  protected synchronized void executeDataStorage(List<T> data, int attemptCount, String failureReason)
      throws DataStorageException {

    // Null or empty input returns before any connection is opened and changes no counts or
    // metrics.
    if (data == null || data.isEmpty()) {
      getLogger().debugf("Attempted data is empty. Nothing will be stored.");
      return;
    }

    boolean quarantined = attemptCount == STORE_ATTEMPTS_QUARANTINE;
    AtomicInteger totalCount = new AtomicInteger();
    // For quarantined stores, collects the generated row id of each inserted group per flavor id,
    // so the reason can be attached to exactly those rows after commit.
    HashMap<Integer, Set<Integer>> flavorMap = new HashMap<>();
    try (
        Connection conn = getConnection()
    ) {
      conn.setAutoCommit(false);

      int batchSize = this.batchSize;
      // Ceiling division, which requires a positive batchSize. For example, 250 items with
      // batchSize 100 give (250 + 99) / 100 = 3 slices: 0-100, 100-200 and 200-250.
      int totalBatches = (data.size() + batchSize - 1) / batchSize;

      try (
          PreparedStatement stmt = conn.prepareStatement(
              Tables.PersistentDataTable.INSERT_DATA_QUERY,
              Statement.RETURN_GENERATED_KEYS
          )
      ) {
        for (int i = 0; i < totalBatches; i++) {
          int start = i * batchSize;
          int end = Math.min(start + batchSize, data.size());

          List<T> batch = data.subList(start, end);
          totalCount.getAndAdd(insertDataInBatch(batch, stmt, flavorMap, attemptCount));
        }
        // A single commit covers every slice, including any flavor rows inserted along the way by
        // getFlavorId.
        conn.commit();
      } catch (Exception e) {
        getLogger().error("Error inserting batched data to data cache.", e);
        conn.rollback();
        // After rollback, the failure is rethrown as DataStorageException, so nothing after this
        // block runs and the counts stay unchanged.
        throw new DataStorageException(e.getMessage(), e.getCause());
      }
    } catch (IndexOutOfBoundsException | SQLException e) {
      getLogger().error("Error storing to data cache.", e);
      throw new DataStorageException(e.getMessage(), e.getCause());
    }
    postDataStorageActions(quarantined, failureReason, flavorMap, totalCount.intValue());
    markStoreMetric(totalCount.intValue());
  }

  /**
   * Writes one data row per flavor group in the slice. Each item is serialized, compressed and
   * written as a 4-byte length followed by its bytes, so items compressing to 10 and 20 bytes
   * yield a 38-byte blob. Each group is added and executed as its own one-entry batch, so
   * getGeneratedKeys refers to that single row. Returns the sum of getDataCount over the items,
   * which need not equal the item count.
   */
  private int insertDataInBatch(
      List<T> data,
      PreparedStatement stmt,
      HashMap<Integer, Set<Integer>> flavorMap,
      int attemptCount
  ) throws Exception {
    int totalCount = 0;
    boolean quarantined = attemptCount == STORE_ATTEMPTS_QUARANTINE;
    for (List<T> groupedData : PersistentDataUtil.collectGroupedDataByFlavor(data)) {
      // All items in a group share one flavor, so the first item's flavor stands for the whole
      // group.
      PersistentFlavor<?> flavor = groupedData.get(0).getFlavor();
      // Can insert a new flavor row on the same uncommitted connection, so a rollback also
      // discards that row. The id stays in flavorIdCache, though.
      int flavorId = getFlavorId(stmt.getConnection(), flavor);
      Set<Integer> flavorSet = null;
      if (quarantined) {
        flavorSet = flavorMap.computeIfAbsent(flavorId, f -> new HashSet<>());
      }
      int groupedCount = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try (DataOutputStream dos = new DataOutputStream(baos)) {

        for (T t : groupedData) {
          // A serialization failure throws IllegalArgumentException, which aborts and rolls back
          // the whole storage call.
          byte[] bytes = serializeData(t);
          // We need to write the byte size so we know where to delineate each chunk of data in the group.
          dos.writeInt(bytes.length);
          dos.write(bytes);
          groupedCount += t.getDataCount();
        }
      }
      prepareDataStorageStatement(stmt, baos.toByteArray(), flavorId, attemptCount, groupedCount);
      totalCount += groupedCount;
      // Executing per group keeps one row per batch, which is what lets the generated key below be
      // read as that group's row id.
      stmt.executeBatch();
      getLogger().debugf("Executed batch '%s' with %d points...", flavor.signature(), groupedCount);
      if (flavorSet != null) {
        // Generated keys are collected only for quarantined stores, the only case where rows must
        // later receive a quarantine id.
        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
          int lastRowId = rs.getInt(1);
          flavorSet.add(lastRowId);
        }
      }
    }
    getLogger().debugf("Finished storage batch. %d points were stored.", totalCount);
    return totalCount;
  }

  /**
   * Parameter order must match INSERT_DATA_QUERY: blob, flavor id, current clock time, attempt
   * count, data-point count.
   */
  private void prepareDataStorageStatement(
      PreparedStatement stmt, byte[] bytes, Integer flavor, int attemptCount, int dataCount
  ) throws SQLException {
    stmt.setBytes(1, bytes);
    stmt.setInt(2, flavor);
    stmt.setTimestamp(3, new Timestamp(clock.millis()));
    stmt.setInt(4, attemptCount);
    stmt.setInt(5, dataCount);
    stmt.addBatch();
  }

  /**
   * Attaches the reason to the new rows of each flavor, then adds the stored data points to either
   * the quarantined count or the live count, depending on the attempt count used.
   */
  private void postDataStorageActions(
      boolean quarantined, String failureReason, HashMap<Integer, Set<Integer>> flavorMap, int increment
  ) {
    if (quarantined && failureReason != null) {
      flavorMap.forEach((flavorId, dataIds) -> storeQuarantineReason(flavorId, failureReason, dataIds));
    }
    AtomicInteger metric = quarantined ? cachedQuarantinedDataCount : cachedDataCount;
    metric.addAndGet(increment);
  }

  /**
   * Lower-casing with the root locale gives a locale-independent key. Signatures that differ only
   * in case therefore share one key and one flavor id.
   */
  protected static String getFlavorKey(PersistentFlavor<?> flavor) {
    return StringUtils.toRootLowerCase(flavor.signature());
  }

  /**
   * A container flavor expands to the ids of its child flavors, in child order. Any other flavor
   * yields a list with its single id. Each lookup may insert a missing flavor row.
   */
  protected List<Integer> getAllFlavorIds(
      Connection conn,
      PersistentFlavor<?> flavor
  ) throws SQLException {
    ArrayList<Integer> flavorIds = new ArrayList<>();
    if (flavor instanceof FlavorContainer<?> flavorContainer) {
      for (PersistentFlavor<?> pf : flavorContainer.childFlavors()) {
        flavorIds.add(getFlavorId(conn, pf));
      }
    } else {
      flavorIds.add(getFlavorId(conn, flavor));
    }
    return flavorIds;
  }

  /**
   * Resolves the id through the cache first, then a SELECT by key, then an insert. Whatever is
   * found is cached, so each key costs at most one round of queries per store instance.
   */
  protected int getFlavorId(Connection conn, PersistentFlavor<?> flavor) throws SQLException, IllegalArgumentException {
    String key = getFlavorKey(flavor);
    Integer ret = flavorIdCache.get(key);
    if (ret == null) {
      try (
          PreparedStatement stmt = conn.prepareStatement(Tables.PersistentFlavorTable.SELECT_ID)
      ) {
        stmt.setString(1, key);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
          ret = rs.getInt(1);
        }
      }
      if (ret == null) {
        ret = storeFlavor(conn, key);
      }
      flavorIdCache.put(key, ret);
    }

    return ret;
  }

  /**
   * Inserts the key and reads the new id from generated keys when the driver supports them.
   * Otherwise it falls back to the largest id in the flavor table. Throws IllegalArgumentException
   * when neither path yields an id.
   */
  protected int storeFlavor(Connection conn, String flavorKey) throws SQLException, IllegalArgumentException {
    Integer ret = null;
    long start = clock.millis();
    getLogger().debug("Starting to store flavor information.");
    try (
        // Generated keys are only requested when the driver supports them.
        PreparedStatement stmt = getFlavorInsertStatement(conn);
    ) {
      stmt.setString(1, flavorKey);
      stmt.executeUpdate();
      if (conn.getMetaData().supportsGetGeneratedKeys()) {
        ResultSet rs = stmt.getGeneratedKeys();
        if (rs.next()) {
          ret = rs.getInt(1);
        }
      }
    }

    // This will be called when the driver does not support generated keys.
    if (ret == null) {
      try (
          Statement stmt = conn.createStatement();
          ResultSet rs = stmt.executeQuery(Tables.PersistentFlavorTable.SELECT_MAX_ID)
      ) {
        if (rs.next()) {
          ret = rs.getInt(1);
        }
      }
    }

    if (ret == null) {
      throw new IllegalArgumentException("Persistent flavor could not be stored to flavor table.");
    }
    getLogger().debugf("Flavor information stored in %d ms", (clock.millis() - start));
    return ret;
  }

  private PreparedStatement getFlavorInsertStatement(Connection conn) throws SQLException {
    // RETURN_GENERATED_KEYS is requested only when the driver metadata reports support for it.
    return conn.getMetaData().supportsGetGeneratedKeys() ?
           conn.prepareStatement(Tables.PersistentFlavorTable.INSERT_FLAVOR, Statement.RETURN_GENERATED_KEYS) :
           conn.prepareStatement(Tables.PersistentFlavorTable.INSERT_FLAVOR);
  }

  /**
   * Uses the serializer of the data's own flavor and gzip-compresses the result. Any failure is
   * logged and rethrown as IllegalArgumentException.
   */
  protected <U extends PersistentData> byte[] serializeData(U data) {
    PersistentSerializer<U, ?> serializer = (PersistentSerializer<U, ?>) data.getFlavor().serializer();
    try {
      return compressBytes(serializer.toBytes(data, serializationContext));
    } catch (Exception e) {
      getLogger().error("Error serializing data for data store.", e);
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Decompresses first (uncompressed bytes pass through unchanged), then deserializes with the
   * given flavor's serializer. Failures are logged and rethrown as IllegalArgumentException.
   */
  protected T deserializeObject(byte[] bytes, PersistentFlavor<? extends T> flavor) {
    PersistentSerializer<? extends T, ?> serializer = flavor.serializer();
    try {
      return (T) serializer.fromBytes(decompressBytes(bytes), serializationContext);
    } catch (Exception e) {
      getLogger().error("Error deserializing data from data store.", e);
      throw new IllegalArgumentException(e);
    }
  }

  protected byte[] compressBytes(byte[] bytes) throws IOException {
    // Null or empty input becomes an empty array with no gzip header, and decompressBytes returns
    // such input unchanged.
    if (bytes == null || bytes.length == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Closing the GZIPOutputStream writes the gzip trailer, so the buffer is read only after the
    // try block ends.
    try (GZIPOutputStream gos = new GZIPOutputStream(baos)) {
      gos.write(bytes);
    }
    return baos.toByteArray();
  }

  protected byte[] decompressBytes(byte[] bytes) throws IOException {
    // Input shorter than two bytes cannot hold a gzip header and is returned untouched.
    if (bytes == null || bytes.length < 2) {
      return bytes;
    }

    // The first 2 bytes of gzipped data match the magic number, which is 0x1f8b in hex.
    int header = bytes[0] & 0xff | ((bytes[1] & 0xff) << 8);

    // If the magic number isn't present in the header, assume the data isn't compressed and return it as-is.
    if (header != GZIPInputStream.GZIP_MAGIC) {
      return bytes;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    try (GZIPInputStream gis = new GZIPInputStream(bais)) {
      // Decompresses the whole stream into memory.
      gis.transferTo(baos);
    }
    return baos.toByteArray();
  }

  /**
   * Builds transactions for at most batchSize data points of this store's flavors, oldest first.
   * Rows that fail to decode or to be read are marked failed, which raises their attempt count.
   * SQL errors are logged, and whatever was collected is still returned, possibly an empty set.
   */
  protected @NonNull BasicTransactionSet<T> loadTransactions(@Nullable Long maximumTimestamp, int batchSize) {
    long start = clock.millis();
    BasicTransactionSet<T> returnSet = new BasicTransactionSet<>();

    Set<Integer> badIds = new HashSet<>();
    Set<Integer> goodIds = new HashSet<>();
    Table<Integer, Integer, DatasourceForwardTransaction> transactionTable = HashBasedTable.create();
    AtomicInteger cumulativeSum = new AtomicInteger();
    // Starts at 0, so if the main query returns no rows, the next-row query below searches from
    // timestamp 0.
    AtomicLong maxTimestamp = new AtomicLong();
    List<Integer> flavorIds = new ArrayList<>();

    try (
        Connection conn = getConnection()
    ) {
      flavorIds.addAll(getAllFlavorIds(conn, flavor));
      // The query text inlines batchSize as the row LIMIT. The cumulative budget is bound
      // separately as the last parameter.
      String query = Tables.PersistentDataTable.getTransactionLoadQuery(maximumTimestamp, flavorIds.size(), batchSize);

      try (
          PreparedStatement stmt = conn.prepareStatement(query)
      ) {
        // Parameters are bound in placeholder order: one per flavor id, then the optional maximum
        // timestamp, then the data-point budget. For example, with budget 100 and rows of 40, 50
        // and 30 points, the running sums are 40, 90 and 120, so only the first two rows come
        // back, totalling 90.
        int idx = 1;
        for (Integer flavorId : flavorIds) {
          stmt.setInt(idx++, flavorId);
        }
        if (maximumTimestamp != null) {
          stmt.setLong(idx++, maximumTimestamp);
        }
        stmt.setInt(idx, batchSize);

        // The sum handler adds each decoded item's points, and the time handler keeps the largest
        // row timestamp seen.
        processLoadResultSet(
            stmt.executeQuery(),
            transactionTable,
            goodIds,
            badIds,
            cumulativeSum::addAndGet,
            timestamp -> maxTimestamp.updateAndGet(current -> Math.max(current, timestamp))
        );
      } catch (SQLException | IllegalArgumentException e) {
        getLogger().error("Error loading forward transaction from data store.", e);
        // To prevent additional iterations and data fetching due to errors.
        cumulativeSum.set(Integer.MAX_VALUE);
      }

      // Fewer data than the batch size were loaded, so also fetch the single next row after the latest
      // loaded timestamp. A row that pushes the cumulative sum over the batch size is not missed this way.
      if (maximumTimestamp != null && cumulativeSum.intValue() < batchSize) {
        // Continuing the example: 90 points were loaded up to timestamp T, so this fetches the one
        // row after T and no later than maximumTimestamp, even if its 30 points bring the total to
        // 120.
        query = Tables.PersistentDataTable.getNextDataQuery(flavorIds.size());
        try (
            PreparedStatement stmt = conn.prepareStatement(query)
        ) {
          int idx = 1;
          for (Integer flavorId : flavorIds) {
            stmt.setInt(idx++, flavorId);
          }
          stmt.setLong(idx++, maxTimestamp.longValue());
          stmt.setLong(idx, maximumTimestamp);
          // No-op handlers keep this extra row out of the cumulative sum and the maximum
          // timestamp.
          processLoadResultSet(stmt.executeQuery(), transactionTable, goodIds, badIds, counter -> {
          }, timestamp -> {
          });
        } catch (SQLException | IllegalArgumentException e) {
          getLogger().error("Error loading next single row from data store.", e);
        }
      }

    } catch (SQLException e) {
      getLogger().errorf("Error preparing query for loading data from data store", e);
    }
    if (!badIds.isEmpty()) {
      // A null flavor and reason mean only the attempt count rises. No quarantine reason is
      // attached, and a count refresh is forced.
      markFailed(badIds, null, null);
    }

    // One transaction exists per distinct pair of flavor id and attempt count among the loaded
    // rows.
    returnSet.addTransactions(transactionTable.values());
    getLogger().tracef("Loaded data in %s, returning ids for forward: %s", FormatUtil.formatDurationSince(start), goodIds);

    return returnSet;
  }

  /**
   * Decodes each row and routes every item to the transaction table. A row whose blob fails to
   * decode lands in badIds. A row whose item cannot be attached because of an SQLException also
   * lands there, though items decoded before that point may already be in a transaction.
   */
  private void processLoadResultSet(
      ResultSet rs,
      Table<Integer, Integer, DatasourceForwardTransaction> transactionTable,
      Set<Integer> goodIds,
      Set<Integer> badIds,
      IntConsumer cumulativeSumHandler,
      LongConsumer maxTimeHandler
  ) throws SQLException {
    // Columns of the load queries: id = 1, data = 2, flavor id = 3.
    processByteDataResult(
        rs,
        (data, id) -> {
          // The points are counted before the item is attached, so an item that fails below still
          // uses up budget.
          cumulativeSumHandler.accept(data.getDataCount());
          try {
            addDataToTransaction(data, rs, transactionTable, maxTimeHandler);
            goodIds.add(id);
          } catch (SQLException e) {
            getLogger().error("Error loading data data from data store.", e);
            badIds.add(id);
          }
        },
        (e, id) -> badIds.add(id),
        1,
        3,
        2
    );
  }

  /**
   * Passes no id or flavor column, so every item is decoded with the store's supported flavor and
   * no per-row callbacks run.
   */
  private List<T> processQuarantineDataResult(ResultSet rs) throws SQLException {
    // The quarantine load query selects only the data column.
    return processByteDataResult(rs, null, null, null, null, 1);
  }

  /**
   * Reads every row, splits its blob into length-prefixed items and deserializes each with the
   * flavor resolved from the row's flavor id. An unknown id falls back to the supported flavor.
   * Items decoded before a failure within a row stay in the results and have already gone to
   * dataProcessor; the failure is logged, and the exception handler receives the row id when one
   * exists.
   */
  private List<T> processByteDataResult(
      ResultSet rs,
      @Nullable ObjIntConsumer<T> dataProcessor,
      @Nullable ObjIntConsumer<Exception> exceptionHandler,
      @Nullable Integer idColumn,
      @Nullable Integer flavorColumn,
      int byteColumn
  ) throws SQLException {
    List<T> results = new ArrayList<>();
    HashMap<Integer, PersistentFlavor<? extends T>> flavorCache = new HashMap<>();
    while (rs.next()) {
      // Both id and flavor id are null when no column is given. HashMap accepts the null key.
      Integer id = idColumn == null ? null : rs.getInt(idColumn);
      Integer flavorId = flavorColumn == null ? null : rs.getInt(flavorColumn);
      // When maybeCoerceFlavor returns null, computeIfAbsent stores nothing, so that flavor id is
      // looked up again on each later row.
      PersistentFlavor<? extends T> cachedFlavor = flavorCache.computeIfAbsent(flavorId, f -> {
        String flavorString = Objects.requireNonNullElse(
            flavorIdCache.inverse().get(flavorId),
            getFlavorKey(getSupportedFlavor())
        );
        return maybeCoerceFlavor(flavorString);
      });

      try {
        byte[] combinedBytes = rs.getBytes(byteColumn);

        try (
            ByteArrayInputStream bais = new ByteArrayInputStream(combinedBytes);
            DataInputStream dis = new DataInputStream(bais)
        ) {
          // Since we wrote each chunk of data with its byte length in 'insertDataInBatch', we know to
          // read that length first and then read the corresponding number of bytes to get each chunk.
          while (dis.available() > 0) {
            // A truncated blob makes readInt or readFully throw EOFException, which is handled by
            // the row-level catch below.
            int length = dis.readInt();
            byte[] objectBytes = new byte[length];
            dis.readFully(objectBytes);
            T data = deserializeObject(
                objectBytes,
                Objects.requireNonNullElse(cachedFlavor, getSupportedFlavor())
            );
            results.add(data);
            // Callbacks run only when an id column was read, so quarantine reads never reach them.
            if (dataProcessor != null && id != null) {
              dataProcessor.accept(data, id);
            }
          }
        }
      } catch (Exception e) {
        getLogger().error("Error processing byte data when loading persistent data.", e);
        if (exceptionHandler != null && id != null) {
          exceptionHandler.accept(e, id);
        }
      }
    }
    return results;
  }

  /**
   * Reads the remaining row columns and files the item under its transaction. A transaction takes
   * the timestamp of the first row added for its key. Because rows arrive ordered by timestamp,
   * that is the oldest of its rows in the main load.
   */
  private void addDataToTransaction(
      T data,
      ResultSet rs,
      Table<Integer, Integer, DatasourceForwardTransaction> transactionTable,
      LongConsumer maxTimeHandler
  ) throws SQLException {
    if (data == null) {
      return;
    }
    // Columns of the load queries: id, data, flavor id, attempt count, timestamp.
    int id = rs.getInt(1);
    int flavorId = rs.getInt(3);
    int attempts = rs.getInt(4);
    long timestamp = rs.getLong(5);

    // Reports the row timestamp so the next-row query starts after the newest loaded row.
    maxTimeHandler.accept(timestamp);

    DatasourceForwardTransaction transaction = transactionTable.get(flavorId, attempts);
    if (transaction == null) {
      transaction = new DatasourceForwardTransaction(flavorId, attempts, timestamp);
      transactionTable.put(flavorId, attempts, transaction);
    }
    // Restores the item's retry state before it joins the transaction, so retry logic sees the
    // attempts already made.
    maybeUpdateRetryData(data, attempts);
    transaction.addData(id, data);
  }

  /**
   * Maps the stored attempt count onto retryable items. Zero clears all bad marks and sets no
   * retry. One marks everything bad and requests an attempt. Two or more marks everything bad as
   * already attempted. Items that are not retryable are left untouched.
   */
  private void maybeUpdateRetryData(T data, int attempts) {
    // Restore the retry state of retryable data from the number of attempts already made.
    if (data instanceof RetryPersistentData retryData) {
      switch (attempts) {
        case 0 -> {
          retryData.setRetry(RetryPersistentData.RetryState.NONE);
          retryData.clearAll(RetryPersistentData.DataState.BAD);
        }
        case 1 -> {
          retryData.setRetry(RetryPersistentData.RetryState.SHOULD_ATTEMPT);
          retryData.markAll(RetryPersistentData.DataState.BAD);
        }
        default -> {
          retryData.setRetry(RetryPersistentData.RetryState.ATTEMPTED);
          retryData.markAll(RetryPersistentData.DataState.BAD);
        }
      }
    }
  }

  /**
   * Deletes the given rows, then lowers the cached live count without going below zero. For
   * example, a count of 5 with 8 completed points becomes 0 and not -3.
   */
  protected void markComplete(Set<Integer> dataIds, int completedCount) {
    getLogger().tracef("Marking success for ids: %s", dataIds);
    runStatusQueryForIds(Tables.PersistentDataTable.SUCCESS_QUERY, dataIds);

    // We'll try to update the cached value here (count of all data) but it should be fine either way.
    cachedDataCount.getAndUpdate(count -> Math.max(0, count - completedCount));
  }

  /**
   * Adds one to each row's attempt count, so rows at attempt 1 move to 2 and become quarantined. A
   * reason is stored only when both the flavor id and the reason are non-null, and the counts are
   * always scheduled for a refresh.
   */
  protected void markFailed(Set<Integer> dataIds, Integer flavorId, String reason) {
    getLogger().tracef("Marking failure for ids: %s", dataIds);
    runStatusQueryForIds(Tables.PersistentDataTable.FAILURE_QUERY, dataIds);

    if (flavorId != null && reason != null) {
      storeQuarantineReason(flavorId, reason, dataIds);
    }
    resetCachedValues();
  }

  /**
   * Runs the single-parameter statement once per id on one connection and commits once at the end.
   * Errors are logged rather than thrown, so callers carry on either way.
   */
  private void runStatusQueryForIds(String query, Set<Integer> dataIds) {
    try (Connection conn = getConnection();
         PreparedStatement stmt = conn.prepareStatement(query)) {
      conn.setAutoCommit(false);
      for (Integer id : dataIds) {
        stmt.setInt(1, id);
        stmt.executeUpdate();
      }
      conn.commit();
    } catch (Exception e) {
      getLogger().errorf("Error updating data status during transaction finish. ids: %s", dataIds, e);
    }
  }

  /**
   * Looks for an existing reason of this flavor by case-insensitive text. If several match, the
   * last one iterated wins. A new reason row is inserted and cached only when none matches, and
   * then all given rows receive that quarantine id. Failures are logged, not thrown.
   */
  protected void storeQuarantineReason(Integer flavorId, String err, Set<Integer> dataIds) {
    Integer quarantineId = null;

    // In this case we'll avoid an extra db query for quarantine ID if the quarantine reason is already
    // stored. Retrieve value from guava cache, which is much faster than querying the db.
    if (quarantineMessageCache.containsRow(flavorId)) {
      Map<Integer, String> messages = quarantineMessageCache.row(flavorId);
      for (Map.Entry<Integer, String> entry : messages.entrySet()) {
        if (StringUtils.equalsIgnoreCase(entry.getValue(), err)) {
          quarantineId = entry.getKey();
        }
      }
    }

    try {
      if (quarantineId == null) {
        // This overload inserts the reason on its own connection, and the id it returns is cached
        // under this flavor and text.
        quarantineId = storeQuarantineReason(flavorId, err);
        quarantineMessageCache.put(flavorId, quarantineId, err);
      }
      updateDataWithQuarantineId(dataIds, quarantineId);
    } catch (Exception e) {
      getLogger().error("Error storing quarantine reason.", e);
    }
  }

  /**
   * Inserts the reason with its flavor id and returns the new id, taken from generated keys when
   * supported or otherwise from the largest id in the table. Throws IllegalArgumentException if
   * neither yields an id.
   */
  protected int storeQuarantineReason(Integer flavorId, String reason) throws Exception {
    long start = clock.millis();

    Integer quarantineId = null;

    try (Connection conn = getConnection()) {

      try (PreparedStatement stmt = getQuarantineInsertStatement(conn)) {
        stmt.setString(1, reason);
        stmt.setInt(2, flavorId);
        stmt.executeUpdate();
        if (conn.getMetaData().supportsGetGeneratedKeys()) {
          ResultSet rs = stmt.getGeneratedKeys();
          if (rs.next()) {
            quarantineId = rs.getInt(1);
          }
        }
      }

      // This will be called when the driver does not support generated keys.
      if (quarantineId == null) {
        try (
            Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(Tables.QuarantineInfoTable.SELECT_MAX_ID)
        ) {
          if (rs.next()) {
            quarantineId = rs.getInt(1);
          }
        }
      }
    }

    if (quarantineId == null) {
      throw new IllegalArgumentException("Quarantine reason could not be stored to info table.");
    }

    getLogger().debugf("Quarantine reason stored in %d ms", (clock.millis() - start));

    return quarantineId;
  }

  // Generated keys are only requested when the driver supports them.
  private PreparedStatement getQuarantineInsertStatement(Connection conn) throws SQLException {
    return conn.getMetaData().supportsGetGeneratedKeys() ?
           conn.prepareStatement(Tables.QuarantineInfoTable.INSERT_REASON, Statement.RETURN_GENERATED_KEYS) :
           conn.prepareStatement(Tables.QuarantineInfoTable.INSERT_REASON);
  }

  /**
   * Sets one quarantine id on all given rows in a single statement. For example, ids {7, 9}
   * produce IN (?, ?), bound as quarantine id, 7, 9.
   */
  protected void updateDataWithQuarantineId(Set<Integer> dataIds, Integer quarantineId) throws SQLException {
    try (
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(Tables.PersistentDataTable.getQuarantineIdUpdateQuery(dataIds.size()))
    ) {
      int idx = 1;
      stmt.setInt(idx++, quarantineId);
      for (Integer id : dataIds) {
        stmt.setInt(idx++, id);
      }
      stmt.executeUpdate();
    }
  }

  @Override
  public List<QuarantinedDataInfo> getQuarantinedDataInfo() {
    if (cachedQuarantinedDataCount.get() <= 0) {
      return Collections.emptyList();
    }

    HashMap<String, Set<QuarantinedDataInfo.Builder>> quarantinedInfoMap = new HashMap<>();

    try (
        Connection conn = getConnection();
        Statement stmt = conn.createStatement()
    ) {
      ResultSet rs = stmt.executeQuery(Tables.PersistentDataTable.SELECT_QUARANTINE_INFO);
      // Inner joins drop rows lacking a quarantine id or a matching flavor, so only rows with a
      // recorded reason appear. Each entry's id is a quarantine id, not a data row id.
      while (rs.next()) {
        // Columns: quarantine id, reason, flavor, data count.
        QuarantinedDataInfo.Builder quarantinedInfoBuilder = QuarantinedDataInfo.newBuilder()
            .id(rs.getInt(1))
            .quarantineReason(rs.getString(2))
            .dataCount(rs.getInt(4));
        String flavorKey = rs.getString(3);
        quarantinedInfoMap.computeIfAbsent(flavorKey, f -> new HashSet<>()).add(quarantinedInfoBuilder);
      }
    } catch (Exception e) {
      getLogger().error("Error retrieving quarantined data.", e);
    }

    StoreAndForwardManager manager = getContext().getStoreAndForwardManager();
    // Each flavor lookup happens once per signature, and the result is applied to every builder in
    // that group.
    quarantinedInfoMap.forEach((flavorString, quarantineBuilders) ->
        manager.lookupFlavor(flavorString)
            .ifPresent(flavor -> quarantineBuilders.forEach(quarantinedInfoBuilder ->
                quarantinedInfoBuilder.flavor(flavor)
                    .description(flavor.description().toString()))));

    return quarantinedInfoMap.values()
        .stream()
        .flatMap(Collection::stream)
        .map(QuarantinedDataInfo.Builder::build)
        .map(QuarantinedDataInfo.class::cast)
        .toList();
  }

  @Override
  public void retryQuarantined(List<Integer> quarantinedDataIds) {
    getLogger().trace(String.format("Retrying quarantine data with IDs: %s", quarantinedDataIds));
    try {
      runQuarantineModificationQuery(false, quarantinedDataIds);
    } catch (SQLException e) {
      getLogger().error("Error updating store table for retry quarantine data operation.", e);
    }
  }

  @Override
  public void deleteQuarantined(List<Integer> quarantinedDataIds) {
    getLogger().tracef("Deleting quarantine data with IDs: %s", quarantinedDataIds);
    try {
      runQuarantineModificationQuery(true, quarantinedDataIds);
    } catch (SQLException e) {
      getLogger().error("Error deleting quarantined data.", e);
    }
  }

  /**
   * Runs the per-id data statement as a batch, then deletes the reason rows, each step on its own
   * connection. The reasons are also removed from the cache by column, across every flavor.
   * Finally the counts are scheduled for a refresh, since both counts may have changed.
   */
  private void runQuarantineModificationQuery(boolean delete, List<Integer> ids) throws SQLException {
    String query = delete ? Tables.PersistentDataTable.DELETE_QUARANTINE_QUERY
        : Tables.PersistentDataTable.RETRY_QUARANTINE_QUERY;
    try (
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(query)
    ) {
      for (Integer id : ids) {
        stmt.setInt(1, id);
        stmt.addBatch();
      }
      stmt.executeBatch();
    }
    String deleteInfoQuery = Tables.QuarantineInfoTable.getDeleteQuarantineInfoQuery(ids);
    try (
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(deleteInfoQuery);
    ) {
      // The query has one placeholder per id.
      int idx = 1;
      for (Integer id : ids) {
        stmt.setInt(idx++, id);
      }
      stmt.executeUpdate();
    }
    Map<Integer, Map<Integer, String>> messageCacheColumnMap = quarantineMessageCache.columnMap();
    // Removing from the column map drops that quarantine id from every flavor row of the cache.
    ids.forEach(messageCacheColumnMap::remove);

    resetCachedValues();
  }

  @Override
  public List<T> retrieveQuarantined(List<Integer> quarantinedDataIds) {
    List<T> results = new ArrayList<>();
    String query = Tables.PersistentDataTable.getQuarantinedLoadQuery(quarantinedDataIds.size());
    try (
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(query)
    ) {
      int idx = 1;
      for (Integer id : quarantinedDataIds) {
        stmt.setInt(idx++, id);
      }
      ResultSet rs = stmt.executeQuery();

      results = processQuarantineDataResult(rs);
    } catch (SQLException e) {
      getLogger().error("Error retrieving quarantined data from store.", e);
    }

    return results;
  }

  /**
   * Returns null when the manager does not know the signature, when compareFlavors reports a
   * mismatch with the supported flavor, or when the comparison throws. Callers then fall back to
   * the supported flavor.
   */
  private PersistentFlavor<? extends T> maybeCoerceFlavor(String flavorString) {
    PersistentFlavor<?> flavor = getContext().getStoreAndForwardManager()
        .lookupFlavor(flavorString)
        .orElse(null);
    try {
      if (flavor == null || !PersistentFlavorUtils.compareFlavors(flavor, getSupportedFlavor())) {
        return null;
      }
      return (PersistentFlavor<? extends T>) flavor;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Holds items from rows that share one flavor id and one attempt count. An IdentityHashMap maps
   * each item object to its row id, so items unpacked from one blob share an id, and equal but
   * distinct items stay apart.
   */
  protected class DatasourceForwardTransaction extends AbstractBulkForwardTransaction<T> {

    protected Map<T, Integer> tableIds = new IdentityHashMap<>();
    private int badDataCount = 0;
    int flavorId;

    /**
     * Uses the store's supported flavor and a logger name derived from the store's logger. The
     * attempt count starts at the count stored in the rows.
     */
    public DatasourceForwardTransaction(
        int flavorId,
        int attempts,
        long timestamp
    ) {
      super(AbstractDatasourceStore.this.getSupportedFlavor(),
          AbstractDatasourceStore.this.getLogger().getName() + ".DatasourceForwardTransaction", timestamp);
      this.flavorId = flavorId;
      this.setCurrentAttemptCount(attempts);
    }

    @Override
    public int badDataCount() {
      return badDataCount;
    }

    @Override
    public int onComplete() {
      // Every row of the transaction is deleted. Items that
      // RetryPersistentData.onlyAttemptedBadData returns are stored again at one more attempt,
      // with the exception it returns as the reason.
      Set<Integer> ids = new HashSet<>(tableIds.values());
      Pair<List<T>, Exception> pair = RetryPersistentData.onlyAttemptedBadData(getData());
      return markComplete(ids, pair.getLeft(), PersistentDataUtil.size(tableIds.keySet()), getAttemptCount() + 1,
          pair.getRight());
    }

    @Override
    public int onFailure(Exception err) {
      int newAttemptCount = getAttemptCount() + 1;
      AbstractDatasourceStore.this.markFailed(
          new HashSet<>(tableIds.values()),
          flavorId,
          err == null ? null : err.getMessage()
      );

      Set<Integer> completedIds = new HashSet<>();
      List<T> dataToRetry = new ArrayList<>();
      AtomicInteger completedCount = new AtomicInteger();
      AtomicInteger badCount = new AtomicInteger(getDataCount());

      RetryPersistentData.onlyRetryPersistentData(getData()).forEach(retry -> {
        // An enabled item with no marked bad data counts all its points as completed and its row
        // as done, without lowering badCount.
        if (retry.retryEnabled()) {
          AtomicInteger goodCount = new AtomicInteger(retry.getDataCount());
          retry.<T>getMarkedData(RetryPersistentData.DataState.BAD)
              .ifPresent(badData -> {
                goodCount.getAndUpdate(gc -> gc - badData.getDataCount());
                // bad count is the total number of bad data points for the transaction, so we compute this
                // from the non-retryable data as well.
                badCount.getAndUpdate(bc -> bc - goodCount.intValue());
                dataToRetry.add(badData);
              });
          completedCount.addAndGet(goodCount.intValue());
          if (goodCount.intValue() > 0) {
            completedIds.add(tableIds.get(retry));
          }
        }
      });
      // Keep the bad data count current, as onFailure can be invoked multiple times.
      badDataCount = badCount.intValue();

      // Since some data may have gone through, additional actions occur such as marking successful data and
      // storing separate, possibly new, bad data.
      if (!completedIds.isEmpty()) {
        // Runs only when some row had good points, so a failure with nothing completed leaves all
        // rows at their raised attempt count.
        markComplete(completedIds, dataToRetry, completedCount.intValue(), newAttemptCount, err);
      }

      // The base failure handling runs after the partial completion has been stored.
      return super.onFailure(err);
    }

    @Override
    public String toString() {
      return "DatasourceForwardTransaction(badDataCount=" + this.badDataCount + ", flavorId=" + this.flavorId + ", data="
          + this.getData() + ")";
    }

    /**
     * Records the new attempt count and the bad point total, deletes the finished rows, and
     * re-stores any bad items. At attempt count 2 the re-stored rows are quarantined with the
     * reason. A storage error is logged, not thrown, so the base completion still runs.
     */
    private int markComplete(Set<Integer> ids, List<T> badData, int completedCount, int attemptCount, Exception failureReason) {
      setCurrentAttemptCount(attemptCount);
      badDataCount = PersistentDataUtil.size(badData);
      AbstractDatasourceStore.this.markComplete(ids, completedCount);
      if (!badData.isEmpty()) {
        // Store the bad data again with the new attempt count.
        try {
          AbstractDatasourceStore.this.executeDataStorage(badData, attemptCount,
              failureReason == null ? null : failureReason.getMessage());
        } catch (Exception e) {
          AbstractDatasourceStore.this.getLogger().error("Error storing bad data.", e);
        }
      }
      return super.onComplete();
    }

    /**
     * Adding the same item object twice overwrites its row id, since the map compares by identity.
     */
    public void addData(Integer id, T value) {
      super.addData(value);
      tableIds.put(value, id);
    }
  }

  /**
   * Schema definitions and SQL text. The static constants are formatted once at class load, with
   * column names and the quarantine threshold inlined. Doubled %%s markers survive that pass as %s
   * and are filled per call with placeholder lists.
   */
  protected static class Tables {
    private Tables() {}

    /**
     * Defines the required columns for each table. Ids are auto-increment primary keys, and the
     * data table's timestamp column is indexed for the ordered loads.
     */
    protected static List<DBTableSchema> getRequiredTables(DBTranslator translator) {
      DBTableSchema data = new DBTableSchema(PersistentDataTable.TABLE_NAME, translator);
      data.addRequiredColumn(
          PersistentDataTable.ID,
          DataType.Int4,
          EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey)
      );
      data.addRequiredColumn(PersistentDataTable.DATA, DataType.DataSet);
      data.addRequiredColumn(
          PersistentDataTable.TIMESTAMP,
          DataType.DateTime,
          EnumSet.of(ColumnProperty.Indexed)
      );
      data.addRequiredColumn(PersistentDataTable.ATTEMPT_COUNT, DataType.Int4);
      data.addRequiredColumn(PersistentDataTable.DATA_COUNT, DataType.Int4);
      data.addRequiredColumn(PersistentDataTable.FLAVOR_ID, DataType.Int4);
      data.addRequiredColumn(PersistentDataTable.QUARANTINE_ID, DataType.Int4);

      DBTableSchema flavor = new DBTableSchema(PersistentFlavorTable.TABLE_NAME, translator);
      flavor.addRequiredColumn(
          PersistentFlavorTable.ID,
          DataType.Int4,
          EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey)
      );
      flavor.addRequiredColumn(PersistentFlavorTable.FLAVOR, DataType.String);

      DBTableSchema error = new DBTableSchema(QuarantineInfoTable.TABLE_NAME, translator);
      error.addRequiredColumn(
          QuarantineInfoTable.ID,
          DataType.Int4,
          EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey)
      );
      error.addRequiredColumn(QuarantineInfoTable.REASON, DataType.String);
      error.addRequiredColumn(QuarantineInfoTable.FLAVOR_ID, DataType.Int4);

      return List.of(flavor, data, error);
    }

    protected static class PersistentDataTable {
      protected static final String TABLE_NAME = "persistent_data";
      protected static final String ID         = "id";
      protected static final String DATA       = "data";
      protected static final String TIMESTAMP  = "timestamp";
      protected static final String ATTEMPT_COUNT = "attempt_count";
      protected static final String DATA_COUNT = "data_count";
      protected static final String FLAVOR_ID  = "flavor_id";
      protected static final String QUARANTINE_ID = "quarantine_id";

      /**
       * With the threshold inlined, this reads WHERE attempt_count < 2, so quarantined rows never
       * affect the timestamps.
       */
      protected static final String OLDEST_TIMESTAMP_QUERY =
          """
          SELECT MIN(%s) FROM %s WHERE %s < %d
          """.formatted(TIMESTAMP, TABLE_NAME, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE);
      protected static final String RECENT_TIMESTAMP_QUERY =
          """
          SELECT MAX(%s) FROM %s WHERE %s < %d
          """.formatted(TIMESTAMP, TABLE_NAME, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE);
      protected static final String GOOD_COUNT_QUERY =
          """
          SELECT SUM(%s) FROM %s WHERE %s < %d
          """.formatted(DATA_COUNT, TABLE_NAME, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE);
      /**
       * Rows at two or more attempts without a quarantine id are counted by neither this query nor
       * GOOD_COUNT_QUERY.
       */
      protected static final String QUARANTINE_COUNT_QUERY =
          """
          SELECT SUM(%s) FROM %s WHERE %s >= %d AND %s IS NOT NULL
          """.formatted(DATA_COUNT, TABLE_NAME, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE, QUARANTINE_ID);

      protected static final String SUCCESS_QUERY =
          """
          DELETE FROM %s WHERE %s = ?
          """.formatted(TABLE_NAME, ID);

      protected static final String FAILURE_QUERY =
          """
          UPDATE %s SET %s = %s + 1
          WHERE %s = ?
          """.formatted(TABLE_NAME, ATTEMPT_COUNT, ATTEMPT_COUNT, ID);

      /**
       * After the first formatting pass, %%s remains as %s, to be replaced by
       * getQuarantineIdUpdateQuery with one ? per row id.
       */
      protected static final String UPDATE_QUARANTINE_ID =
          """
          UPDATE %s SET %s = ? WHERE %s IN (%%s)
          """.formatted(TABLE_NAME, QUARANTINE_ID, ID);

      protected static final String INSERT_DATA_QUERY =
          """
          INSERT INTO %s (%s, %s, %s, %s, %s) VALUES(?, ?, ?, ?, ?)
          """.formatted(TABLE_NAME, DATA, FLAVOR_ID, TIMESTAMP, ATTEMPT_COUNT, DATA_COUNT);

      /**
       * Sums data points per quarantine id. The columns are id, reason, flavor signature and point
       * total, which is the order getQuarantinedDataInfo reads them in.
       */
      protected static final String SELECT_QUARANTINE_INFO =
          """
          SELECT q.%s, q.%s, f.%s, SUM(d.%s) FROM %s d INNER JOIN %s q ON d.%s = q.%s \
          INNER JOIN %s f ON q.%s = f.%s \
          WHERE d.%s >= %d \
          GROUP BY q.%s
          """.formatted(QuarantineInfoTable.ID, QuarantineInfoTable.REASON, PersistentFlavorTable.FLAVOR, DATA_COUNT, TABLE_NAME,
              QuarantineInfoTable.TABLE_NAME, QUARANTINE_ID, QuarantineInfoTable.ID, PersistentFlavorTable.TABLE_NAME,
              QuarantineInfoTable.FLAVOR_ID, PersistentFlavorTable.ID, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE,
              QuarantineInfoTable.ID);

      /**
       * Matches rows by quarantine id, and only rows already at the threshold, so live rows are
       * never deleted.
       */
      protected static final String DELETE_QUARANTINE_QUERY =
          """
          DELETE FROM %s WHERE %s = ? AND %s >= %d
          """.formatted(TABLE_NAME, QUARANTINE_ID, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE);

      /**
       * Resets matching quarantined rows to attempt 0 with no reason, which makes them eligible
       * for loading again.
       */
      protected static final String RETRY_QUARANTINE_QUERY =
          """
          UPDATE %s SET %s = 0, %s = null WHERE %s = ? AND %s >= %d
          """.formatted(TABLE_NAME, ATTEMPT_COUNT, QUARANTINE_ID, QUARANTINE_ID, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE);

      private static final String QUARANTINE_LOAD_QUERY =
          """
          SELECT %s FROM %s WHERE %s >= %d AND %s IN (%%s) ORDER BY %s ASC
          """.formatted(DATA, TABLE_NAME, ATTEMPT_COUNT, STORE_ATTEMPTS_QUARANTINE, QUARANTINE_ID, ID);

      /**
       * The inner query computes a running sum of data_count in timestamp and id order, over live
       * rows of the listed flavors and optionally up to a timestamp, limited to batchSize rows.
       * The outer query keeps rows whose running sum stays within the bound budget. The three %%s
       * markers take the flavor placeholders, the timestamp clause and the row limit.
       */
      private static final String DATA_LOAD_QUERY =
          // Calling 'ORDER BY timestamp, id' for each loop ensures that our rows are always selected going in the same order,
          // even when we are grabbing slices with multiple iterations.
          """
          SELECT t.* FROM (\
          SELECT d.%s, d.%s, d.%s, d.%s, d.%s, SUM(d.%s) OVER \
          (ORDER BY d.%s, d.%s) as cumulative_sum FROM %s d INNER JOIN %s f \
          ON d.%s = f.%s WHERE d.%s < %d AND f.%s IN (%%s) %%s LIMIT %%s) t \
          WHERE t.cumulative_sum <= ? ORDER BY t.%s, t.%s \
          """.formatted(
                      ID,
                      DATA,
                      FLAVOR_ID,
                      ATTEMPT_COUNT,
                      TIMESTAMP,
                      DATA_COUNT,
                      TIMESTAMP,
                      ID,
                      TABLE_NAME,
                      PersistentFlavorTable.TABLE_NAME,
                      FLAVOR_ID,
                      PersistentFlavorTable.ID,
                      ATTEMPT_COUNT,
                      STORE_ATTEMPTS_QUARANTINE,
                      PersistentFlavorTable.ID,
                      TIMESTAMP,
                      ID
              );

      /**
       * Fetches at most one live row of the listed flavors, strictly after the first bound
       * timestamp and at or before the second, oldest first.
       */
      private static final String NEXT_DATA_QUERY =
          """
          SELECT d.%s, d.%s, d.%s, d.%s, d.%s FROM %s d INNER JOIN %s f \
          ON d.%s = f.%s \
          WHERE d.%s < %d AND f.%s IN (%%s) AND d.%s > ? AND d.%s <= ? ORDER BY d.%s LIMIT 1
          """.formatted(
                      ID,
                      DATA,
                      FLAVOR_ID,
                      ATTEMPT_COUNT,
                      TIMESTAMP,
                      TABLE_NAME,
                      PersistentFlavorTable.TABLE_NAME,
                      FLAVOR_ID,
                      PersistentFlavorTable.ID,
                      ATTEMPT_COUNT,
                      STORE_ATTEMPTS_QUARANTINE,
                      PersistentFlavorTable.ID,
                      TIMESTAMP,
                      TIMESTAMP,
                      TIMESTAMP
              );

      private PersistentDataTable() {}

      /**
       * For example, 3 flavor ids, a non-null date and batch 500 give IN (?, ?, ?) AND d.timestamp
       * <= ? LIMIT 500. The caller then binds the flavor ids, the date and the budget.
       */
      protected static String getTransactionLoadQuery(Long date, int numFlavorIds, int batchSize) {
        String placeholders = String.join(", ", Collections.nCopies(numFlavorIds, "?"));
        return DATA_LOAD_QUERY.formatted(placeholders, getMaxDateClause(date), batchSize);
      }

      protected static String getNextDataQuery(int numFlavorIds) {
        String placeholders = String.join(", ", Collections.nCopies(numFlavorIds, "?"));
        return NEXT_DATA_QUERY.formatted(placeholders);
      }

      protected static String getQuarantinedLoadQuery(int numQuarantineIds) {
        String placeholders = String.join(", ", Collections.nCopies(numQuarantineIds, "?"));
        return QUARANTINE_LOAD_QUERY.formatted(placeholders);
      }

      protected static String getQuarantineIdUpdateQuery(int numDataIds) {
        String placeholders = String.join(", ", Collections.nCopies(numDataIds, "?"));
        return UPDATE_QUARANTINE_ID.formatted(placeholders);
      }

      /**
       * Adds the timestamp bound only when a maximum is given. Its ? then sits between the flavor
       * ids and the budget.
       */
      private static String getMaxDateClause(Long date) {
        return (date != null) ? "AND d.timestamp <= ? " : "";
      }
    }

    protected static class QuarantineInfoTable {
      protected static final String TABLE_NAME = "quarantine_info";
      protected static final String ID         = "id";
      protected static final String REASON     = "reason";
      protected static final String FLAVOR_ID  = "flavor_id";

      protected static final String SELECT_ALL =
          """
          SELECT %s, %s, %s FROM %s
          """.formatted(ID, REASON, FLAVOR_ID, TABLE_NAME);

      protected static final String SELECT_MAX_ID =
          """
          SELECT MAX(%s) FROM %s
          """.formatted(ID, TABLE_NAME);

      protected static final String DELETE_INFO =
          """
          DELETE FROM %s WHERE %s IN (%%s)
          """.formatted(TABLE_NAME, ID);

      protected static final String UPDATE_REASON =
          """
          UPDATE %s SET %s = ? WHERE %s = ?
          """.formatted(TABLE_NAME, REASON, FLAVOR_ID);

      protected static final String INSERT_REASON =
          """
          INSERT INTO %s (%s, %s) VALUES (?, ?)
          """.formatted(TABLE_NAME, REASON, FLAVOR_ID);

      protected static final String SELECT_REASON =
          """
          SELECT %s FROM %s WHERE %s = ?
          """.formatted(REASON, TABLE_NAME, FLAVOR_ID);

      private QuarantineInfoTable() {}

      /**
       * One ? per quarantine id. For example, ids [4, 6] produce IN (?, ?).
       */
      protected static String getDeleteQuarantineInfoQuery(List<Integer> quarantineIds) {
        String placeholders = String.join(", ", Collections.nCopies(quarantineIds.size(), "?"));
        return DELETE_INFO.formatted(placeholders);
      }
    }

    protected static class PersistentFlavorTable {
      protected static final String TABLE_NAME = "persistent_flavors";
      protected static final String ID         = "id";
      protected static final String FLAVOR     = "flavor";

      protected static final String SELECT_ALL =
          """
          SELECT %s, %s FROM %s
          """.formatted(ID, FLAVOR, TABLE_NAME);

      protected static final String SELECT_ID =
          """
          SELECT %s FROM %s WHERE %s = ?
          """.formatted(ID, TABLE_NAME, FLAVOR);

      protected static final String INSERT_FLAVOR =
          """
          INSERT INTO %s (%s) VALUES (?)
          """.formatted(TABLE_NAME, FLAVOR);

      protected static final String SELECT_MAX_ID =
          """
          SELECT MAX(%s) FROM %s
          """.formatted(ID, TABLE_NAME);

      private PersistentFlavorTable() {}
    }
  }

  /**
   * Deserializes nested data by flavor signature. Only the store's supported flavor, compared with
   * equals, is accepted; any other or unknown signature raises DeserializeException.
   */
  private class StoreSerializationContext implements SerializationContext, DeserializationContext {

    public PersistentData fromBytes(byte[] bytes, String flavorKey) throws DeserializeException {
      PersistentFlavor<?> flavor = getContext().getStoreAndForwardManager()
          .lookupFlavor(flavorKey)
          .orElse(null);
      if (getSupportedFlavor().equals(flavor)) {
        return deserializeObject(bytes, (PersistentFlavor<? extends T>) flavor);
      }

      throw new DeserializeException("Unable to deserialize bytes into PersistentData from given flavor key!");
    }
  }
}
