/*
 * Stores attribute values recorded for named adapters and answers substring searches over them,
 * keeping each search result in a Guava cache. search folds its arguments into a SearchKey, and a
 * cache miss runs a LIKE query through a persistence session. insert adds a row only when an
 * identical row is absent, and then notifies the persistence layer. The record listener added in
 * onStartup and removed in onShutdown clears the whole cache on any add, update or delete of these
 * records. setup renames an existing history table to a backup before it updates the record
 * schema.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

public class PersistentRecordIdpAdapterUserHistoryService extends AbstractLifecycle implements IdpAdapterUserHistoryService {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PersistentRecordIdpAdapterMetricsService");

    /**
     * The three parameters are, in order, the adapter name, the attribute name and a LIKE pattern;
     * only the stored attribute value column is returned.
     */
    private static final String SEARCH_QUERY = String.format(
        "SELECT %s FROM %s WHERE %s = ? AND %s = ? AND %s LIKE ?",
        IdpAdapterUserHistoryRecord.ATTRIBUTE_VALUE.getFieldName(),
        IdpAdapterUserHistoryRecord.META.getTableName(),
        IdpAdapterUserHistoryRecord.IDP_ADAPTER_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_VALUE.getFieldName()
    );

    // Inserts the row only if an identical row does not already exist
    private static final String INSERT_QUERY = String.format(
        "INSERT INTO %s (%s, %s, %s) SELECT ?, ?, ? FROM DUAL WHERE NOT EXISTS " +
        "(SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ? AND %s = ?)",
        IdpAdapterUserHistoryRecord.META.getTableName(),
        IdpAdapterUserHistoryRecord.IDP_ADAPTER_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_VALUE.getFieldName(),
        IdpAdapterUserHistoryRecord.IDP_ADAPTER_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_VALUE.getFieldName(),
        IdpAdapterUserHistoryRecord.META.getTableName(),
        IdpAdapterUserHistoryRecord.IDP_ADAPTER_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_NAME.getFieldName(),
        IdpAdapterUserHistoryRecord.ATTRIBUTE_VALUE.getFieldName()
    );

    private final RecordChangeListener recordChangeListener = new RecordChangeListener();

    /**
     * The builder sets no size or expiry limit, so entries stay until the record listener calls
     * invalidateAll.
     */
    private final LoadingCache<SearchKey, ImmutableCollection<String>> searchCache =
        CacheBuilder.newBuilder()
            .removalListener(new UserHistoryRemovalListener())
            .build(new UserHistoryCacheLoader());

    private final GatewayContext gatewayContext;

    public PersistentRecordIdpAdapterUserHistoryService(@Nonnull GatewayContext gatewayContext) {
        this.gatewayContext = gatewayContext;
    }

    /**
     * Cache key that stores its parts already normalized; because the Triple getters return those
     * normalized values, keys that differ only in letter case compare equal where case is ignored.
     */
    private static class SearchKey extends Triple<String, UserAttribute, String> {

        private final String name;
        private final UserAttribute attributeName;
        private final String attributeValue;

        private SearchKey(@Nonnull String name, @Nonnull UserAttribute attributeName, @Nonnull String attributeValue) {
            // The adapter name is always lower-cased, for example "Main" becomes "main".
            this.name = StringUtils.lowerCase(name);
            this.attributeName = attributeName;
            // The value keeps its case only for case-sensitive attributes; otherwise "JDoe" and
            // "jdoe" give the same key and share one cache entry.
            this.attributeValue = attributeName.isCaseSensitive() ? attributeValue : StringUtils.lowerCase(attributeValue);
        }

        private static SearchKey of(@Nonnull String name, @Nonnull UserAttribute attributeName, @Nonnull String attributeValue) {
            return new SearchKey(name, attributeName, attributeValue);
        }

        @Override
        public String getLeft() {
            return name;
        }

        @Override
        public UserAttribute getMiddle() {
            return attributeName;
        }

        @Override
        public String getRight() {
            return attributeValue;
        }
    }

    /**
     * Only logs, at trace level, why an entry left the cache.
     */
    private static class UserHistoryRemovalListener implements RemovalListener<SearchKey, ImmutableCollection<String>> {

        @Override
        public void onRemoval(@Nonnull RemovalNotification<SearchKey, ImmutableCollection<String>> notification) {
            if (LOG.isTraceEnabled()) {
                LOG.tracef("Search result for %s was removed from cache. Reason: %s", notification.getKey(), notification.getCause().toString());
            }
        }
    }

    private class UserHistoryCacheLoader extends CacheLoader<SearchKey, ImmutableCollection<String>> {

        @Override
        public ImmutableCollection<String> load(@Nonnull SearchKey key) {
            if (LOG.isTraceEnabled()) {
                LOG.tracef("Loading search result for %s into cache", key.toString());
            }
            // Passes the normalized key parts, so the query sees the lower-cased adapter name and
            // a value lower-cased when the attribute ignores case.
            return searchInternal(key.name, key.attributeName, key.attributeValue);
        }
    }

    /**
     * Backup the existing history table, if it exists.
     */
    private static class BackupLegacyHistoryRecords implements SchemaFeature {

        /**
         * Renames the table to its own name with a "_BK" suffix.
         */
        private static final String BACKUP_QUERY = String.format(
            "ALTER TABLE %s RENAME TO %s_BK",
            IdpAdapterUserHistoryRecord.META.getTableName(),
            IdpAdapterUserHistoryRecord.META.getTableName());

        @Override
        public String getFeatureKey() {
            return "BACKUP_LEGACY_IDP_HISTORY_RECORDS";
        }

        /**
         * Asks the JDBC metadata for tables matching the record table name in any catalog or
         * schema; one matching row is enough.
         */
        private boolean doesTableExist(DBInterface db) throws SQLException {
            Connection connection = db.getConnection();
            DatabaseMetaData metadata = connection.getMetaData();
            try (ResultSet rs = metadata.getTables(null, null, IdpAdapterUserHistoryRecord.META.getTableName(), null)) {
                return rs.next();
            }
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // When the table is absent, no SQL is run and only a message is logged.
            boolean tableExists = doesTableExist(db);
            if (tableExists) {
                int rowsAffected = db.runUpdateQuery(BACKUP_QUERY);
                LOG.infof("%d rows affected", rowsAffected);
            } else {
                LOG.info("Legacy User History Table not found.");
            }
        }
    }

    /**
     * Applies the backup feature through the schema updater under the "ignition" key before the
     * record table is updated, so an existing table is renamed out of the way first.
     */
    public void setup() throws SQLException {
        LOG.debug("Setting up...");
        long t0 = System.nanoTime();

        SchemaUpdater schemaUpdater = gatewayContext.getSchemaUpdater();
        schemaUpdater.updateSchema("ignition", Collections.singletonList(new BackupLegacyHistoryRecords()));
        schemaUpdater.updatePersistentRecords(IdpAdapterUserHistoryRecord.META);

        LOG.infof("Set up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onStartup() {
        LOG.debug("Starting up...");
        long t0 = System.nanoTime();

        // From here on, record changes clear the search cache; onShutdown removes the same
        // listener instance.
        IdpAdapterUserHistoryRecord.META.addRecordListener(recordChangeListener);

        LOG.infof("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onShutdown() {
        LOG.debug("Shutting down...");
        long t0 = System.nanoTime();

        IdpAdapterUserHistoryRecord.META.removeRecordListener(recordChangeListener);

        LOG.infof("Shut down in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Nonnull
    private ImmutableCollection<String> searchInternal(@Nonnull String name,
                                                       @Nonnull UserAttribute attributeName,
                                                       @Nonnull String attributeValue) {
        // Search for all values containing attributeValue; any '%' in the input is stripped first.
        attributeValue = StringUtils.replace(attributeValue, "%", "");
        // The stripped value is wrapped for a contains match, for example "jo%e" becomes "joe" and
        // then "%joe%".
        attributeValue = String.format("%%%s%%", attributeValue);

        PersistenceInterface pi = gatewayContext.getPersistenceInterface();
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        try (PersistenceSession ps = pi.getSession()) {
            DBInterface dbi = ps.getDBInterface();
            List<List<Object>> results;
            try {
                // The UserAttribute object itself is bound as the second parameter.
                results = dbi.runPrepQuery(SEARCH_QUERY, name, attributeName, attributeValue);
            } catch (SQLException e) {
                LOG.error("Unable to query user history", e);
                // A query failure is returned as an empty list rather than thrown, so the loader
                // completes normally and the cache keeps this empty result until the next
                // invalidation.
                return ImmutableList.of();
            }
            for (List<Object> row : results) {
                // Each row holds one column, the attribute value, which is cast to String.
                String attrVal = ((String) row.get(0));
                builder.add(attrVal);
            }
        }
        return builder.build();
    }

    @Override
    @Nonnull
    public ImmutableCollection<String> search(@Nonnull String name, @Nonnull UserAttribute attributeName, @Nonnull String attributeValue) {
        // Normalizing here means lookups that differ only in ignored case share one cache entry.
        SearchKey searchKey = SearchKey.of(name, attributeName, attributeValue);
        try {
            // On a miss the cache calls UserHistoryCacheLoader, which runs searchInternal.
            return searchCache.get(searchKey);
        } catch (ExecutionException e) {
            LOG.debugf("Unable to search for %s", searchKey, e);
            // A checked failure from the loader is logged at debug level and turned into an empty
            // set.
            return ImmutableSet.of();
        }
    }

    @Override
    public void insert(@Nonnull String name, @Nonnull UserAttribute attributeName, @Nonnull String attributeValue) {
        // Only the adapter name is lower-cased; the attribute value is stored as given.
        name = StringUtils.lowerCase(name);

        int rowsAffected;
        try (PersistenceSession session = gatewayContext.getPersistenceInterface().getSession()) {
            // The values are bound twice: first for the inserted row, then for the NOT EXISTS
            // check, so an identical existing row makes this return 0.
            rowsAffected = session.getDBInterface().runPrepUpdate(INSERT_QUERY, name, attributeName.name(), attributeValue, name, attributeName.name(), attributeValue);
        } catch (Exception e) {
            // Any failure, including one opening the session, is logged and counted as no row
            // inserted, so no notification follows.
            LOG.infof("Unable to insert new user history data (%s, %s, %s)", name, attributeName.name(), attributeValue, e);
            rowsAffected = 0;
        }
        // The persistence layer is notified only when a new row was actually written; a duplicate
        // insert changes nothing.
        if (rowsAffected > 0) {
            try {
                gatewayContext.getPersistenceInterface().notifyRecordUpdated(new IdpAdapterUserHistoryRecord()
                    .setName(name)
                    .setAttributeName(attributeName)
                    .setAttributeValue(attributeValue));
            } catch (Exception e) {
                LOG.errorf("Unexpected problem notifying the persistence layer that the record with name '%s' was added", name, e);
            }
        }
    }

    /**
     * Every change kind clears the whole cache, since one changed row could alter the result of
     * any cached substring search.
     */
    private class RecordChangeListener implements IRecordListener<IdpAdapterUserHistoryRecord> {

        @Override
        public void recordUpdated(IdpAdapterUserHistoryRecord record) {
            searchCache.invalidateAll();
        }

        @Override
        public void recordAdded(IdpAdapterUserHistoryRecord record) {
            searchCache.invalidateAll();
        }

        @Override
        public void recordDeleted(KeyValue key) {
            searchCache.invalidateAll();
        }
    }
}
