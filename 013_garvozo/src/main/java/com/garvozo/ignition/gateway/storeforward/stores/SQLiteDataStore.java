/*
 * Provides a store-and-forward data store backed by one SQLite file per engine, sink and flavor.
 * The constructor fixes the file path from the storage key and flavor. onStartup creates the
 * parent directory before the inherited startup runs. getDataSource lazily builds a single
 * write-ahead-logging data source on that path. The nested translator maps data types onto
 * SQLite's storage classes for the inherited store logic.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DefaultDBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.EngineFileOperations;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.StoreAndForwardManagerImpl;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.io.File;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;

import javax.sql.DataSource;

import org.jspecify.annotations.NonNull;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

public class SQLiteDataStore extends AbstractDatasourceStore<PersistentData> {

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataStores.SQLite");
    /**
     * Resolved once in the constructor and never reassigned, so the directory check and the JDBC
     * URL always point at the same file.
     */
    private final Path filePath;
    /**
     * Null until the first getDataSource call, then reused for the life of the store.
     */
    private SQLiteDataSource datasource;

    public SQLiteDataStore(GatewayContext context, StorageKey storageKey, PersistentFlavor<PersistentData> flavor, boolean weakLocking) {
        super(context, storageKey, flavor, weakLocking);

        this.filePath = createFilePath(context, flavor, storageKey);
    }

    @Override
    protected synchronized void onStartup() {
        // Ensure the parent directory exists. While the database will create the file the parent needs to exist.
        File parentDir = getDatabasePath().getParent().toFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        super.onStartup();
    }

    @Override
    protected synchronized DataSource getDataSource() {
        // Because the method is synchronized, the null check and the creation happen as one step,
        // so concurrent first callers share one data source.
        if (datasource == null) {
            var sqLiteConfig = new SQLiteConfig();
            // The value is in milliseconds: a connection waits up to 30 seconds for a lock held by
            // another connection before failing with a busy error.
            sqLiteConfig.setBusyTimeout(30_000); // 30 second busy timeout
            // In WAL mode, readers can keep reading while a single writer commits.
            sqLiteConfig.setJournalMode(SQLiteConfig.JournalMode.WAL); // turn on write-ahead logging

            datasource = new SQLiteDataSource(sqLiteConfig);
            datasource.setUrl("jdbc:sqlite:" + getDatabasePath());
        }

        return datasource;
    }

    @Override
    protected DBTranslator getTranslator() {
        // A new translator is built on each call; it holds nothing beyond its fixed type table.
        return new SqlLiteDbTranslator();
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    public Path getDatabasePath() {
        return filePath;
    }

    private static Path createFilePath(GatewayContext context, PersistentFlavor<?> flavor, StorageKey storageKey) {
        // The cast requires the manager to be a StoreAndForwardManagerImpl; any other
        // implementation throws ClassCastException here, during construction.
        var engineDir = EngineFileOperations.resolveEngineDir(((StoreAndForwardManagerImpl) context.getStoreAndForwardManager()).getEngineRootDirectory(), storageKey.engineId());
        var filePath = EngineFileOperations.resolveSinkDir(engineDir, flavor, storageKey);
        // Locale.ROOT keeps the lowercasing identical whatever the default locale is; for example,
        // a signature "MyFlavor" gives the file name "myflavor.idb" inside the sink directory.
        var flavorString = flavor.signature().toLowerCase(Locale.ROOT);

        return filePath.resolve(flavorString + ".idb");
    }

    private static class SqlLiteDbTranslator extends DefaultDBTranslator {
        private static final String TEXT_TYPE = "text";
        private static final String NUMERIC_TYPE = "numeric";
        private static final String INTEGER_TYPE = "integer";
        private static final String REAL_TYPE = "real";
        private static final String BLOB_TYPE = "blob";

        private SqlLiteDbTranslator() {
            // Formats to "{type} ", so an auto-increment column is defined by its type placeholder
            // followed by a space, with no extra keyword.
            autoIncTypeDef = String.format("%s ", "{type}");
            // The table must be assigned here so the inherited translator logic sees the SQLite
            // names rather than its defaults.
            typeMap = createTypeMap();
        }

        protected EnumMap<DataType, String> createTypeMap() {
            var ret = new EnumMap<DataType, String>(DataType.class);
            // Boolean and every integer width share SQLite's integer class, DateTime is stored as
            // numeric, and DataSet as a blob.
            ret.put(DataType.Boolean, INTEGER_TYPE);
            ret.put(DataType.Int1, INTEGER_TYPE);
            ret.put(DataType.Int2, INTEGER_TYPE);
            ret.put(DataType.Int4, INTEGER_TYPE);
            ret.put(DataType.Int8, INTEGER_TYPE);
            ret.put(DataType.DateTime, NUMERIC_TYPE);
            ret.put(DataType.Float4, REAL_TYPE);
            ret.put(DataType.Float8, REAL_TYPE);
            ret.put(DataType.String, TEXT_TYPE);
            ret.put(DataType.DataSet, BLOB_TYPE);
            ret.put(DataType.Text, TEXT_TYPE);

            return ret;
        }
    }
}
