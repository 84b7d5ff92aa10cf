package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.google.common.base.Function;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmDefinitionDiff;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.gui.progress.TaskCancellationException;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.MultiTypeValue;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel.ZoneRole;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScriptsDiff;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.ErrorLifecycle;
import com.garvozo.ignition.common.sqltags.model.types.ErrorSeverity;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDiff;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.FaultedDatabaseConnectionException;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.db.schema.TableState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.DriverInformation;
import com.garvozo.ignition.gateway.sqltags.model.LeaseEventListener;
import com.garvozo.ignition.gateway.sqltags.model.LeaseInfo;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.GeneralTagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.providers.AbstractTagStore;
import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *  The tag store that uses a local or remote datasource for data storage.
 */
public class DBTagStore extends AbstractTagStore {
    // How often to write data to the database that keeps leases open.
    protected final static int LEASE_UPDATE_WRITE_CYCLE = 2500;

    // The amount of time leases are measured to be in the future for.
    // Should be greater than the lease update cycle.
    protected final static int LEASE_EXTENSION_PERIOD = 10000;

    // The amount of time that writes to the database will wait before marking the op as expired.
    protected final static int WRITE_TIMEOUT = 10000;

    // The time that we wait between writes to the local write table, the time before checking
    // the response field.
    protected final static int WRITE_CYCLE_WAIT_TIME = 250;

    // The frequency of time in milliseconds that the table cleanup function executes.
    protected final static int CLEANUP_CYCLE = 1000 * 60 * 10;  // Every 10 minutes

    // The maximum number of parameters to place in a where IN () clause.
    protected final static int MAX_PARAMETERS = 1000;

    /**
     * Value reads take rows whose value changed after the window start and whose config changed
     * before it. The same timestamp is bound to both parameters, so rows with a fresh config
     * change are left to the config load.
     */
    protected static final String BASE_VALUE_READ_QUERY = "SELECT $id$, $intvalue$, $floatvalue$, " +
            "$stringvalue$, $datevalue$, $dataintegrity$ FROM sqlt_core WHERE $valuechange$>? and $configchange$<?";

    // A list of lease change listeners
    private final List<LeaseEventListener> leaseListeners = Collections.synchronizedList(new ArrayList<LeaseEventListener>());

    /** True if the tables have been verified. */
    protected boolean tablesVerified = false;

    /** Query cache that is used to translate and cache the queries run by this tag store */
    QueryCache qc;

    /** The id of the last entry in the write queue that we saw. */
    int lastWriteQueueId = -1;

    /** The system time that the mirrored database was last updated- used for tag config and value changes */
    Timestamp lastUpdate = new Timestamp(0);

    /** The most recent update time. Set to the database time at the start of each config poll. */
    Timestamp currentUpdate;

    /** The last time the table cleanup task was executed. Set to 0 to guarantee that the first pass always happens */
    long lastCleanup = 0;

    /** The extra time to load data that overlaps two config cycles */
    int pollOverlap = 0;

    /** The rate at which this provider polls the mirrored database */
    int pollRate = 500;

    /**
     * While true, configPoll returns early and does not advance lastUpdate. Changes written during
     * the pause therefore stay newer than the window and are picked up by the next poll.
     */
    boolean configPaused = false;

    /**
     * Only a driving store loads write-queue requests and lease changes, reads execution flags,
     * and maintains its row in sqlt_drv.
     */
    boolean isDriving = false;

    DBWriteHandler writeHandler = null;
    DBValueUpdateListener valueListener = null;
    ExternalScanclassUpdateListener scListener = null;

    // Specialized log for logging external tags
    Logger exTagLog;

    // Pending external write tasks, by their id in the write table
    private Map<Integer, TagWriteTask> writeMap;

    /** The name of the datasource that the tag set is synced to. */
    private String dataSource;
    private String driverName;
    private boolean running = false;

    /** The default row size for batches */
    protected int getBatchSize() {
        // Every BatchStatement in this class is sized from this value. Subclasses may override it.
        return 1000;
    }

    public DBTagStore(GatewayContext context, String managerName, String dataSource, int pollRate, int pollOverlap, boolean isDriving, String driverName) {
        super(managerName, context);
        // Definitions load lazily by database id on first access. The cache is invalidated on
        // delete and modify, and refreshed by every config load.
        tagDefCache = CacheBuilder.newBuilder().build(new CacheLoader<EntityId, TagDefinition>() {
            @Override
            public TagDefinition load(EntityId from) {
                return loadDefinition(from);
            }
        });
        // The null check below reassigns the parameter, not the field. The field is overwritten
        // again afterwards, so the first assignment has no lasting effect.
        this.driverName = driverName;
        this.isDriving = isDriving;
        if (driverName == null)
            driverName = getManagerName();
        // Driver names are kept in lowercase. This form is used for the sqlt_drv lookups and for
        // the driver exclusion in the value read query.
        this.driverName = driverName.toLowerCase();
        this.dataSource = dataSource;
        this.pollRate = pollRate;
        this.pollOverlap = pollOverlap;
        scCache = new HashMap<EntityId, ScanClass>();
        writeMap = Collections.synchronizedMap(new HashMap<Integer, TagWriteTask>());
        Datasource ds = getDatasource();
        // The quote character is taken once, at construction. If the datasource is missing then,
        // the cache is built with a null quote character.
        qc = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
        exTagLog = LogManager.getLogger(log.getName() + ".ExternalTags");
    }

    public String getDriverName() {
        return driverName;
    }

    /** The name of the datasource that the tag store is synced to. */
    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String value) {
        this.dataSource = value;
    }

    protected boolean isDatasourceAvailable() {
        // A blank datasource name counts as unavailable without any lookup. The datasource must
        // also report VALID status.
        Datasource ds = StringUtils.isBlank(dataSource) ? null : getGatewayContext().getDatasourceManager().getDatasource(dataSource);
        return ds != null && ds.getExtendedStatus() == DatasourceStatus.VALID;
    }

    /** Tests whether the config poll is currently paused */
    protected boolean isConfigPaused() {
        return configPaused;
    }

    protected void setConfigPaused(boolean value) {
        if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("Setting config cycle paused: %s", value));
        this.configPaused = value;
    }

    public DBWriteHandler getWriteHandler() {
        return writeHandler;
    }

    public void setWriteHandler(DBWriteHandler writeHandler) {
        this.writeHandler = writeHandler;
    }

    public DBValueUpdateListener getValueListener() {
        return valueListener;
    }

    public void setValueListener(DBValueUpdateListener valueListener) {
        this.valueListener = valueListener;
    }

    public ExternalScanclassUpdateListener getExternalScanclassListener() {
        return scListener;
    }

    public void setExternalScanclassListener(ExternalScanclassUpdateListener listener) {
        this.scListener = listener;
    }    

    /** Update the configuration polling rate for this provider. */
    public synchronized void setConfigPoll(int value) {
        pollRate = value;
        // Re-registering under the same owner and name takes effect only while running. When
        // stopped, the new rate is used on the next startup.
        if (running)
            getGatewayContext().getExecutionManager().register("sqltags_" + getManagerName(), "config_poll", new PollRunner(), pollRate);
    }

    /** Sets the amount of overlap to pad all reads to the database by */
    public void setPollOverlap(int value) {
        pollOverlap = value;
    }

    /**
     * The system time that the mirrored database was last updated- used for tag config and value changes.
     * When {@code overlapAdjusted} is true, the last update date will be adjusted by the amount of poll overlap.
     * @return the last update date. When {@code overlapAdjusted} is true, the last update date will be adjusted by the amount of poll overlap.
     */
    protected Timestamp getLastUpdateDate(boolean overlapAdjusted) {
        // The read window is widened backward by pollOverlap so changes near the previous poll
        // boundary are not missed. For example, a lastUpdate of 10,000 ms with an overlap of 500
        // reads from 9,500 ms. Rows in the overlap may be reported twice.
        if (overlapAdjusted && lastUpdate != null && pollOverlap != 0) {
            // A new Timestamp is returned, so the stored lastUpdate is never shifted.
            return new Timestamp(lastUpdate.getTime() - pollOverlap);
        }
        return lastUpdate;
    }

    /**
     * Sets the system time that the mirrored database was last updated- used for tag config and value changes. <br>
     * <strong>This value is NOT overlap adjusted.</strong>
     * @param value the new last update date. <strong>This value is NOT overlap adjusted.</strong>
     */
    protected void setLastUpdateDate(Timestamp value) {
        lastUpdate = value;
    }

    /**
     * Gets the current config poll's update date.
     * @return the current config poll's update date
     */
    public Timestamp getCurrentUpdateDate() {
        return currentUpdate;
    }

    /**
     * Sets the current config poll's update date.
     * @param value the current config poll's update date
     */
    public void setCurrentUpdateDate(Timestamp value) {
        currentUpdate = value;
    }

    /**
     * Adds a lease change event listener.
     * @param listener the listener to add
     */
    public void addLeaseChangeListener(LeaseEventListener listener) {
        leaseListeners.add(listener);
    }

    /**
     * Removes a lease change event listener.
     * @param listener the listener to remove
     */
    public void removeLeaseChangeListener(LeaseEventListener listener) {
        leaseListeners.remove(listener);
    }

    protected void notifyLeasesModified(Collection<LeaseInfo> leases) {
        for (LeaseEventListener l : leaseListeners) {
            l.leasesModified(leases);
        }
    }

    // ********************
    // * Lifecycle Methods
    // ********************
    @Override
    public synchronized void startup() throws Exception {
        getLogger().info("Starting tag store for connection '" + getDataSource() + "'");
        // Verification runs before the poll is registered. Until it succeeds, each poll only logs
        // and returns.
        runTableVerification();
        getGatewayContext().getExecutionManager().register("sqltags_" + getManagerName(), "config_poll", new PollRunner(), pollRate, TimeUnit.MILLISECONDS);
        running = true;
    }

    @Override
    public synchronized void shutdown() {
        // This removes every task registered under this owner, including the config poll.
        getGatewayContext().getExecutionManager().unRegisterAll("sqltags_" + getManagerName());
        running = false;
    }

    /**
     * Returns a connection to the tag store's datasource.
     */
    protected SRConnection getConnection() throws SQLException {
        SRConnection conn = getGatewayContext().getDatasourceManager().getConnection(dataSource);
        return conn;
    }

    protected Datasource getDatasource() {
        return getGatewayContext().getDatasourceManager()
                .getDatasource(dataSource);
    }

    /** Gets a cached query **/
    protected String getQuery(String key, String rawQuery) {
        return qc.getQuery(key, rawQuery);
    }


    /** Gets the name of a scan found in this storage by the passed id, not altering any current caches */
    protected String getSCName(EntityId id) {
        synchronized (scCache) {
            ScanClass sc = scCache.get(id);
            return sc == null ? null : sc.getName();
        }
    }

    // ******************
    // * Polling methods
    // ******************

    /** A polling task logic class that just wraps exceptions to keep them from crashing out. */
    protected class PollRunner implements Runnable {
        @Override
        public void run() {
            try {
                // Exceptions are caught here so that one failed poll does not end the periodic
                // task.
                configPoll();
            } catch (Exception e) {
                getLogger().error("Unexpected error polling configuration.",  e);
            }
        }
    }

    /**
     * Performs the polling of the mirrored database for changes in tag value or configuration.
     */
    protected final void configPoll() {
        // No database access is attempted until the tables have been verified.
        if (tablesVerified) {
            if (isConfigPaused()) {
                if (getLogger().isTraceEnabled())
                    getLogger().trace("Config poll will not run- it is paused.");
                return;
            }
            boolean polled = false;
            try {
                // 1. Get the current database time - this is used to get the next set of inserts, deletes and updates
                SRConnection conn = null;
                try {
                    conn = getConnection();
                    // Database time is used instead of gateway time so that comparisons against
                    // database-written CURRENT_TIMESTAMP columns share one clock.
                    setCurrentUpdateDate(conn.getCurrentDatabaseTime());
                } finally {
                    DBUtilities.close(conn);
                }

                // 2. Load the config and value changes and send them to the core.
                internalConfigPoll();
                polled = true;

                // 3. Clean up the write queue table every 10 minutes
                if (System.currentTimeMillis() - lastCleanup > CLEANUP_CYCLE) {
                    cleanupTables();
                    lastCleanup = System.currentTimeMillis();
                }
                setErrored(false, null);
            } catch (FaultedDatabaseConnectionException fde) {
                if (getLogger().isDebugEnabled())
                    getLogger().debug("Cannot run config poll- the datasource is faulted.", fde);
            } catch (Exception e) {
                getLogger().error("Error during tag store poll.", e);
                setErrored(true, e);
                // Any other failure clears the verified flag and re-verifies. If the datasource is
                // down, verification reschedules itself every 30 seconds.
                tablesVerified = false;
                runTableVerification();
            } finally {
                // The window advances only after the changes were loaded, so a failed poll reads
                // the same window again on the next poll.
                if (polled && !isConfigPaused()) {
                     setLastUpdateDate(getCurrentUpdateDate());
                }
            }
        } else {
            getLogger().debug("DB tag store config poll did not occur, tables have not been verified.");
        }
    }

    /**
     * Actually implements the action for the normal config poll when it is not paused.
     * @exception Exception if there's an error during config poll.
     */
    protected void internalConfigPoll() throws Exception {
        List<TagStoreObject<TagConfig>> modifiedTags = new ArrayList<TagStoreObject<TagConfig>>();
        List<EntityId> deletedTags = new ArrayList<EntityId>();
        List<TagStoreObject<ScanClass>> modifiedSCs = new ArrayList<TagStoreObject<ScanClass>>();
        List<EntityId> deletedSCs = new ArrayList<EntityId>();
        List<DBTagValue> valueChanges = null;
        // 1. Load all tag and scanclass changes
        loadScanClasses(modifiedSCs, deletedSCs);
        loadTags(modifiedTags, deletedTags);
        valueChanges = loadTagValueChanges();
        // Give tag stores that scan external providers a chance to update scan classes before notifying the core
        updateExternalScanclasses();
        // 2. Notify the core of all deleted items
        if (deletedTags.size() > 0 || deletedSCs.size() > 0) {
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Loaded %d deleted tags, and %d deleted scan classes",
                        deletedTags.size(), deletedSCs.size()));
            notifyItemsRemoved(deletedTags, deletedSCs);
        }

        // 3. Notify the core of all modified or added items
        if (modifiedTags.size() > 0 || modifiedSCs.size() > 0) {
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Loaded %d modified tags, and %d modified scan classes",
                        modifiedTags.size(), modifiedSCs.size()));
            notifyItemsAdded(modifiedTags, modifiedSCs);
        }

        if (valueChanges != null && valueChanges.size() > 0 && getValueListener() != null) {
            getValueListener().notifyValueUpdates(valueChanges);
        }

        if (isDriving) {
            List<DBWriteRequest> writeQueue = null;
            List<LeaseInfo> leaseChanges = null;
            // Only the driving tag store executes the next two actions.
            // 3. Load any write requests that may be present in the current batch
            leaseChanges = loadLeaseChanges();
            writeQueue = loadWriteQueueRequests();
            if (leaseChanges != null && leaseChanges.size() > 0) {
                notifyLeasesModified(leaseChanges);
            }
            // 4. Execute the write jobs in the database
            if (writeQueue != null && writeQueue.size() > 0)
                getGatewayContext().getExecutionManager().executeOnce(new SqlTWriteOperation(writeQueue));
        }
        // Read write results found in the shared write table.
        readExternalWriteResults();
        // 5. Update current scan class leases
        processScanClassLeases();
    }

    // ********************************
    // * Tag Definition Reading Methods
    // ********************************

    // The cache of loaded tag definitions.
    private LoadingCache<EntityId, TagDefinition> tagDefCache = null;
    // Stores a lookup of scan class entity ids and their scan class instances. Used to link tags to their scan classes.
    private Map<EntityId, ScanClass> scCache = null;

    // Values that could not be stored because the datasource was faulted are cached here for a later write.
    private Map<TagPropertyValue.HashKey, TagPropertyValue> valuesToWrite = new HashMap<TagPropertyValue.HashKey, TagPropertyValue>();

    /** Gets the definition of the tag with the passed id. */
    @Override
    public TagDefinition getDefinition(EntityId id) {
        try {
            return tagDefCache.get(id);
        } catch (Exception e) {
            getLogger().error("Error loading tag information.",  e);
            return null;
        }
    }

    /** Gets the definitions of the tags with the passed ids. */
    @Override
    public List<TagDefinition> getDefinitions(List<EntityId> ids) {
        List<TagDefinition> ret = new ArrayList<TagDefinition>(ids.size());
        for (EntityId id : ids) {
            ret.add(getDefinition(id));
        }
        return ret;
    }

    /**
     * Loads the definition of the passed tag. No caches are touched when loading the definition.
     * @param id the entity id of the tag to load
     * @return the loaded definition, or null if none was found
     */
    protected TagDefinition loadDefinition(EntityId id) {
        List<TagStoreObject<TagConfig>> modifiedTags = new ArrayList<TagStoreObject<TagConfig>>();
        List<EntityId> deletedTags = new ArrayList<EntityId>();
        try {
            // The id load skips the updateTagCache call made by the two-argument overload, so
            // loading through the cache does not write back into it.
            loadTags(modifiedTags, deletedTags, false, getDBId(id));
        } catch (Exception e) {
            getLogger().error(String.format("Error loading tag definition for entity id '%s'", id),  e);
        }
        // A row flagged deleted, a UDT/extension row, or a failed load all give null. The
        // LoadingCache then throws, and getDefinition logs the error and returns null.
        return modifiedTags.size() > 0 ? modifiedTags.get(0).getEntity().getDefinition() : null;
    }

    @Override
    public QualifiedValue getProperty(EntityId id, TagProp prop) {
        Tag def = getDefinition(id);
        return def == null ? null : def.getAttribute(prop);
    }

    /**
     * Updates the internal tag def cache for any modifies or added tag defs.
     * @param modifiedTags any tags that were modifed or added
     * @param deletedTags any tags that were deleted
     */
    protected void updateTagCache(List<TagStoreObject<TagConfig>> modifiedTags, List<EntityId> deletedTags) {
        // Invalidations happen before puts. An id present in both lists ends up cached with its
        // new definition.
        for (EntityId id : deletedTags) {
            tagDefCache.invalidate(id);
        }
       for (TagStoreObject<TagConfig> obj : modifiedTags) {
           tagDefCache.put(obj.getId(), obj.getEntity().getDefinition());
       }
    }

    /**
     * Reloading tags by id is not supported by this tag store.
     * @param ids a set of object ids to map onto tags to reload definitions for
     */
    @Override
    public void reloadTags(Set<EntityId> ids) {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets the changed existing tags, and maps them into the passed lists.
     * @param modifiedTags a list to add all changed tags to
     * @param deletedTags a list to add all deleted tag ids to
     * @exception SQLException if there's a database error.
     */
    protected void loadTags(List<TagStoreObject<TagConfig>> modifiedTags,
            List<EntityId> deletedTags) throws SQLException {
        // Config loads use the overlap-adjusted window, so tags may be reloaded more than once in
        // a row.
        loadTags(modifiedTags, deletedTags, true, getLastUpdateDate(true));
        updateTagCache(modifiedTags, deletedTags);
    }

    /**
     * Gets the tags that have changed since the last refresh, and maps them into the passed lists.
     * @param modifiedTags a list to add all changed or added tags to
     * @param deletedTags a list to add all deleted tag ids to
     * @param cfgLoad whether this is a configuration-based load.
     * @param param the parameter to pass to the prepared statement if cfgLoad is {@code true}, an id param if {@code cfgLoad} is false
     * @exception SQLException if there's a database error
     */
    protected void loadTags(List<TagStoreObject<TagConfig>> modifiedTags,
            List<EntityId> deletedTags, boolean cfgLoad, Object param) throws SQLException {
        Dataset resultSet = null;
        Map<Integer, TagDefinition> tagMap = new HashMap<Integer, TagDefinition>() ;
        SRConnection conn = null;
        try {
            String query;
            if (cfgLoad) {
                query = getQuery("tagdef_config", "SELECT $id$,$name$,$path$,$drivername$,$tagtype$,$datatype$,$enabled$," +
                        "$accessrights$,$scanclass$,$deleted$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$ " +
                        "FROM sqlt_core WHERE $configchange$>=?");
            } else {
                query = getQuery("tagdef_id", "SELECT $id$,$name$,$path$,$drivername$,$tagtype$,$datatype$,$enabled$," +
                        "$accessrights$,$scanclass$,$deleted$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$ " +
                        "FROM sqlt_core WHERE $id$=?");
            }

            conn = getConnection();
            resultSet = conn.runPrepQuery(query, param);
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Running load query: %s with args: [%s]", query, param));
            }

            try {
                // Passing null as ownerLookup means a UDT_DEF row would throw. Those types,
                // though, are skipped before that branch, so the lookup is never reached here.
                loadTagsFromResultset(resultSet, modifiedTags, deletedTags, tagMap, null);

                // Release the connection before the remaining loads, which open their own connections.
                DBUtilities.close(conn);
                // Setting conn to null stops the finally block from closing the connection a
                // second time.
                conn = null;

                // Meta, alarm, permission and script loads run only when at least one non-deleted
                // row was parsed.
                if (tagMap.size() > 0) {
                    loadMetaProperties(tagMap);
                    loadAlarmStates(tagMap, cfgLoad, param);
                    loadPermissions(tagMap, cfgLoad, param);
                    loadEventScripts(tagMap, cfgLoad, param);
                }
                updateUDTsForLoadedTags(modifiedTags);
            } catch (Exception e) {
                // SQL errors propagate so the config poll can fail and re-verify. Any other error
                // is logged, and the tags parsed so far are kept.
                if (e instanceof SQLException)
                    throw (SQLException)e;
                getLogger().error("Error loading tags.", e);
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Reads loaded tags from the result set into {@code modifiedTagStoreObjects} and
     * {@code deletedTagStoreObjectIds}. Passed lists are allowed to be empty.
     * @param resultSet The current result set
     * @param modifiedTagStoreObjects the list to place parsed tags into
     * @param deletedTagStoreObjectIds a list to place entity ids of deleted tags into
     * @param tagMap an empty map to use to store tag definition's db ids. The results of this are used to load meta properties for each tag
     * @param ownerLookup an empty map that will be populated with any complex tags found in the result set
     */
    protected void loadTagsFromResultset(Dataset resultSet,
            List<TagStoreObject<TagConfig>> modifiedTagStoreObjects, List<EntityId> deletedTagStoreObjectIds,
            Map<Integer, TagDefinition> tagMap, Map<Integer, ComplexTagStoreObject> ownerLookup) {
        // Columns are read by position, in the order of the tagdef_* SELECT lists: 0 id, 1 name, 2
        // path, 3 drivername, 4 tagtype, 5 datatype, 6 enabled, 7 accessrights, 8 scanclass, 9
        // deleted, 10 to 13 typed values, 14 dataintegrity.
        for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
            String name = null;
            try {
                name = TypeUtilities.toStr(resultSet.getValueAt(i, 1));
                Integer tagID = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                // A deleted row adds only its id. It never reaches tagMap, so no meta data is
                // loaded for it.
                if (TypeUtilities.toBool(resultSet.getValueAt(i, 9)) && deletedTagStoreObjectIds != null)
                    deletedTagStoreObjectIds.add(new LongEntityId(tagID.longValue()));
                else {
                    TagType tagType = TagType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 4)));
                    TagDefinition tag = new TagDefinition(name, tagType);
                    Object v = null;
                    // Stale is the default quality. It is overwritten below by the stored
                    // dataintegrity.
                    QualityCode q = QualityCode.Bad_Stale;
                    if (tagType == TagType.UDT_DEF || tagType == TagType.UDT_INST || tagType == TagType.EXTENSION) {
                        // Will be handled in the post modification code
                    } else {
                        String folder = TypeUtilities.toStr(resultSet.getValueAt(i, 2));
                        if (StringUtils.isBlank(folder)) {
                            folder = "";
                        }
                        String driverName = TypeUtilities.toString(resultSet.getValueAt(i, 3));
                        if (driverName != null) {
                            // Driver names are interned because many tags share the same few
                            // names.
                            driverName = driverName.intern();
                        }
                        tag.setAttribute(TagProp.DriverName, new BasicQualifiedValue(driverName));
                        tag.setDataType(DataType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 5))));
                        tag.setEnabled(TypeUtilities.toBool(resultSet.getValueAt(i, 6)));
                        tag.setAccessRights(AccessRightsType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 7))));
                        // The scan class name comes only from scCache. An id not yet loaded there
                        // gives a null name.
                        tag.setAttribute(TagProp.ScanClass, new BasicQualifiedValue(getSCName(
                                new LongEntityId(TypeUtilities.toLong(resultSet.getValueAt(i, 8))))));
                        // Only the column that matches the data type class is read. Other type
                        // classes leave the value null.
                        switch (tag.getDataType().getTypeClass()) {
                            case Integer:
                                v = resultSet.getValueAt(i, 10);
                                break;
                            case Float:
                                v = resultSet.getValueAt(i, 11);
                                break;
                            case String:
                                v = resultSet.getValueAt(i, 12);
                                break;
                            case DateTime:
                                v = resultSet.getValueAt(i, 13);
                                break;
                        }
                        q = DataQuality.getQualityFor(TypeUtilities.toInteger(resultSet.getValueAt(i, 14))).getQualityCode();
                        tag.setCurrentValue(new BasicQualifiedValue(v, q));
                        TagPath path = null;
                        // Folders that are non-empty get a trailing separator. A folder row gets a
                        // trailing separator after its name, which parses it as a folder path.
                        if (folder != null && !folder.equals("") && !folder.endsWith(TagPathParser.PATH_SEPARATOR)) {
                            folder += TagPathParser.PATH_SEPARATOR;
                        }
                        path = TagPathParser.parse(String.format("[%s]%s%s%s", getManagerName(), folder, name,
                                tag.getType() == TagType.Folder ? TagPathParser.PATH_SEPARATOR : ""));
                        TagConfig tc = new TagConfig(path, tag);
                        TagStoreObject<TagConfig> tso = null;
                        if (tagType == TagType.UDT_DEF) {
                            tso = new ComplexTagStoreObject(tagID.longValue(), tc);
                            ownerLookup.put(tagID, (ComplexTagStoreObject)tso);
                        } else {
                            tso = new TagStoreObject<TagConfig>(tagID.longValue(), tc);
                        }
                        modifiedTagStoreObjects.add(tso);
                        tagMap.put(tagID, tag);
                    }
                }
            } catch (Exception ex) {
                // One bad row is logged and skipped. The remaining rows still load.
                getLogger().error(String.format("Error loading tag '%s'.", name == null ? "[unknown]" : name),  ex);
            }
        }
    }

    /**
     * Runs a query to get the meta properties for all tags that were loaded.
     * @param tagDefs the tag defs to load meta properties for
     * @exception Exception if an error occurs during load.
     */
    protected void loadMetaProperties(Map<Integer, TagDefinition> tagDefs) throws Exception {
        // Nothing to load
        if (tagDefs == null || tagDefs.size() == 0)
            return;
        Integer[] keys = tagDefs.keySet().toArray(new Integer[tagDefs.size()]);
        int pos = 0;
        int curMax = 0;
        Object[] toRun;
        Dataset resultSet = null;
        Integer tagId;
        String propName;
        TagDefinition tempTag;
        SRConnection conn = null;
        try {
            conn = getConnection();
            while (pos < keys.length) {
                // Determine the max number of values to include in the where clause
                curMax = Math.min(keys.length - pos, MAX_PARAMETERS);
                // Specific case where we don't need a copy.
                if (pos == 0 && curMax == keys.length)
                    toRun = keys;
                else {
                    toRun = new Integer[curMax];
                    System.arraycopy(keys, pos, toRun, 0, curMax);
                }
                // Increment the position in case it is needed.
                pos += curMax;

                // A null cache key is passed because the IN list length differs between chunks, so
                // these queries are not cached under a fixed name.
                String query = getQuery(null, String.format("SELECT m.$tagid$, m.$name$, m.$stringval$, m.$intval$, m.$floatval$ FROM sqlt_meta m WHERE m.$tagid$ in (?%s)",
                        toRun.length > 1 ? StringUtils.repeat(",?", toRun.length - 1) : ""));
                resultSet = conn.runPrepQuery(query, toRun);
                for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                    tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                    propName = TypeUtilities.toString(resultSet.getValueAt(i, 1));

                    tempTag = tagDefs.get(tagId);
                    if (tempTag != null && propName != null && propName.length() > 0) {
                        MultiTypeValue mtv = new MultiTypeValue((Long) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), Long.class),
                                (Double) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Double.class),
                                (String) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), String.class), null);
                        TagProp prop = TagProp.getProp(propName);
                        if (prop != null) {
                            DataTypeClass dtc;
                            // Special interpretation cases
                            if (prop == TagProp.Value) {
                                dtc = null;
                            }
                            else
                                dtc = prop.getTypeClass();
                            QualifiedValue val = new BasicQualifiedValue(mtv.getValue(dtc));
                            tempTag.setAttribute(prop, val);
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Column positions follow the sqlt_meta SELECT: 2 string, 3 int, 4 float. Property types that
     * are neither numeric nor String give null.
     */
    protected QualifiedValue loadMetaPropFromResultset(Dataset set, int rowId, TagProp prop) {
        if (prop != null) {
            Object obj;
            Class<?> type = prop.getType();
            if (TypeUtilities.isNumber(type)) {
                if (TypeUtilities.isFractional(type))
                    obj = set.getValueAt(rowId, 4);
                else
                    obj = set.getValueAt(rowId, 3);
            } else if (type == String.class) {
                obj = set.getValueAt(rowId, 2);
            } else {
                return null;
            }
            return new BasicQualifiedValue(TypeUtilities.coerce(obj, type));
        } else {
            return null;
        }
    }

    /**
     * Loads all alarm states for the tag defs found in {@code tagDefs}.
     * @param tagDefs the tag defs to map alarm states onto
     * @param cfgLoad whether this is a configuration-based load. If {@code cfgLoad} is false, {@code param} should be an id.
     * @param param the parameter to pass to the prepared statement, either an integer if {@code cfgLoad} is false, or a timestamp {@code cfgLoad} is true.
     * @exception Exception if an error occurs during load.
     */
    protected void loadAlarmStates(Map<Integer, TagDefinition> tagDefs, boolean cfgLoad, Object param) throws Exception {
        SRConnection conn = null;
        try {
            String coreQuery, propQuery;
            if (cfgLoad) {
                coreQuery = getQuery("read_alarms", "SELECT a.$id$, a.$tagid$, a.$name$ FROM sqlt_alarm a, sqlt_core t WHERE a.$tagid$=t.$id$ and t.$configchange$>=?");
                propQuery = getQuery("read_alarm_prop", "SELECT a.$alarmid$, a.$name$, a.$intvalue$,a.$floatvalue$,a.$stringvalue$,a.$bindtype$ FROM sqlt_alarm_meta a,sqlt_alarm c, sqlt_core t WHERE a.$alarmid$=c.$id$ and c.$tagid$=t.$id$ and t.$configchange$>=?");
            } else {
                coreQuery = getQuery("read_alarms_id", "SELECT a.$id$, a.$tagid$, a.$name$ FROM sqlt_alarm a, sqlt_core t WHERE a.$tagid$=t.$id$ and t.$id$=?");
                propQuery = getQuery("read_alarm_prop_id", "SELECT a.$alarmid$, a.$name$, a.$intvalue$,a.$floatvalue$,a.$stringvalue$,a.$bindtype$ FROM sqlt_alarm_meta a,sqlt_alarm c, sqlt_core t WHERE a.$alarmid$=c.$id$ and c.$tagid$=t.$id$ and t.$id$=?");
            }
            Dataset resultSet;
            TagDefinition t;

            conn = getConnection();
            resultSet = conn.runPrepQuery(coreQuery, param);
            Map<Integer, BasicAlarmDefinition> definitions = new HashMap<Integer, BasicAlarmDefinition>();
            // Read all of the alarm states into the state definitions map.
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                int col = 0;
                Integer almId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String name = TypeUtilities.toStr(resultSet.getValueAt(i, col++));
                if (tagId != null && !StringUtils.isBlank(name)) {
                    BasicAlarmDefinition def = new BasicAlarmDefinition();
                    def.setName(name);
                    t = tagDefs.get(tagId);
                    AlarmConfiguration target = null;
                    if (t != null) {
                        target = t.getAlarmStates();
                        if (target != null)
                            target.add(def);
                        definitions.put(almId, def);
                    }
                }
            }
            // Read the properties for each alarm state.
            resultSet = conn.runPrepQuery(propQuery, param);
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                int col = 0;
                Integer almId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String propName = TypeUtilities.toStr(resultSet.getValueAt(i, col++));
                AlarmDefinition def = definitions.get(almId);
                Long intVal = null;
                Double fltVal = null;
                String strVal = null;
                Object likelyVal = null;
                DataTypeClass likelyType = null;
                // Don't continue if we didn't load the state....
                if (def == null)
                    continue;
                intVal = (Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), Long.class);
                fltVal = (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), Double.class);
                strVal = (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), String.class);
                // The type is inferred from which column is filled, in the order int, then string,
                // then float. A row with only a float, or with all columns null, is treated as
                // Float.
                if (intVal != null) {
                    likelyVal = intVal;
                } else if (strVal != null) {
                    likelyVal = strVal;
                } else {
                    likelyVal = fltVal;
                }
                if (intVal != null) {
                    likelyType = DataTypeClass.Integer;
                } else if (strVal != null) {
                    likelyType = DataTypeClass.String;
                } else {
                    likelyType = DataTypeClass.Float;
                }
                def.set(buildPropertyValue(propName, likelyVal, TypeUtilities.toInteger(resultSet.getValueAt(i, col++)), likelyType));
            }

        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Loads all permissions that apply to the tag defs found in {@code tagDefs}.
     * @param tagDefs the tag defs to map permissions onto
     * @param cfgLoad whether this is a configuration-based load. If {@code cfgLoad} is false, {@code param} should be an id.
     * @param param the parameter to pass to the prepared statement, either an integer if {@code cfgLoad} is false, or a timestamp {@code cfgLoad} is true.
     * @exception Exception if an error occurs during load.
     */
    protected void loadPermissions(Map<Integer, TagDefinition> tagDefs, boolean cfgLoad, Object param) throws Exception {
        SRConnection conn = null;
        try {
            String query;
            if (cfgLoad) {
                query = getQuery("read_tagpermissions", "SELECT p.$tagid$, p.$rolename$, p.$accessrights$, p.$zone$ FROM sqlt_perm p, sqlt_core t WHERE p.$tagid$=t.$id$ and t.$configchange$>=?");
            } else {
                query = getQuery("read_tagpermissions_id", "SELECT p.$tagid$, p.$rolename$, p.$accessrights$, p.$zone$ FROM sqlt_perm p, sqlt_core t WHERE p.$tagid$=t.$id$ and t.$id$=?");
            }
            Dataset resultSet;
            conn = getConnection();
            resultSet = conn.runPrepQuery(query, param);

            // A tag with only null-role rows still gets an empty permission model. The tag id
            // alone creates the map entry.
            Map<Integer, Map<ZoneRole, Boolean>> tagPermMap = new HashMap<Integer, Map<ZoneRole, Boolean>>();
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                String roleName = TypeUtilities.toString(resultSet.getValueAt(i, 1));
                Integer perm = TypeUtilities.toInteger(resultSet.getValueAt(i, 2));
                String zone = TypeUtilities.toString(resultSet.getValueAt(i, 3));

                if (tagId != null) {
                    Map<ZoneRole, Boolean> permMap = tagPermMap.get(tagId);
                    if (permMap == null) {
                        permMap = new HashMap<ZoneRole, Boolean>();
                        tagPermMap.put(tagId, permMap);
                    }
                    if (roleName != null) {
                        // Any positive accessrights value grants access. A blank zone is stored as
                        // null, meaning no zone. A null accessrights value would fail the
                        // comparison.
                        permMap.put(new ZoneRole(roleName, StringUtils.isBlank(zone) ? null : zone), perm > 0);
                    }
                }
            }
            for (Integer key : tagPermMap.keySet()) {
                TagDefinition tempTag = tagDefs.get(key);
                if (tempTag != null) {
                    tempTag.setPermissionModel(new BasicTagPermissions(tagPermMap.get(key)));
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Loads all event scripts  that apply to the tag defs found in {@code tagDefs}.
     * @param tagDefs the tag defs to map scripts onto
     * @param cfgLoad whether this is a configuration-based load. If {@code cfgLoad} is false, {@code param} should be an id.
     * @param param the parameter to pass to the prepared statement, either an integer if {@code cfgLoad} is false, or a timestamp {@code cfgLoad} is true.
     * @exception Exception if an error occurs during load.
     */
    protected void loadEventScripts(Map<Integer, TagDefinition> tagDefs, boolean cfgLoad, Object param) throws Exception {
        SRConnection conn = null;
        try {
            String query;
            if (cfgLoad) {
                query = getQuery("read_tagscripts", "SELECT p.$tagid$, p.$eventid$, p.$eventscript$, p.$enabled$ FROM sqlt_tagevents p, sqlt_core t WHERE p.$tagid$=t.$id$ and t.$configchange$>=?");
            } else {
                query = getQuery("read_tagscripts_id", "SELECT p.$tagid$, p.$eventid$, p.$eventscript$, p.$enabled$ FROM sqlt_tagevents p, sqlt_core t WHERE p.$tagid$=t.$id$ and t.$id$=?");
            }
            Dataset resultSet;
            conn = getConnection();
            resultSet = conn.runPrepQuery(query, param);
            Map<Integer, BasicTagEventScripts> scriptsMap = new HashMap<Integer, BasicTagEventScripts>();
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                String eventId = TypeUtilities.toString(resultSet.getValueAt(i, 1));
                String eventCode = TypeUtilities.toString(resultSet.getValueAt(i, 2));
                boolean enabled = TypeUtilities.toBool(resultSet.getValueAt(i, 3));
                if (tagId != null) {
                    BasicTagEventScripts scripts = scriptsMap.get(tagId);
                    if (scripts == null) {
                        scripts = new BasicTagEventScripts();
                        scriptsMap.put(tagId, scripts);
                    }
                    // Scripts with a blank event id are dropped. The tag still receives an empty
                    // script set.
                    if (!StringUtils.isBlank(eventId)) {
                        scripts.set(eventId, eventCode);
                        scripts.setEventEnabled(eventId, enabled);
                    }
                }
            }
            for (Integer key : scriptsMap.keySet()) {
                TagDefinition tempTag = tagDefs.get(key);
                if (tempTag != null) {
                    tempTag.setAttribute(TagProp.EventScripts, new BasicQualifiedValue(scriptsMap.get(key)));
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Gets the changed or new Scan Classes, and maps them into the passed lists.
     * @param modifiedSCIs a list to add all scan classes that are new or have changed to
     * @param deletedSCIs a list to add all deleted scan class ids to
     * @exception SQLException if there's a database error
     */
    protected void loadScanClasses(List<TagStoreObject<ScanClass>> modifiedSCIs, List<EntityId> deletedSCIs) throws SQLException {
        String query;
        // If we are driving, also load the execution flags
        if (isDriving) {
            // Both variants share the cache key "load_sc". Whichever is built first stays cached,
            // which is correct only because isDriving never changes after construction.
            query = getQuery("load_sc", "SELECT $id$, $name$, $lorate$, $hirate$, $drivingtagpath$, $comparison$, $comparevalue$, $mode$,$staletimeout$, $leaseexpire$, $deleted$, $execflags$ FROM sqlt_sc WHERE $configchange$>=?");
        } else
            query = getQuery("load_sc", "SELECT $id$, $name$, $lorate$, $hirate$, $drivingtagpath$, $comparison$, $comparevalue$, $mode$,$staletimeout$, $leaseexpire$,$deleted$ FROM sqlt_sc WHERE $configchange$>=?");

        Dataset resultSet;
        SRConnection conn = null;
        try {
            conn = getConnection();
            resultSet = conn.runPrepQuery(query, getLastUpdateDate(true));
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                Integer id = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                Integer modeCode = TypeUtilities.toInteger(resultSet.getValueAt(i, 7));
                ScanClassMode mode = ScanClassMode.getTypeForValue(modeCode);
                // Rows with a null id or an unknown mode are skipped entirely, including their
                // deleted flag.
                if (id == null || mode == null)
                    continue;
                if (TypeUtilities.toBool(resultSet.getValueAt(i, 10))) {
                    deletedSCIs.add(new LongEntityId(id.longValue()));
                } else {
                    ScanClassDefinition sc = new ScanClassDefinition(TypeUtilities.toString(resultSet.getValueAt(i, 1)));
                    sc.setLoRate(TypeUtilities.toInteger(resultSet.getValueAt(i, 2)));
                    sc.setHiRate(TypeUtilities.toInteger(resultSet.getValueAt(i, 3)));
                    sc.setDrivingTagPath(TypeUtilities.toString(resultSet.getValueAt(i, 4)));
                    sc.setCompareMode(ScanClassComparison.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 5))));
                    sc.setCompareValue(TypeUtilities.toDouble(resultSet.getValueAt(i, 6)));
                    sc.setMode(mode);
                    sc.setStaleTimeout(TypeUtilities.toInteger(resultSet.getValueAt(i, 8)));
                    if (isDriving) {
                        sc.setExecutionFlags(new Flags(TypeUtilities.toInteger(resultSet.getValueAt(i, 11))));
                    }
                    TagStoreObject<ScanClass> newTso = new TagStoreObject<ScanClass>(id.longValue(), sc);
                    modifiedSCIs.add(newTso);
                    // scCache is shared with the name and id lookups on other threads, so it is
                    // written under its own lock.
                    synchronized (scCache) {
                        scCache.put(newTso.getId(), newTso.getEntity());
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Loads all serialized objects out of the write queue that we haven't seen yet.
     * @return the new objects found in the write queue
     * @exception SQLException if there's a database error
     */
    protected List<DBWriteRequest> loadWriteQueueRequests() throws SQLException {
        List<DBWriteRequest> retList = new ArrayList<DBWriteRequest>();

        // Only the active redundancy node picks up write requests, so each request is carried out
        // once.
        if (!getGatewayContext().getRedundancyManager().isActive()) {
            if (getLogger().isTraceEnabled())
                getLogger().trace("Will not load write requests - system is not active.");
            return retList;
        }

        String query = getQuery("load_wq",
                "SELECT $id$, $tagid$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $propname$, $typeclass$ FROM sqlt_wq WHERE $id$>? AND $responsecode$=2 AND $t_stamp$>=? ORDER BY $id$ ASC");
        Dataset resultSet;
        SRConnection conn = null;
        try {
            conn = getConnection();
            // Also filter on the last seen write queue id, so that we don't read duplicate write requests.
            resultSet = conn.runPrepQuery(query, lastWriteQueueId, getLastUpdateDate(true));
            try {
                for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                    int j = 0;
                    Integer opId = TypeUtilities.toInteger(resultSet.getValueAt(i, j++));
                    Long tagId = TypeUtilities.toLong(resultSet.getValueAt(i, j++));
                    MultiTypeValue writeVal = null;
                    DataTypeClass dType = null;
                    writeVal = new MultiTypeValue((Long) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Long.class),
                            (Double) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Double.class),
                            (String) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), String.class),
                            (Date) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Date.class));
                    String propName = TypeUtilities.toString(resultSet.getValueAt(i, j++));
                    Integer typeClassInt = (Integer) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Integer.class);
                    TagProp prop = StringUtils.isBlank(propName) ? null : TagProp.getProp(propName);
                    // A blank or unknown property name is treated as a write to Value.
                    if (prop == null)
                        prop = TagProp.Value;
                    if (typeClassInt != null)
                        dType = DataTypeClass.getTypeForValue(typeClassInt);
                    retList.add(new DBWriteRequest(opId, new LongEntityId(tagId), prop, dType, writeVal));
                    // The id advances even if handling a later row fails. A row that throws during
                    // parsing is not retried.
                    lastWriteQueueId = opId;
                }
            } catch (Exception e) {
                getLogger().error("Error loading write requests.",  e);
            }
        } finally {
            DBUtilities.close(conn);
        }
        return retList;
    }

    /**
     * Saves status messages for the passed write result objects in the database.
     * @param results the results to save
     * @exception Exception if there's an error during save.
     */
    protected void saveWriteResults(List<DBWriteResult> results) throws Exception {
        if (results == null || results.size() == 0)
            return;
        SRConnection conn = null;
        PreparedStatement stmt = null;
        String query = getQuery("save_wqres", "UPDATE sqlt_wq SET $responsecode$=?, $responsemsg$=? WHERE $id$=?");
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            for (DBWriteResult res : results) {
                QualityCode qual = res.getWriteResult();
                // The null check has no effect, since both branches yield the same value.
                String exDiag = qual.getDiagnosticMessage() == null ? null : qual.getDiagnosticMessage();
                stmt.setInt(1, qual.isGood() ? WriteResponse.SUCCESS.getIntValue() : WriteResponse.FAIL.getIntValue());
                // Failures store the diagnostic message when there is one, otherwise the quality
                // name. Clean successes store null.
                if (qual.isGood() && StringUtils.isBlank(exDiag)) {
                    stmt.setNull(2, Types.VARCHAR);
                } else if (StringUtils.isBlank(exDiag)) {
                    stmt.setString(2, DataQuality.getQualityFor(qual).getName());
                } else {
                    stmt.setString(2, exDiag);
                }
                stmt.setInt(3, res.getOpId());
                stmt.executeUpdate();
            }
        } finally {
            DBUtilities.close(conn, stmt);
        }
    }

    protected void reportError(ErrorLifecycle lifeCycle, ErrorSeverity severity,
            String message) {
        // Nothing to do.
    }

    protected String getTagValueReadQuery() {
        if (isDriving) {
            // The driving store leaves out rows it wrote itself, so values it stored are not
            // echoed back to it.
            return getQuery("read_tagvalues", BASE_VALUE_READ_QUERY + " AND $drivername$<>'" + getDriverName() + "'");
        }
        return getQuery("read_tagvalues", BASE_VALUE_READ_QUERY);
    }

    /**
     * Loads all tag values that changed since the last poll from the database.
     */
    protected List<DBTagValue> loadTagValueChanges() {
        if (getValueListener() == null) {
            getLogger().trace("Will not read value changes - no value listener is configured");
            // Without a listener nothing would consume the values, so the query is skipped. Null
            // is returned, not an empty list.
            return null;
        }
        String query = getTagValueReadQuery();
        Dataset resultSet;
        SRConnection conn = null;
        List<DBTagValue> newValues = new ArrayList<DBTagValue>();
        try {
            conn = getConnection();
            Timestamp ts = getLastUpdateDate(true);
            QualityCode tempQual = QualityCode.Bad_Stale;
            MultiTypeValue value = null;
            // One timestamp fills both parameters of BASE_VALUE_READ_QUERY. That query's comment
            // explains the split.
            resultSet = conn.runPrepQuery(query, ts, ts);
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                try {
                    value = new MultiTypeValue((Long) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 1), Long.class),
                            (Double) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), Double.class),
                            (String) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), String.class),
                                    (Date) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Date.class));
                    tempQual = DataQuality.getQualityFor(TypeUtilities.toInteger(resultSet.getValueAt(i, 5))).getQualityCode();
                    // Every value carries the window start as its timestamp, not its own change
                    // time.
                    newValues.add(new DBTagValue(new LongEntityId(TypeUtilities.toLong(resultSet.getValueAt(i, 0))), value, tempQual, ts));
                } catch (Exception e) {
                    getLogger().error("Error reading tag value from database.",  e);
                }
            }
        } catch (Exception e) {
            // The isolation level is logged to help diagnose read failures. Any error from that
            // lookup is ignored.
            if (conn != null) {
                try {
                    getLogger().warn("Error with isolation level: " + Integer.valueOf(conn.getTransactionIsolation()).toString());
                } catch (Exception e1) {
                }
            }
            getLogger().error("Error reading tag values.",  e);
        } finally {
            DBUtilities.close(conn);
        }
        return newValues;
    }

    /**
     * Takes incoming TagPropertyValues and correctly stores them.
     */
    @Override
    public void storeTagValues(Collection<TagPropertyValue> tagVals) {
        List<TagPropertyValue> valueProps = new ArrayList<TagPropertyValue>();
        List<TagPropertyValue> metaProps = new ArrayList<TagPropertyValue>();
        for (TagPropertyValue v : tagVals) {
            // Value writes go to the core table columns. Every other property goes through the
            // diff-based modify path.
            if (TagProp.Value.equals(v.getProperty()))
                valueProps.add(v);
            else
                metaProps.add(v);

        }
        if (valueProps.size() > 0)
            internalStoreTagValues(valueProps);
        if (metaProps.size() > 0) {
            LoadingCache<EntityId, TagDiff> defs = CacheBuilder.newBuilder().build(new CacheLoader<EntityId, TagDiff>() {
                @Override
                public TagDiff load(EntityId from) {
                    return new TagDiff();
                }
            });
            // This loops over metaProps only, so Value entries are not applied as attributes.
            // The inner loop runs modifyTags for every collected id after each value.
            for (TagPropertyValue v : metaProps) {
                try {
                    TagDiff d = defs.get(v.getId());
                    d.setAttribute(v.getProperty(), v.getValue());
                } catch (ExecutionException e) {
                    getLogger().errorf("Error setting value '%s' for property '%s'", v.getValue(), v.getProperty(), e);
                }
                for (EntityId id : defs.asMap().keySet()) {
                    try {
                        modifyTags(defs.get(id), Arrays.asList(id));
                    } catch (ExecutionException e) {
                        getLogger().error("Error modifying tags.",  e);
                    }
                }
            }
        }
    }

    protected void internalStoreTagValues(List<TagPropertyValue> tagVals) {
        // The call continues even with no new values if earlier values are still cached, so a
        // later call flushes them.
        if ((tagVals == null || tagVals.size() == 0) && valuesToWrite.size() == 0)
            return;
        // A standby redundancy node neither writes nor caches values.
        if (!getGatewayContext().getRedundancyManager().isActive()) {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Will not store tag values to database - system is not active.");
            }
            return;
        } else if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("Storing %d tag values to the data store.", tagVals == null ? 0 : tagVals.size()));
        long start = System.currentTimeMillis();
        String query =  getQuery("save_tagvalues", "UPDATE sqlt_core SET $intvalue$=?,$floatvalue$=?,$stringvalue$=?," +
                "$datevalue$=?,$dataintegrity$=?,$valuechange$=CURRENT_TIMESTAMP WHERE $id$=? AND $configchange$<=?");
        SRConnection conn = null;
        PreparedStatement stmt = null;
        // The unadjusted window start is used for the configchange guard.
        Timestamp timeStamp = getLastUpdateDate(false);
        List<TagPropertyValue> toStore = tagVals;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(query);
            synchronized(valuesToWrite) {
                if (valuesToWrite.size() > 0) {
                    getLogger().debug(String.format("Will attempt to write %d values that have been cached due to bad connection.", valuesToWrite.size()));
                    // New values are merged into the cache by key, so the newer value for the same
                    // tag and property replaces a cached one. The whole merged set is then
                    // written.
                    if (tagVals != null && tagVals.size() > 0)
                        cacheValuesToWrite(tagVals);

                    toStore = new ArrayList<TagPropertyValue>(valuesToWrite.values());
                    valuesToWrite.clear();
                }
                if (toStore == null || toStore.size() == 0)
                    return;
            }
            // The batch is committed once at the end. A failure partway through rolls nothing back
            // here, but also commits nothing.
            conn.setAutoCommit(false);
            BatchStatement valBatch = new BatchStatement(stmt, getBatchSize());
            // Write all tag value changes into the core table
            for (TagPropertyValue tagVal : toStore) {
                DataTypeClass tagType = tagVal.getDataTypeClass();
                QualifiedValue writeValue = tagVal.getValue();
                switch (tagType) {
                    case Integer:
                        stmt.setObject(1,writeValue.getValue(), Types.BIGINT);
                        stmt.setNull(2, Types.DOUBLE);
                        stmt.setNull(3, Types.VARCHAR);
                        stmt.setNull(4, Types.DATE);
                        break;
                    case Float:
                        stmt.setNull(1, Types.BIGINT);
                        stmt.setObject(2, writeValue.getValue(), Types.DOUBLE);
                        stmt.setNull(3, Types.VARCHAR);
                        stmt.setNull(4, Types.DATE);
                        break;
                    case String:
                        stmt.setNull(1, Types.BIGINT);
                        stmt.setNull(2, Types.DOUBLE);
                        stmt.setObject(3, writeValue.getValue(), Types.VARCHAR);
                        stmt.setNull(4, Types.DATE);
                        break;
                    case DateTime:
                        stmt.setNull(1, Types.BIGINT);
                        stmt.setNull(2, Types.DOUBLE);
                        stmt.setNull(3, Types.VARCHAR);
                        Date d = TypeUtilities.toDate(writeValue.getValue());
                        Timestamp ts = d == null ? null : new Timestamp(d.getTime());
                        stmt.setObject(4, ts, Types.TIMESTAMP);
                        break;
                }
                stmt.setInt(5, DataQuality.getQualityFor(writeValue.getQuality()).getIntValue());
                // Ids are narrowed to int. This matches the Int4 id column.
                stmt.setInt(6, ((LongEntityId)tagVal.getId()).getId().intValue());
                stmt.setTimestamp(7, timeStamp);
                valBatch.execute();
            }
            valBatch.finish();
            conn.commit();
        } catch (FaultedDatabaseConnectionException fde) {
            if (getLogger().isDebugEnabled())
                getLogger().debug("Cannot store tag values- the datasource is faulted. The values will be cached until they can be written.", fde);
            synchronized (valuesToWrite) {
                cacheValuesToWrite(toStore);
            }
        } catch (Exception e) {
            getLogger().error("Error storing tag values.",  e);
        } finally {
            DBUtilities.close(conn, stmt);
        }
        // toStore is null when tagVals was null and the cache was empty at entry. The early return
        // covers that case.
        if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("Write of %d tag values took %s", toStore.size(), FormatUtil.formatDurationSince(start)));
    }

    protected void cacheValuesToWrite(List<TagPropertyValue> values) {
        for (TagPropertyValue v : values) {
            // Keying by HashKey keeps only the latest value per key.
            valuesToWrite.put(new TagPropertyValue.HashKey(v), v);
        }
    }

    /**
     * Hook for tag stores that scan external providers for tag and scan class definitions.
     * Does nothing by default.
     */
    protected void updateExternalScanclasses() {
    }

    // **************
    // * Tag Methods
    // **************

    @Override
    public void addTags(TagPath parentFolder, List<? extends Tag> tags) throws Exception {
        long start = System.currentTimeMillis();
        int totalCount = addTagsV2(parentFolder, tags);
        // Report the total time taken
        if (getLogger().isDebugEnabled())
            getLogger().debug(String.format("Insert of %d tags took %s", totalCount, FormatUtil.formatDurationSince(start)));

    }

    /**
     * Takes the passed tags and puts them in a specified parent folder.
     * @param parentFolder the folder that will contain {@code tags}
     * @param tags the hierarchy of tags. Usuall of size 1.
     * @return total number of flattened tags that were added.
     */
    protected int addTagsV2(TagPath parentFolder, List<? extends Tag> tags) throws Exception {
        List<GeneralTagConfig<Tag, String>> flatTags = flattenTags(parentFolder, tags);
        Map<Integer, GeneralTagConfig<Tag, String>> added = null;
        // Pause the config poll while the tags are inserted
        try {
            // Pausing keeps the poll from reading rows whose configchange is still null while the
            // insert is in progress.
            setConfigPaused(true);
            added = insertTags(flatTags, null);
            // Members of complex tags are inserted after their owners have ids.
            if (added != null) {
                for (Entry<Integer, GeneralTagConfig<Tag, String>> e : added.entrySet()) {
                    if (e.getValue().getDefinition() instanceof ComplexTag) {
                        insertComplexTag(e.getKey(), (ComplexTag)e.getValue().getDefinition());
                    }
                }
            }
        } finally {
            setConfigPaused(false);
        }
        return flatTags.size();
    }

    /**
     * Inserts all members of the passed {@code ComplexTag} into this tag store. <strong>This method does not alter
     * the config change state.</strong>
     * @param ownerId owner id of the passed {@code ComplexTag}
     * @param tag the tag to store
     * @exception Exception if an error occurs during insert
     */
    protected void insertComplexTag(Integer ownerId, ComplexTag tag) throws Exception {
        Collection<Member> members = tag.getMembers(false);
        List<GeneralTagConfig<Tag, String>> toAdd = new ArrayList<GeneralTagConfig<Tag, String>>();
        for (Member m: members) {
            String parentUid = m.getFolderUID();
            toAdd.add(new GeneralTagConfig<Tag, String>(parentUid, m.getObject()));
        }
        insertTags(toAdd, ownerId);
    }

    /**
     * Inserts the passed tags into the database. This method does <strong>not</strong> add
     * complex tag members.
     * @param tags the tags to insert
     * @return a mapping of all new tags and their ids, or null if there were no tags to insert.
     * @exception Exception if there's an error adding the tags.
     */
    protected Map<Integer, GeneralTagConfig<Tag, String>> insertTags(List<GeneralTagConfig<Tag, String>> tags, Integer ownerId) throws Exception {
        if (tags == null || tags.size() == 0)
            return null;
        SRConnection conn = null;
        PreparedStatement stmt = null;
        Integer tagId;
        GeneralTagConfig<Tag, String> tc;
        Map<Integer, GeneralTagConfig<Tag, String>> ret = new HashMap<Integer, GeneralTagConfig<Tag, String>>();
        // configchange is inserted as null. That null marks the rows written by this insert until
        // the final update stamps them.
        String insQuery = getQuery("tag_ins1", "INSERT INTO sqlt_core($name$, $path$, $drivername$, $tagtype$, $datatype$, $enabled$, $accessrights$, $scanclass$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$, $deleted$, $configchange$) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?, null)");
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            // Write to the core table. The new rows are marked by a null configchange field.
            try {
                stmt = conn.prepareStatement(insQuery);
                BatchStatement coreStmt = new BatchStatement(stmt, getBatchSize());
                writeCoreTag(coreStmt, tags, ownerId);
                coreStmt.finish();
            } finally {
                DBUtilities.close(stmt);
                stmt = null;
            }

            
            // New ids are matched by a lowercased path plus name key. Two inserted tags whose keys
            // differ only in case collide, and the last one read wins.
            Map<String, Integer> idMap = getIdsForNewTags(conn);
            
            PreparedStatement metaStmt = null;
            PreparedStatement permStmt = null;
            try {
                metaStmt = getMetaInsertStatement(conn);
                permStmt = getPermissionStatment(conn);
                BatchStatement metaBatch = new BatchStatement(metaStmt, getBatchSize());
                BatchStatement permBatch = new BatchStatement(permStmt, getBatchSize());
                TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
                String curName, path;
                updater.setIndeterminate(false);
                updater.setProgress(0);
                updater.setProgressMax(tags.size());
                updater.setNote("Storing tag properties...");
                for (int i=0; i<tags.size(); i++) {
                    if (updater.isCanceled())
                        throw new TaskCancellationException();
                    updater.setProgress(i);
                    tc = tags.get(i);
                    curName = tc.getDefinition().getName();
                    path = tc.getPath();
                    path = StringUtils.isBlank(path) ? "" : (path.endsWith("/") ? path : path + "/");
                    path += curName;
                    tagId = idMap.get(path.toLowerCase());
                    // A tag whose id was not found is skipped silently and is left out of the
                    // returned map.
                    if (tagId != null && tagId > 0) {
                        ret.put(tagId, tc);
                        // Write tagid field values to the meta table
                        bulkInsertTagMeta(metaBatch, tagId, getTagPropValues(tc.getDefinition()));
                        // Write Alarm States
                        storeAlarmConfiguration(conn, tagId.longValue(), tc.getDefinition().getAlarmStates(), "", false);
                        // Write tag Permissions
                        writePermissions(permBatch, tagId, tc.getDefinition().getPermissionModel());
                        // Write tag event scripts
                        storeTagEventScripts(conn, tagId.longValue(), (TagEventScripts)tc.getDefinition().getAttribute(TagProp.EventScripts).getValue(), false);
                    }
                }
                metaBatch.finish();
                permBatch.finish();
            } finally {
                DBUtilities.close(metaStmt);
                DBUtilities.close(permStmt);
            }
            // Set the configchange field on the added tags. This allows us to logically keep the recently updated
            // tags separated from all others above.
            String cfgUpdate = getQuery("UPDATE_CFG_CHANGE", "UPDATE sqlt_core SET $configchange$=CURRENT_TIMESTAMP WHERE $configchange$ is null");
            conn.runUpdateQuery(cfgUpdate);
            // Commit any local stuff once everything has been written.
            conn.commit();
        } finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    /**
     * Stores the part of tag insert that goes into the core table.
     * @param stmt the statement to use to store tags
     * @param tags the list of tags and paths to insert
     * @param ownerId the id of the owner tag in the case that we're inserting UDT members.
     * @exception SQLException if there's a database error
     */
    protected void writeCoreTag(BatchStatement stmt, List<GeneralTagConfig<Tag, String>> tags, Integer ownerId) throws SQLException, TaskCancellationException {
        GeneralTagConfig<Tag, String> tc;
        Tag t;
        int j;
        QualifiedValue v;
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
        updater.setIndeterminate(false);
        updater.setProgress(0);
        updater.setProgressMax(tags.size());
        updater.setNote("Storing core tag information...");
        for (int i=0; i<tags.size(); i++) {
            if (updater.isCanceled())
                throw new TaskCancellationException();
            updater.setProgress(i);
            tc = tags.get(i);
            t = tc.getDefinition();
            j = 1;
            v = t.getCurrentValue();
            stmt.getStatement().setString(j++, t.getName());
            stmt.getStatement().setString(j++, tc.getPath() == null ? "" : tc.getPath());
            stmt.getStatement().setString(j++, (String)t.getAttribute(TagProp.DriverName).getValue());
            stmt.getStatement().setInt(j++, t.getType().getIntValue());
            // A missing data type is stored as Int4.
            stmt.getStatement().setInt(j++, t.getDataType() == null ? DataType.Int4.getIntValue() : t.getDataType().getIntValue());
            stmt.getStatement().setInt(j++, (t.isEnabled() ? 1 : 0));
            stmt.getStatement().setInt(j++, t.getAccessRights().getIntValue());
            // An unknown scan class name is stored as 0.
            stmt.getStatement().setInt(j++, findScid((String)t.getAttribute(TagProp.ScanClass).getValue()));
            // Folders and tags without a data type store no value columns.
            if (t.getDataType() != null && t.getType() != TagType.Folder) {
                switch (t.getDataType().getTypeClass()) {
                    case Integer:
                        stmt.getStatement().setLong(j++, TypeUtilities.toLong(v.getValue()));
                        stmt.getStatement().setNull(j++, Types.DOUBLE);
                        stmt.getStatement().setNull(j++, Types.VARCHAR);
                        stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                        break;
                    case Float:
                        stmt.getStatement().setNull(j++, Types.BIGINT);
                        stmt.getStatement().setDouble(j++, TypeUtilities.toDouble(v.getValue()));
                        stmt.getStatement().setNull(j++, Types.VARCHAR);
                        stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                        break;
                    case String:
                        stmt.getStatement().setNull(j++, Types.BIGINT);
                        stmt.getStatement().setNull(j++, Types.DOUBLE);
                        stmt.getStatement().setString(j++, TypeUtilities.toString(v.getValue()));
                        stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                        break;
                    case DateTime:
                        stmt.getStatement().setNull(j++, Types.BIGINT);
                        stmt.getStatement().setNull(j++, Types.DOUBLE);
                        stmt.getStatement().setNull(j++, Types.VARCHAR);
                        // A null date value fails here.
                        stmt.getStatement().setTimestamp(j++, new Timestamp(TypeUtilities.toDate(v.getValue()).getTime()));
                        break;
                }
            } else {
                stmt.getStatement().setNull(j++, Types.BIGINT);
                stmt.getStatement().setNull(j++, Types.DOUBLE);
                stmt.getStatement().setNull(j++, Types.VARCHAR);
                stmt.getStatement().setNull(j++, Types.TIMESTAMP);
            }
            stmt.getStatement().setInt(j++, DataQuality.getQualityFor(v.getQuality()).getIntValue());
            // Inserted rows are marked not deleted.
            stmt.getStatement().setInt(j++, 0);
            stmt.execute();
        }
    }


    /**
     * Reads back a map of calculated paths to newly created ids.
     * @param conn the connection to get new ids for
     * @return a map of canonical paths with entity ids.
     * @exception SQLException if there is an error reading tag ids from the database.
     */
    protected Map<String, Integer> getIdsForNewTags(SRConnection conn) throws SQLException {
        // This must run on the inserting connection before commit. Other connections may not see
        // the uncommitted rows.
        String query = getQuery("SEL_NEW_IDS", "SELECT $id$, $path$, $name$ FROM sqlt_core WHERE $configchange$ is null");
        String path,name;
        Integer id;
        Dataset newTags = conn.runQuery(query);
        Map<String, Integer> idMap = new HashMap<String, Integer>();
        
        for (int i=0; i<newTags.getRowCount(); i++) {
            id = TypeUtilities.toInteger(newTags.getValueAt(i, 0));
            path = (String)newTags.getValueAt(i, 1);
            name = (String)newTags.getValueAt(i, 2);
            if (id == null)
                continue;
            
            idMap.put(((StringUtils.isBlank(path) ? "" : (path.endsWith("/") ? path : path + "/")) + name).toLowerCase(), id);
        }
        
        return idMap;
    }

    protected Iterator<PropertyValue> getTagPropValues(final Tag tag) {
        // A diff yields only its changed properties. A full tag yields every TagProp, and
        // bulkInsertTagMeta filters out the defaults.
        if (tag instanceof TagDiff)
            return ((TagDiff)tag).iterator();
        Iterator<TagProp> itr = Iterators.forArray(TagProp.values());
        return Iterators.transform(itr, new Function<TagProp, PropertyValue>() {
            @Override
            public PropertyValue apply(TagProp from) {
                return new PropertyValue(from, tag.getAttribute(from).getValue());
            }
        });
    }

    /**
     * Modifies the passed tags in the external datastore, pausing the config poll while doing so.
     * @param diff the new tag config to store. This diff should contain the type and modified properties.
     *  Note that many of these methods have adjusted calls for {@link ComplexTagDiff} instances;
     * this allows notification of changes to complex tags that may contain members / overrides.
     * @param tagIds the entity ids of the tags to modify
     */
    @Override
    public void modifyTags(TagDiff diff, Collection<EntityId> tagIds) {
        try {
            setConfigPaused(true);
            TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
            updater.setIndeterminate(false);
            updater.setProgressMax(tagIds.size());
            updater.setNote("Updating tags...");
            modifyTags(tagIds, diff, updater);
        } finally {
            setConfigPaused(false);
        }
    }

    /**
     * Modifies the a set of tags in the database.
     * @param tagIds the ids of the tags to modify
     * @param diff the updated tag properties
     */
    protected void modifyTags(Collection<EntityId> tagIds, TagDiff diff, TaskProgressUpdater updater) {
        SRConnection conn = null;
        PreparedStatement stmt = null;
        PreparedStatement metaStmt = null;
        StringBuilder qb = new StringBuilder();
        boolean noWrite = true;
        String coreQuery = null;
        // Build the core table update from the changed fields only.
        qb.append("UPDATE sqlt_core SET $configchange$=CURRENT_TIMESTAMP, ");
        if (diff.isTypeChanged()) { qb.append("$tagtype$=?, "); noWrite = false; }
        if (diff.isNameChanged()) { qb.append("$name$=?, "); noWrite = false; }
        if (diff.isDataTypeChanged()) { qb.append("$datatype$=?, "); noWrite = false; }
        if (diff.isEnabledChanged()) { qb.append("$enabled$=?, "); noWrite = false; }
        // Value columns are written only when the data type changes too. Otherwise value changes
        // go through the value store path.
        if (diff.isValueChanged() && diff.isDataTypeChanged()) { qb.append("$intvalue$=?, $floatvalue$=?, $stringvalue$=?, $datevalue$=?, $dataintegrity$=?, "); noWrite = false; }
        if (diff.isAccessRightsChanged()) { qb.append("$accessrights$=?, "); noWrite = false;}
        if (diff.isScanClassChanged()) { qb.append("$scanclass$=?, "); noWrite = false; }
        if (diff.isDriverNameChanged()) { qb.append("$drivername$=?, "); noWrite = false; }
        // Changes that touch only meta, alarms, scripts or permissions still need the update, so
        // that configchange is stamped.
        if (diff.hasChanges()) {
            noWrite = false;
        }
        if (noWrite)
            return;
        try {
            // Old meta rows for changed properties are deleted before re-insert. Because of that,
            // a failure later in the method can leave those properties deleted.
            deleteTagPropertiesForUpdate(tagIds, diff);
            if ((Object)diff instanceof ComplexTagDiff) {
                // We need to check the UDTs first.
                for (EntityId id : tagIds) {
                    try {
                        modifyComplexTag(id, (ComplexTagDiff)(Object)diff);
                    } catch (Exception e2) {
                        log.error("Error updating tag structure.", e2);
                    }
                }
            }
            // Open the connection after all udts are checked.
            conn = getConnection();
            // Auto-commit is used, so each tag's update is committed on its own.
            conn.setAutoCommit(true);
            // This strips the trailing ", " left by the SET builder.
            qb.setLength(qb.length() - 2);
            qb.append(" WHERE $id$=?");
            coreQuery = getQuery(null, qb.toString());
            stmt = conn.prepareStatement(coreQuery);
            metaStmt = getMetaInsertStatement(conn);
            BatchStatement metaBatch = new BatchStatement(metaStmt, getBatchSize());
            for (EntityId eid : tagIds) {
                if (updater != null && updater.isCanceled()) {
                    throw new TaskCancellationException();
                }
                int tagId = ((LongEntityId)eid).getId().intValue();
                // Update the meta table
                bulkInsertTagMeta(metaBatch, tagId, getTagPropValues(diff));
                // Update Alarms
                if (diff.isAlarmStatesModified())
                    storeAlarmConfiguration(conn, Long.valueOf(tagId), diff.getAlarmStates(), "", true);
                // Update Events
                if (diff.isEventScriptsModified()) {
                    storeTagEventScripts(conn, Long.valueOf(tagId), diff.getEventScripts(), true);
                }
                // Update Permissions
                if (diff.isPermissionModelChanged())
                    writePermissions(conn, tagId, diff.getPermissionModel(), true);
                // Parameters must be bound in the same order the SET clause was built above.
                int j = 1;
                // Update the core table
                if (diff.isTypeChanged())
                    stmt.setInt(j++, diff.getType().getIntValue());
                if (diff.isNameChanged())
                    stmt.setString(j++, diff.getName());
                if (diff.isDataTypeChanged())
                    stmt.setInt(j++, diff.getDataType().getIntValue());
                if (diff.isEnabledChanged())
                    stmt.setBoolean(j++, diff.isEnabled());
                if (diff.isValueChanged() && diff.isDataTypeChanged()) {
                    stmt.setObject(j++, diff.getDataType().getTypeClass() == DataTypeClass.Integer ? diff.getCurrentValue().getValue() : null);
                    stmt.setObject(j++, diff.getDataType().getTypeClass() == DataTypeClass.Float ? diff.getCurrentValue().getValue() : null);
                    stmt.setObject(j++, diff.getDataType().getTypeClass() == DataTypeClass.String ? diff.getCurrentValue().getValue() : null);
                    stmt.setObject(j++, diff.getDataType().getTypeClass() == DataTypeClass.DateTime ? diff.getCurrentValue().getValue() : null);
                    stmt.setInt(j++, DataQuality.getQualityFor(diff.getCurrentValue().getQuality()).getIntValue());
                }
                if (diff.isAccessRightsChanged())
                    stmt.setInt(j++, diff.getAccessRights().getIntValue());
                if (diff.isScanClassChanged())
                    stmt.setInt(j++, findScid((String)diff.getAttribute(TagProp.ScanClass).getValue()));
                if (diff.isDriverNameChanged())
                    stmt.setString(j++, (String)diff.getAttribute(TagProp.DriverName).getValue());
                stmt.setInt(j++, tagId);
                stmt.executeUpdate();
                if (updater != null)
                    updater.increment();
                // The cached definition is dropped so the next read reloads from the database.
                tagDefCache.invalidate(eid);
            }
            metaBatch.finish();
        } catch (Exception e) {
            log.error("Error updating tag structure.", e);
        } finally {
            DBUtilities.close(metaStmt);
            DBUtilities.close(conn, stmt);
        }
    }

    /**
     * Modifies the the name or path of the tags that have changed. If the list of old ids does not match in size with the new paths, an exception will be thrown.
     * @param oldIds the old id of the tag to move
     * @param newPaths the new path of the tag to move
     * @throws Exception if there's an error renaming the tags.
     */
    @Override
    public void modifyTagPaths(List<EntityId> oldIds, List<TagPath> newPaths)
            throws Exception {
        // Ids and paths are paired by index.
        if (oldIds.size() != newPaths.size())
            throw new IllegalArgumentException("The length of the provided id set does not match that of the path set.");

        SRConnection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            stmt = conn.prepareStatement(getQuery("modifytagpaths", "UPDATE sqlt_core SET $path$=?,$name$=?, $configchange$=CURRENT_TIMESTAMP WHERE $id$=?"));
            for (int i=0; i<oldIds.size(); i++) {
                TagPath newPath = newPaths.get(i);
                int tagId = ((LongEntityId)oldIds.get(i)).getId().intValue();
                int j=1;
                // The parent path and name are stored apart, matching how loadTagsFromResultset
                // rebuilds the path.
                stmt.setString(j++, newPath.getParentPath().toStringPartial());
                stmt.setString(j++, newPath.getItemName());
                stmt.setInt(j++, tagId);
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            log.error("Error modifying tag paths",  e);
            throw e;
        } finally {
            DBUtilities.close(conn, stmt);
        }

    }

    protected PreparedStatement getMetaInsertStatement(SRConnection conn) throws SQLException {
        String insQuery = getQuery("ins_tagmeta", "INSERT INTO sqlt_meta($intval$,$floatval$,$stringval$,$tagid$,$name$) VALUES(?,?,?,?,?)");
        return conn.prepareStatement(insQuery);
    }

    /**
     * Bulk inserts meta properties into the database. Calling this method only makes sense for inserting all properties with non-null values.
     * @param stmt the statement to use to write to the database
     * @param tagId the integer id of the tag to write
     * @param itr the iterator of property=>value to insert
     */
    @SuppressWarnings({ "unchecked" })
    protected void bulkInsertTagMeta(BatchStatement stmt, int tagId, Iterator<PropertyValue> itr) throws Exception {
        if (itr == null)
            return;
        // Loop over all properties
        PropertyValue pv;
        Property<?> p;
        while (itr.hasNext()) {
            pv = itr.next();
            p = pv.getProperty();
            if (TagProp.ExtendedProperties.equals(p)) {
                addPropertySetToBatch(tagId, stmt, null, (PropertySet)pv.getValue());
            } else if (TagProp.PropertyOverrides.equals(p)) {
                // Loop over every override property set
                OverrideMap ot = (OverrideMap)pv.getValue();
                if (ot !=  null) {
                    Set<Entry<String, PropertySet>> vals = ot.entrySet();
                    if (vals != null) {
                        for (Entry<String, PropertySet> e : vals) {
                            addPropertySetToBatch(tagId, stmt, e.getKey(), e.getValue());
                        }
                    }
                }
            } else if (TagProp.EventScripts.equals(p)) {
                // Event scripts are stored separately, we ignore them here
            } else if (p instanceof TagProp) {
                TagProp tp = (TagProp)p;
                // Only store persistent attributes that differ from their defaults
                if (!tp.isAttribute() || tp.isTransient()
                        || tp.getTypeClass() == DataTypeClass.DataSet
                        || TypeUtilities.equals(pv.getValue(), tp.getDefaultValue())) {
                    continue;
                }
                addPropertyToBatch(tagId, stmt, tp.name(), pv.getValue(), tp.getTypeClass());
            }
        }
    }

    /**
     * Adds a property value to the batch, using the type of the property (default).
     * Type safety should be ensured by the caller. Passing {@code null} for {@code value} is allowed.
     * @throws Exception if there's an error writing the property to the batch.
     */
    protected void addPropertyToBatch(int tagId, BatchStatement propStmt, String name, Object value, DataTypeClass dtype) throws Exception {
        addPropertyToBatch(tagId, propStmt, name, value, dtype, null, null, false);
    }

    /**
     * Writes a property set to the meta table. Nested extended property sets are written recursively,
     * alarm configurations are skipped.
     * @param tagId the entity id of the tag to add
     * @param stmt the statement to insert into
     * @param parentPath the path of the override property set relative to its containing parent
     * @throws Exception if there's an error inserting the property
     */
    protected void addPropertySetToBatch(int tagId, BatchStatement stmt, String parentPath, PropertySet props) throws Exception {
        if (props == null || props.getCount() <= 0)
            return;
        Object v;
        DataType dtype;
        DataTypeClass dtypeClass;
        // Iterate over all properties in the set
        for (Property p : props.getProperties()) {
            v = props.get(p);
            dtype = null;
            dtypeClass = null;
            // Now process the actual property based on its type. This code would need to be changed for each new property
            // type added.
            if (p.equals(TagAttribute.AlarmConfiguration)) {
                // Don't do anything with the Alarm state - we process them elsewhere
            } else if (p.equals(TagProp.ExtendedProperties)) {
                // Recursively add the property set.
                addPropertySetToBatch(tagId, stmt, parentPath, (PropertySet)v);
            } else if (p.equals(TagProp.Value)) {
                // The type of the value is determined from the property set.
                dtype = getTypeForValueProp(props);
                dtypeClass = dtype.getTypeClass();
                if (v instanceof QualifiedValue)
                    v = ((QualifiedValue)v).getValue();
            } else if (p instanceof TagProp) {
                // For all non-special props, use the type class of the property to determine how to write the value.
                dtypeClass = ((TagProp)p).getTypeClass();
                dtype = null;
            } else {
                // Other properties are written according to the data type of their class.
                dtype = DataType.getTypeForClass(p.getType());
                dtypeClass = dtype == null ? null : dtype.getTypeClass();
            }
            if (dtypeClass != null)
                addPropertyToBatch(tagId, stmt, p.getName(), v, dtypeClass, dtype, parentPath, !(p instanceof TagProp));
        }
    }

    /** Adds a property to the passed statement's batch, setting the set fields for the statement. Passing {@code null} for {@code value} is allowed. */
    protected void addPropertyToBatch(int tagId, BatchStatement stmt, String name, Object value, DataTypeClass dtypeClass, DataType type, String parentPath, boolean isCustom) throws SQLException {
        int j = 1;
        // Set the null fields
        switch (dtypeClass) {
            case Integer:
                stmt.getStatement().setLong(j++, TypeUtilities.toLong(value));
                stmt.getStatement().setNull(j++, Types.DOUBLE);
                stmt.getStatement().setNull(j++, Types.VARCHAR);
                break;
            case Float:
                stmt.getStatement().setNull(j++, Types.BIGINT);
                stmt.getStatement().setDouble(j++, TypeUtilities.toDouble(value));
                stmt.getStatement().setNull(j++, Types.VARCHAR);
                break;
            default:
                stmt.getStatement().setNull(j++, Types.BIGINT);
                stmt.getStatement().setNull(j++, Types.DOUBLE);
                stmt.getStatement().setString(j++, TypeUtilities.toStr(value));
                break;
        }
        stmt.getStatement().setInt(j++, tagId);
        stmt.getStatement().setString(j++, name);
        stmt.execute();
    }

    /** A delete that goes with all property sets in the diff or tag. */
    protected void deleteTagPropertiesForUpdate(Collection<EntityId> ids, TagDiff diff) throws SQLException {
        // Delete the changed meta properties of the tags; they are written back afterwards.
        String query = getQuery("DELETE_PROPS2", "DELETE FROM sqlt_meta WHERE $tagid$=? and $name$=?");
        SRConnection conn = getConnection();
        BatchStatement stmt = null;
        try {
            // If prepareStatement throws, stmt is still null and close fails in the finally block.
            stmt = new BatchStatement(conn.prepareStatement(query), getBatchSize());
            for (EntityId id : ids) {
                deleteTagPropertiesForUpdate(id, diff, stmt);
            }
            stmt.finish();
        } finally {
            stmt.close();
            DBUtilities.close(conn);
        }
    }

    /** A delete that goes with all property sets in the diff or tag. */
    protected void deleteTagPropertiesForUpdate(EntityId id, TagDiff diff, BatchStatement stmt) throws SQLException {
        for (Property<?> p : diff.getProperties()) {
            // Delete every property in the diff, so that we will end up with a clean set.
            if (TagProp.ExtendedProperties.equals(p)) {
                deletePropertiesForUpdate(id, (PropertySet)diff.get(p), null, stmt);
            } else {
                deletePropertyForUpdate(id, p, null, stmt);
            }
        }
        // Member properties are deleted under each member's own id. Override properties are
        // deleted under the owner's id.
        if ((Object)diff instanceof ComplexTagDiff) {
            ComplexTagDiff cdiff = (ComplexTagDiff)(Object)diff;
            for (Entry<String, TagDiff> e : cdiff.getModifiedMembers().entrySet()) {
                EntityId memEid = getIdForMemberPath(id, e.getKey());
                deleteTagPropertiesForUpdate(memEid, e.getValue(), stmt);
            }
            for (Entry<String, PropertySet> e : cdiff.getModifiedOverrides().entrySet()) {
                deletePropertiesForUpdate(id, e.getValue(), e.getKey(), stmt);
            }
        }
    }

    protected void deletePropertiesForUpdate(EntityId id, PropertySet ps, String overridePath, BatchStatement stmt) throws SQLException {
        for (PropertyValue pv : ps) {
            deletePropertyForUpdate(id, pv.getProperty(), overridePath, stmt);
        }
        if (ps instanceof PropertySetDiff) {
            PropertySetDiff diff = (PropertySetDiff)ps;
            for (Property<?> p : diff.getRemoved()) {
                deletePropertyForUpdate(id, p, overridePath, stmt);
            }
        }
    }

    protected void deletePropertyForUpdate(EntityId owner, Property<?> prop, String overridePath, BatchStatement stmt) throws SQLException {
        // overridePath is not part of the delete, so a property name deletes every row with that
        // name for the tag.
        stmt.stmt.setLong(1, getDBId(owner));
        stmt.stmt.setString(2, prop.getName());
        stmt.execute();
    }

    protected PreparedStatement getAlarmStateStatement(SRConnection conn) throws SQLException {
        String query = getQuery("INS_ALARMSTATES", "INSERT INTO sqlt_as($tagid$,$statename$,$severity$,$low$,$high$,$flags$,$lotagpath$,$hitagpath$,$timedeadband$,$timedbunits$) VALUES(?,?,?,?,?,?,?,?,?,?)");
        return conn.prepareStatement(query);
    }

    /**
     * Applies the diff contents to the passed Complex Tag.
     * @param tagId the entity id of the owner Tag
     * @param diff the set of changes to apply to the definition
     * @exception Exception if an error occurs during modification
     */
    protected void modifyComplexTag(EntityId tagId, ComplexTagDiff diff) throws Exception {
        Map<String, Member> newMembers = diff.getNewMembers();
        Map<String, TagDiff> modifiedMembers = diff.getModifiedMembers();
        Set<String> removedMembers = diff.getRemovedMembers();
        OverrideMap modifiedOverrides = diff.getModifiedOverrides();

        Long tId = getDBId(tagId);
        SRConnection conn = null;
        try {
            conn = getConnection();

            // Delete all removed items
            if (removedMembers != null && removedMembers.size() > 0)
                deleteTagsBatch(conn, getIdsForMemberPaths(tagId, removedMembers), null);

            // Update the meta properties for all overrides
            if (modifiedOverrides != null && modifiedOverrides.size() > 0) {
                BatchStatement metaBatch = new BatchStatement(getMetaInsertStatement(conn), getBatchSize());
                for (Entry<String, PropertySet> e : modifiedOverrides.entrySet()) {
                    // Write the entire set; the stale values were deleted beforehand.
                    if (tId != null) {
                        addPropertySetToBatch(tId.intValue(), metaBatch, e.getKey(), e.getValue());
                        // Get a list of alarm states to add from the override set, they're stored differently than other values
                        if (e.getValue().contains((Property)TagAttribute.AlarmConfiguration)) {
                            insertTagAlarmConfig(conn, tId, ((AlarmConfiguration)e.getValue().get((Property)TagAttribute.AlarmConfiguration)).getDefinitions(), e.getKey());
                        }
                    }
                }
                metaBatch.finish();
                metaBatch.close();
            }
        } finally {
            DBUtilities.close(conn);
            conn = null;
        }

        // Member diffs are applied after the connection closes, since modifyTags opens its own.
        if (modifiedMembers != null && modifiedMembers.size() > 0) {
            // For each modified member, we write a diff to them or their children
            for (Entry<String, TagDiff> e : modifiedMembers.entrySet()) {
                EntityId id = getIdForMemberPath(tagId, e.getKey());
                if (id != null)
                    modifyTags(Arrays.asList(id), e.getValue(), null);
                else
                    getLogger().warn(String.format("Tried to edit non-existant member path '%s', under parent id '%s'", e.getKey(), tagId));
            }
        }

        if (newMembers != null && newMembers.size() > 0 && tId != null) {
            // Insert each new member under the owner tag
            List<GeneralTagConfig<Tag, String>> toAdd = new ArrayList<GeneralTagConfig<Tag, String>>();
            for (Member m : newMembers.values()) {
                String parentUid = m.getFolderUID();
                toAdd.add(new GeneralTagConfig<Tag, String>(parentUid, m.getObject()));
            }
            insertTags(toAdd, tId.intValue());
        }
    }

    protected void storeTagEventScripts(SRConnection conn, Long tagId, TagEventScripts scripts, boolean tryUpdate) throws Exception {
        if (scripts == null)
            return;
        // When updating, every defined event is deleted and then re-inserted. Removals from a diff
        // are deleted as well.
        Set<String> toRemove = new HashSet<String>();
        // Set all removal for the diff's
        if (scripts instanceof TagEventScriptsDiff) {
            Set<String> removed = ((TagEventScriptsDiff)scripts).getRemoved();
            if (removed != null) {
                toRemove.addAll(removed);
            }
        }
        // Set all removal for existing records
        if (tryUpdate) {
            for (String e : scripts.getDefinedEvents()) {
                toRemove.add(e);
            }
        }

        PreparedStatement del = conn.prepareStatement(getQuery("del_tagscripts", "DELETE FROM sqlt_tagevents WHERE $tagid$=? and $eventid$=?"));
        PreparedStatement ins = conn.prepareStatement(getQuery("ins_tagevent", "INSERT INTO sqlt_tagevents($tagid$, $eventid$, $eventscript$, $enabled$) VALUES(?,?,?,?)"));
        try {
            for (String e : toRemove) {
                del.setLong(1, tagId);
                del.setString(2, e);
                del.execute();
            }
            for (String e : scripts.getDefinedEvents()) {
                ins.setLong(1, tagId);
                ins.setString(2, e);
                ins.setString(3, scripts.get(e));
                ins.setBoolean(4, scripts.isEventEnabled(e));
                ins.execute();
            }
        } finally {
            DBUtilities.close(del);
            DBUtilities.close(ins);
        }
    }

    /**
     * Saves the alarm configuration.
     * If {@code overridePath} is null, the alarms are written for the main body of work.
     * @param config alarm config - should be a diff of some sort
     * @param tagId the id of the tag to save
     * @param overridePath the name of the override to apply with the alarm states.
     * @exception Exception if there's an error storing
     */
    protected void storeAlarmConfiguration(SRConnection conn, Long tagId, AlarmConfiguration config, String overridePath, boolean tryUpdate) throws Exception {
        if (config == null)
            return;
        List<AlarmDefinition> toAdd = new ArrayList<AlarmDefinition>();
        Map<Long, AlarmDefinition> toUpdate = new HashMap<Long, AlarmDefinition>();
        Collection<String> toRemove = null;
        if (config instanceof AlarmConfigurationDiff) {
            toRemove = ((AlarmConfigurationDiff)config).getRemoved();
        }
        // Figure out which alarm states to adjust (though typically we add) and which states need to be updated.
        if (!tryUpdate) {
            toAdd = config.getDefinitions();
        } else {
            PreparedStatement sel = conn.prepareStatement(getQuery("SEL_ALARM_ID1", "SELECT $id$ FROM sqlt_alarm WHERE $tagid$=? and $name$=?"));
            // The parameter 1=? selects between deleting all of an alarm's properties (1) and
            // deleting one named property (0).
            PreparedStatement delProps  = conn.prepareStatement(getQuery("DEL_ALARMPROP1", "DELETE FROM sqlt_alarm_meta WHERE $alarmid$=? and (1=? or $name$=?)"));
            PreparedStatement updateName  = conn.prepareStatement(getQuery("UPD_ALARM_NAME1", "UPDATE sqlt_alarm SET $name$=? WHERE $id$=?"));
            PreparedStatement delAlarm = null;
            try {
                Long alarmId;
                for (AlarmDefinition def : config.getDefinitions()) {
                    // Skip any unchanged values
                    if (def instanceof AlarmDefinitionDiff && !((AlarmDefinitionDiff)def).hasChanges())
                        continue;
                    sel.setLong(1, tagId);
                    // The old name is used for the lookup, so renamed alarms are still found.
                    sel.setString(2, def instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff)def).getOriginalName() : def.getName());
                    alarmId = (Long)TypeUtilities.coerceNullSafe(executeScalar(sel), Long.class);
                    if (alarmId != null) {
                        toUpdate.put(alarmId, def);
                        // If the alarm's name changed, update it in that database.
                        // The diff object should have the original and the new name.
                        if (def instanceof AlarmDefinitionDiff) {
                            AlarmDefinitionDiff diff = (AlarmDefinitionDiff)def;
                            if (diff.isNameChanged()) {
                                updateName.setString(1, diff.getName());
                                updateName.setLong(2, alarmId);
                                updateName.execute();
                            }
                            // We need to delete every property that is either removed or added/modified/
                            Iterator<Property<?>> itr = Iterators.concat(diff.getRemoved().iterator(), diff.getProperties().iterator());
                            while (itr.hasNext()) {
                                delProps.setLong(1, alarmId);
                                delProps.setInt(2, 0);
                                delProps.setString(3, itr.next().getName());
                                delProps.execute();
                            }
                        } else {
                            // This is a new alarm state overriding an old one. Nuke all old values;
                            delProps.setLong(1, alarmId);
                            delProps.setInt(2, 1);
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();
                        }
                    } else {
                        toAdd.add(def);
                    }
                }
                if (toRemove != null && toRemove.size() > 0) {
                    delAlarm = conn.prepareStatement(getQuery("DEL_ALARM", "DELETE FROM sqlt_alarm WHERE $id$=?"));
                    for (String name : toRemove) {
                        sel.setLong(1, tagId);
                        sel.setString(2, name);
                        alarmId = TypeUtilities.toLong(executeScalar(sel));
                        if (alarmId != null) {
                            delProps.setLong(1, alarmId);
                            delProps.setInt(2, 1);
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();
                            delAlarm.setLong(1, alarmId);
                            delAlarm.execute();
                        }
                    }
                }

            } finally {
                DBUtilities.close(sel);
                DBUtilities.close(delProps);
                DBUtilities.close(delAlarm);
                DBUtilities.close(updateName);
            }
        }
        // Update or insert all modified alarm states
        if (toAdd.size() > 0 || toUpdate.size() > 0) {
            // insertTagAlarmConfig returns at once when toAdd is empty. Updated alarms get only
            // their properties re-inserted.
            insertTagAlarmConfig(conn, tagId, toAdd, overridePath);
            if (toUpdate.size() > 0) {
                insertTagAlarmProperties(conn, toUpdate);
            }
        }
    }

    /** Not implemented by this tag store. */
    protected void insertTagEventScripts(SRConnection conn, Long tagId, TagEventScripts scripts, String overridePath) {
    }

    /**
     * Inserts the passed alarm definitions and their properties into the database.
     * @param conn the connection to write with
     * @param tagId the id of the tag to insert the alarms for
     * @param config the alarm definitions to write
     * @param overridePath the name of the override that the alarms are contained in
     * @exception SQLException if there's an error storing states to the database
     */
    protected void insertTagAlarmConfig(SRConnection conn, Long tagId, List<AlarmDefinition> config, String overridePath) throws SQLException {
        if (CollectionUtils.isEmpty(config))
            return;
        // Get the current maximum alarm id
        long maxId = TypeUtilities.toLong(conn.runScalarQuery(getQuery("SEL_MAXALMID", "SELECT max($id$) FROM sqlt_alarm")));
        BatchStatement insDef = new BatchStatement(conn.prepareStatement(getQuery("INS_ALMDEF1", "INSERT INTO sqlt_alarm($tagid$,$name$) values(?,?)")), getBatchSize());

        try {
            // Just add the definitions, don't worry about properties for now.
            for (AlarmDefinition def : config) {
                int j = 1;
                insDef.getStatement().setLong(j++, tagId);
                insDef.getStatement().setString(j++, def.getName());
                insDef.execute();
            }
            insDef.finish();
        } finally {
            insDef.close();
        }

        // Read back the ids of the new alarm definitions, then add their properties.
        Dataset newAlarms = conn.runPrepQuery(getQuery("SEL_NEWALMDEF1", "SELECT $id$, $tagid$, $name$ FROM sqlt_alarm WHERE $id$>?"), maxId);
        Map<Multikey, Long> intermediate = new HashMap<Multikey, Long>();
        for (int i=0; i<newAlarms.getRowCount(); i++) {
            // Despite its name, almId holds the tag id. Together with the name it forms the key
            // matched below.
            Long almId = TypeUtilities.toLong(newAlarms.getValueAt(i, 1));
            String name = TypeUtilities.toStr(newAlarms.getValueAt(i, 2));
            Multikey key = new Multikey(almId, name);
            intermediate.put(key, TypeUtilities.toLong(newAlarms.getValueAt(i, 0)));
        }
        Map<Long, AlarmDefinition> insertedDefs = new HashMap<Long, AlarmDefinition>();
        for (AlarmDefinition d : config) {
            Multikey key = new Multikey(tagId, d.getName());
            Long id = intermediate.get(key);
            if (id == null) {
                log.error("Unable to locate new id for alarm: " + key.toString());
                continue;
            }
            insertedDefs.put(id, d);
        }
        insertTagAlarmProperties(conn, insertedDefs);
    }

    /**
     * Adds all alarm properties of the passed definitions to the DB, keyed by alarm id.
     */
    protected void insertTagAlarmProperties(SRConnection conn, Map<Long, AlarmDefinition> defs) throws SQLException {
        if (defs == null || defs.size() == 0)
            return;
        // Insert a property into the table for each and every property found in the state.
        BatchStatement stmt = new BatchStatement(conn.prepareStatement(getQuery("INS_ALMPROP2",
                "INSERT INTO sqlt_alarm_meta($alarmid$,$name$,$intvalue$,$stringvalue$,$floatvalue$,$bindtype$) values(?,?,?,?,?,?)")), getBatchSize());
        try {
            for (Entry<Long, AlarmDefinition> entry : defs.entrySet()) {
                for (PropertyValue e : entry.getValue()) {
                    if (e.getProperty().equals(CommonAlarmProperties.Name))
                        continue;
                    // Set the type and basic entry state.
                    Object value = e.getValue();
                    // Null values and bound values are stored as strings. Unknown classes also
                    // fall back to String.
                    DataType dtype = value == null || value instanceof BoundAlarmProperty ? DataType.String : DataType.getTypeForClass(value.getClass());
                    if (dtype == null)
                        dtype = DataType.String;
                    int j = 1;
                    String name = e.getProperty().getName();

                    stmt.getStatement().setLong(j++, entry.getKey());
                    stmt.getStatement().setString(j++, name);
                    // Set fields that don't go with the value type to null, otherwise set the actual value into the table.
                    switch (dtype.getTypeClass()) {
                        case Integer:
                            stmt.getStatement().setInt(j++, TypeUtilities.toInteger(value));
                            stmt.getStatement().setNull(j++, Types.VARCHAR);
                            stmt.getStatement().setNull(j++, Types.DOUBLE);
                            break;
                        case Float:
                            stmt.getStatement().setNull(j++, Types.INTEGER);
                            stmt.getStatement().setNull(j++, Types.VARCHAR);
                            stmt.getStatement().setDouble(j++, TypeUtilities.toDouble(value));
                            break;
                        default:
                            stmt.getStatement().setNull(j++, Types.INTEGER);
                            if (value == null)
                                stmt.getStatement().setNull(j++, Types.VARCHAR);
                            else
                                stmt.getStatement().setString(j++, TypeUtilities.toStr(value));
                            stmt.getStatement().setNull(j++, Types.DOUBLE);
                            break;
                    }
                    // -1 marks a value that is not bound.
                    stmt.getStatement().setInt(j++, value instanceof BoundAlarmProperty ? ((BoundAlarmProperty)value).getBindType().intValue() : -1);
                    try {
                        stmt.execute();
                    } catch (Exception x) {
                        x.printStackTrace();
                        throw x;
                    }
                }
            }
            stmt.finish();
        } finally {
            stmt.close();
        }
    }

    protected PreparedStatement getPermissionStatment(SRConnection conn) throws SQLException {
        // This insert has four columns, bound by writePermissions in this order, the zone last.
        String query = getQuery("INS_PERMS", "INSERT INTO sqlt_perm($tagid$,$rolename$,$accessrights$,$zone$) VALUES(?,?,?,?)");
        return conn.prepareStatement(query);
    }

    /**
     * Optionally deletes the permissions of the tag with the passed id, and inserts the passed permissions.
     * @param conn the connection to delete permissions with
     * @param tagid the id of the tag to inserted permissions for
     * @param permissions the set of permissions to write
     * @param deletePrevious whether to delete all pre-existing permissions
     * @exception SQLException if there's a database error
     */
    protected void writePermissions(SRConnection conn, int tagid, TagPermissionsModel permissions, boolean deletePrevious) throws SQLException {
        if (deletePrevious)
            conn.runPrepUpdate(getQuery("DEL_PERMS", "DELETE FROM sqlt_perm WHERE $tagid$=?"), tagid);
        if (permissions == null || permissions.getAccessMap().size() == 0)
            return;
        PreparedStatement stmt = null;
        try {
            stmt = getPermissionStatment(conn);
            // A batch size of 0 is passed here.
            writePermissions(new BatchStatement(stmt, 0), tagid, permissions);
        } finally {
            DBUtilities.close(stmt);
        }
    }

    /**
     * Batch inserts a set of permissions. Has no return values.
     * @param stmt the statement to use to write to the database.
     * @param tagid the id of the tag to insert the permissions for
     * @param permissions the set of permissions to write
     * @exception SQLException if there's a database error
     */
    protected void writePermissions(BatchStatement stmt, int tagid, TagPermissionsModel permissions) throws SQLException {
        if (permissions == null || permissions.getAccessMap() == null || permissions.getAccessMap().size() == 0)
            return;

        for (Entry<ZoneRole, Boolean> e : permissions.getAccessMap().entrySet()) {
            int j = 1;
            stmt.getStatement().setInt(j++, tagid);
            stmt.getStatement().setString(j++, e.getKey().getRole());
            stmt.getStatement().setInt(j++, e.getValue() ? 1 : 0);
            if (e.getKey().getZone() == null) {
                stmt.getStatement().setNull(j++, Types.VARCHAR);
            } else
                stmt.getStatement().setString(j++, e.getKey().getZone());
            stmt.execute();
        }
    }

    /**
     * Gets the id for a scan class with the passed name from the scanclass cache.
     * Returns 0 if no scan class could be found. This searches the cache, not the database.
     */
    protected int findScid(String scName) {
        Long ret = null;
        if (scName != null) {
            synchronized (scCache) {
                for (Entry<EntityId, ScanClass> e : scCache.entrySet()) {
                    // Names are matched case-insensitively against the cache only. A scan class
                    // added in the database but not yet polled gives 0.
                    if (scName.equalsIgnoreCase(e.getValue().getName())) {
                        ret = getDBId(e.getKey());
                        break;
                    }
                }
            }
        }
        return ret == null ? 0 : ret.intValue();
    }

    /**
     * Deletes the tags with the passed ids, pausing the config poll while doing so.
     * @param tagIds the ids of the tags to delete
     */
    @Override
    public void deleteTags(Collection<EntityId> tagIds) throws Exception {
        setConfigPaused(true);
        try {
            super.deleteTags(tagIds);
        } finally {
            setConfigPaused(false);
        }
    }

    @Override
    protected void internalDeleteTag(List<EntityId> tagIds, TaskProgressUpdater updater) throws Exception {
        SRConnection conn = null;
        try {
            conn = getConnection();
            conn.setAutoCommit(false);
            deleteTagsBatch(conn, tagIds, updater);
            conn.commit();
        } catch (Exception e) {
            getLogger().error("Error deleting tags.",  e);
            DBUtilities.rollback(conn);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Deletes a list of tags from the database as a single batch
     * @param conn the connection to write with
     * @param tagIds the entity ids of tags to delete
     * @param updater an updater to set the progress of the delete operation
     */
    protected void deleteTagsBatch(SRConnection conn, List<EntityId> tagIds, TaskProgressUpdater updater) throws Exception {
        Integer id;
        PreparedStatement stmt = null;
        String delQuery = getQuery("del_tags", "UPDATE sqlt_core SET $deleted$=1, $configchange$=CURRENT_TIMESTAMP" +
                " WHERE $id$=?");
        stmt = conn.prepareStatement(delQuery);
        BatchStatement delStmt = new BatchStatement(stmt, getBatchSize());
        // Set the delete flag on the tags. The tag's configchange field is also set to the current date, which enables
        // the config poll to report them as deleted.
        try {
            for (EntityId eid : tagIds) {
                if (updater != null && updater.isCanceled())
                    throw new TaskCancellationException();
                id = ((LongEntityId)eid).getId().intValue();
                // The id is unboxed from an int, so it is never null here.
                if (id != null) {
                    delStmt.getStatement().setInt(1, id);
                    delStmt.execute();
                }
                if (updater != null)
                    updater.increment();
            }
            delStmt.finish();
        } finally {
            DBUtilities.close(stmt);
        }
    }

    // **********************
    // * Scan class methods *
    // **********************

    @Override
    public void addScanClasses(Collection<ScanClass> scanclasses) throws Exception {
        List<ScanClass> toModify = new ArrayList<ScanClass>();
        List<EntityId> toModifyIds = new ArrayList<EntityId>();
        String insQuery = getQuery("ins_sc", "INSERT INTO sqlt_sc($name$,$lorate$,$hirate$,$drivingtagpath$,$comparison$,$comparevalue$,$mode$,$execflags$,$staletimeout$,$deleted$,$configchange$) VALUES(?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)");
        String getIdQuery = getQuery("getscidforname", "SELECT $id$ FROM sqlt_sc WHERE $name$=?");

        SRConnection conn = null;
        try {
            conn = getConnection();
            for (ScanClass sc : scanclasses) {
                // An existing name is updated instead of inserted again.
                Integer id = (Integer)TypeUtilities.coerceNullSafe(conn.runScalarPrepQuery(getIdQuery, sc.getName()), Integer.class);
                if (id == null) {
                    conn.runPrepUpdate(insQuery, sc.getName(), sc.getLoRate(), sc.getHiRate(), sc.getDrivingTagPath(),
                            sc.getCompareMode().getIntValue(), sc.getCompareValue(), sc.getMode().getIntValue(),
                            sc.getExecutionFlags().rawValue(), sc.getStaleTimeout(), 0);
                } else {
                    toModify.add(sc);
                    toModifyIds.add(new LongEntityId(id.longValue()));
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
        if (toModify.size() > 0) {
            for (int i=0; i<toModify.size(); i++) {
                modifyScanClass(toModifyIds.get(i), toModify.get(i));
            }
        }
    }

    @Override
    public void modifyScanClass(EntityId scanclassId, ScanClass newDefinition)
            throws Exception {
        if (scanclassId == null || newDefinition == null)
            return;
        String updQuery = getQuery("upd_sc", "UPDATE sqlt_sc " +
                "SET $name$=?,$lorate$=?,$hirate$=?,$drivingtagpath$=?," +
                "$comparison$=?,$comparevalue$=?,$mode$=?,$staletimeout$=?," +
                "$deleted$=?,$execflags$=?,$configchange$=CURRENT_TIMESTAMP " +
                "WHERE $id$=?");

        SRConnection conn = null;
        try {
            conn = getConnection();
            Integer id = ((LongEntityId)scanclassId).getId().intValue();
            ScanClass sc = newDefinition;
            if (id != null) {
                conn.runPrepUpdate(updQuery, sc.getName(), sc.getLoRate(), sc.getHiRate(), sc.getDrivingTagPath(),
                        sc.getCompareMode().getIntValue(), sc.getCompareValue(), sc.getMode().getIntValue(),
                        sc.getStaleTimeout(), 0, sc.getExecutionFlags().rawValue(), id);
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    public void deleteScanClasses(Collection<EntityId> scanclassIds) {
        if (scanclassIds == null || scanclassIds.size() == 0)
            return;
        String query = getQuery("del_sc", "UPDATE sqlt_sc SET $deleted$=1, $configchange$=CURRENT_TIMESTAMP WHERE $id$=?");
        Integer id;
        SRConnection conn = null;
        try {
            conn = getConnection();
            for (EntityId eid : scanclassIds) {
                id = ((LongEntityId)eid).getId().intValue();
                if (id != null) {
                    conn.runPrepUpdate(query, id);
                }
            }
        } catch (Exception e) {
            log.error("Error deleting scan class.", e);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /** Generates a list of table objects that are used to verify the current schema. */
    protected List<DBTableSchema> getRequiredTables() {
        List<DBTableSchema> ret = new ArrayList<DBTableSchema>();
        DBTranslator translator = getDatasource().getTranslator();
        DBTableSchema schema = new DBTableSchema("sqlt_core", translator);
        // Table used to store all tag config and tag values
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey)); // Must be integer auto increment
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
        schema.addRequiredColumn("path", DataType.String, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("drivername", DataType.String, null);
        schema.addRequiredColumn("tagtype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("datatype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("enabled", DataType.Boolean, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("accessrights", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("scanclass", DataType.Int4, null);
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("datevalue", DataType.DateTime, null);
        schema.addRequiredColumn("dataintegrity", DataType.Int4, null);
        schema.addRequiredColumn("deleted", DataType.Boolean, null);
        schema.addRequiredColumn("valuechange", DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("configchange", DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        ret.add(schema);

        // Table used to store non-intrinsic properties for tags
        schema = new DBTableSchema("sqlt_meta", translator);
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("intval", DataType.Int8, null);
        schema.addRequiredColumn("floatval", DataType.Float8, null);
        schema.addRequiredColumn("stringval", DataType.String, null);
        ret.add(schema);

        // Stores information about scan classes in use
        schema = new DBTableSchema("sqlt_sc", translator);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("lorate", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("hirate", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("drivingtagpath", DataType.String, null);
        schema.addRequiredColumn("comparison", DataType.Int4, null);
        schema.addRequiredColumn("comparevalue", DataType.Float8, null);
        schema.addRequiredColumn("mode", DataType.Int4, null);
        // Execution flags is a bitwise field.
        schema.addRequiredColumn("execflags", DataType.Int4, null);
        schema.addRequiredColumn("staletimeout", DataType.Int4, null);
        schema.addRequiredColumn("leaseexpire", DataType.DateTime, null);
        schema.addRequiredColumn("configchange", DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("deleted", DataType.Boolean, null);
        ret.add(schema);

        // SCI stands for ScanClass instance. Contains information about the last execution of a scan class on a particular
        // SQLTags driver.
        schema = new DBTableSchema("sqlt_sci", translator);
        schema.addRequiredColumn("sc_id", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("drivername", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("lastexec", DataType.DateTime, null);
        schema.addRequiredColumn("lastexecrate", DataType.Int4, null);
        schema.addRequiredColumn("lastexecduration", DataType.Int4, null);
        schema.addRequiredColumn("lastexecopcwrites", DataType.Int4, null);
        schema.addRequiredColumn("lastexecopcreads", DataType.Int4, null);
        schema.addRequiredColumn("lastexecdbwrites", DataType.Int4, null);
        schema.addRequiredColumn("lastexecdbreads", DataType.Int4, null);
        schema.addRequiredColumn("lastexecdelay", DataType.Int4, null);
        schema.addRequiredColumn("avgexecduration", DataType.Int4, null);
        schema.addRequiredColumn("execcount", DataType.Int4, null);
        schema.addRequiredColumn("nextexec", DataType.DateTime, null);
        ret.add(schema);

        // Table storing user data for write requests.
        schema = new DBTableSchema("sqlt_wq", translator);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("datevalue", DataType.DateTime, null);
        // This column is used to indicate which values should be read from the intvalue, floatvalue, etc value columns
        schema.addRequiredColumn("typeclass", DataType.Int4, null);
        // Property name is only important if it is not null or "Value"
        schema.addRequiredColumn("propname", DataType.String, null);
        schema.addRequiredColumn("responsecode", DataType.Int4, null);
        schema.addRequiredColumn("responsemsg", DataType.String, null);
        // For garbage collection, we record the time that write requests are created here
        schema.addRequiredColumn("t_stamp", DataType.DateTime, null);
        ret.add(schema);

        // Create table to store alarms
        schema = new DBTableSchema("sqlt_alarm", translator);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("name", DataType.String, null);
        ret.add(schema);

        // Create the alarm state meta table that contains all other state properties
        schema = new DBTableSchema("sqlt_alarm_meta", translator);
        schema.addRequiredColumn("alarmid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("name", DataType.String, null);
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("bindtype", DataType.Int4, null);
        ret.add(schema);

        // Tag permissions
        schema = new DBTableSchema("sqlt_perm", translator);
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("rolename", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("zone", DataType.String, null);
        schema.addRequiredColumn("accessrights", DataType.Int4, null);
        ret.add(schema);

        schema = new DBTableSchema("sqlt_drv", translator);
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("ipaddr", DataType.String, null);
        schema.addRequiredColumn("port", DataType.Int4, null);
        // Schema version of the driver, checked on startup.
        schema.addRequiredColumn("version", DataType.Int4, null);
        ret.add(schema);

        // Table for storing error messages globally. This table is for error messages that are not found in the other
        // tables.
        schema = new DBTableSchema("sqlt_err", translator);
        schema.addRequiredColumn("objectid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("objecttype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("lifecycleid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("msgtype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("errormsg", DataType.String, null);
        schema.addRequiredColumn("stack", DataType.String, null);
        schema.addRequiredColumn("t_stamp", DataType.DateTime, null);
        ret.add(schema);

        // A table to contain all event handling scripts for tags.
        schema = new DBTableSchema("sqlt_tagevents", translator);
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("eventid", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("eventscript", DataType.Text, null);
        schema.addRequiredColumn("enabled", DataType.Boolean, null);
        ret.add(schema);

        return ret;
    }

    protected void runTableVerification() {
        boolean reschedule = false;
        if (!isDatasourceAvailable()) {
            if (getLogger().isDebugEnabled())
                getLogger().debug(String.format("Database connection '%s' for tag provider '%s' is not available. Will try to start again in 30 seconds.",
                    getDataSource(), getManagerName()));
            reschedule = true;
        } else {
            // Verify the tables
            try {
                verifyTables(true);
                // The flag is set before the driver table update and version check. A failure in
                // those still clears it.
                tablesVerified = true;
                updateDriverTable();
                checkVersion();
            } catch (Exception e) {
                tablesVerified = false;
                getLogger().warn("Tag tables not available.", e);
                setErrored(true, e);
                reschedule = true;
            }
        }
        if (reschedule) {
            // Retries every 30 seconds until verification succeeds. Errors thrown by the retry are
            // swallowed.
            getGatewayContext().getExecutionManager().executeOnce(new Runnable() {
                @Override
                public void run() {
                    try {
                        runTableVerification();
                    } catch (Exception e) { }
                }
            }, 30, TimeUnit.SECONDS);
        }
    }

    /**
     * Verifies the state of necessary database objects and creates them if they do not exist
     * @param createIfAbsent if {@code true}, all missing tables will be created.
     * @exception Exception if there's an error during verification.
     */
    protected final void verifyTables(boolean createIfAbsent) throws Exception {
        SRConnection conn = null;
        List<DBTableSchema> tables = getRequiredTables();
        try {
            conn = getConnection();
            for (DBTableSchema table : tables) {
                if (createIfAbsent){
                    table.verifyAndUpdate(conn);
                } else {
                    TableState s = table.refreshTableState(conn);
                    if (!s.getTableExists()) {
                        throw new Exception(String.format("Tag table '%s' does not exist. This table should be created by the external Tag driver.",
                                table.getTableName()));
                    }
                    if (s.getMissingColumns().size() > 0) {
                        throw new Exception(String.format("Table '%s' is missing necessary columns.",
                                table.getTableName()));
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    protected void checkVersion() {
        SRConnection conn = null;
        try {
            conn = getConnection();
            // A missing driver row makes toInteger return null, and unboxing it throws. That is
            // caught below, and the upgrade is retried on the next start.
            int version = TypeUtilities.toInteger(conn.runScalarPrepQuery(getQuery("SEL_VERSION", "SELECT $version$ FROM sqlt_drv WHERE $name$=?"), driverName));
            if (version < 1) {
                // Convert legacy alerts into alarm configurations.
                upgradeAlerts();
                conn.runPrepUpdate(getQuery("UPD_VERSION", "UPDATE sqlt_drv SET $version$=? WHERE $name$=?"), 1, driverName);
            }
        } catch (Exception e) {
            getLogger().error("Error upgrading external provider schema. Will attempt again the next time that the provider starts.", e);
        } finally {
            DBUtilities.close(conn);
        }
    }

    private String browseIpAddress = "";
    private int browsePort = 0;

    public void setDriverInformation(String ipAddress, int port) {
        this.browseIpAddress = ipAddress;
        this.browsePort = port;
        if (running)
            updateDriverTable();
    }

    protected void updateDriverTable() {
        if (!isDriving)
            return;
        SRConnection conn = null;
        try {
            conn = getConnection();
            // An update is tried first, with an insert as a fallback when no row matched.
            int cnt = conn.runPrepUpdate(getQuery("drv_upd","UPDATE sqlt_drv SET $ipaddr$=?, $port$=? WHERE $name$=?"),
                    browseIpAddress, browsePort, driverName);
            if (cnt == 0) {
                conn.runPrepUpdate(getQuery("drv_ins",
                        "INSERT INTO sqlt_drv($name$, $ipaddr$,$port$) values(?,?,?)"), driverName, browseIpAddress, browsePort);
            }
        } catch (FaultedDatabaseConnectionException fde) {
            if (log.isDebugEnabled())
                log.debug("Cannot update driver table, datasource is faulted.");
        } catch (Exception e) {
            log.error("Error updating driver table.", e);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /** Returns a list of lease change events that are to be applied to provider scan classes */
    protected List<LeaseInfo> loadLeaseChanges() {
        List<LeaseInfo> retList = new ArrayList<LeaseInfo>();
        Dataset resultSet = null;
        SRConnection conn = null;
        try {
            conn = getConnection();
            String query = getQuery("load_leasechange", "SELECT $id$, $leaseexpire$ FROM sqlt_sc WHERE $mode$=" + ScanClassMode.Leased.getIntValue() + "");
            resultSet = conn.runPrepQuery(query);
            if (resultSet == null || resultSet.getRowCount() <= 0)
                return retList;

            Timestamp dbNow = conn.getCurrentDatabaseTime();
            long sysNow = System.currentTimeMillis();
            for (int i=0; i<resultSet.getRowCount(); i++) {
                int j = 0;
                Long scId = TypeUtilities.toLong(resultSet.getValueAt(i, j++));
                Date expir = TypeUtilities.toDate(resultSet.getValueAt(i, j++));
                String scName = getSCName(new LongEntityId(scId));
                // Lease expiry is converted from database time to gateway time by its offset. For
                // example, a lease that expires 4,000 ms after database now becomes gateway now
                // plus 4,000. Expired leases are left out.
                long offset = expir.getTime() - dbNow.getTime();
                if (scName != null && offset > 0)
                    retList.add(new LeaseInfo(scName, sysNow + offset));
            }
        } catch (Exception e) {
            getLogger().error("Error loading scan class lease information.", e);
        } finally {
            DBUtilities.close(conn);
        }
        return retList;
    }

    /** Extends scan class leases if it is time to do so */
    protected void processScanClassLeases() {
        // Leases are extended every 2,500 ms by 10,000 ms. That gives four chances to renew before
        // a lease expires.
        if (System.currentTimeMillis() - lastLeaseExtension > LEASE_UPDATE_WRITE_CYCLE) {
            String query = getQuery("extend_leases", "UPDATE sqlt_sc SET $leaseexpire$=? WHERE $id$=?");

            // The lease is based on the current poll's database time, not the gateway clock.
            Timestamp expTs = new Timestamp(getCurrentUpdateDate().getTime() + LEASE_EXTENSION_PERIOD);
            SRConnection conn = null;
            try {
                conn = getConnection();
                synchronized (leasedSCs) {
                    // Extend the lease on each scan class.
                    for (Integer id : leasedSCs) {
                        try {
                            if (id != null)
                                conn.runPrepUpdate(query, expTs, id);
                        } catch (SQLException e) {
                            getLogger().error("Error extending scan class lease.", e);
                        }
                    }
                    lastLeaseExtension = System.currentTimeMillis();
                }
            } catch (SQLException ex) {
                getLogger().error("Error processing scan class leases.", ex);
            } finally {
                DBUtilities.close(conn);
            }
        }
    }

    // The ids of the currently leased scan classes
    private Set<Integer> leasedSCs = new HashSet<Integer>();
    private long lastLeaseExtension = 0;

    /**
     * Takes a set of changed leased scan class entity ids, and results an extension in lease
     * processing if the set of leased scan class ids have changed.
     * @param scanClasseIds the new combined set of scan classes being leased by other tag stores
     */
    public void updateLeasedScanclassSet(Collection<EntityId> scanClasseIds) {
        if (scanClasseIds == null)
            return;
        Set<Integer> leasedIDs = new HashSet<Integer>();
        for (EntityId eid : scanClasseIds) {
            if (eid != null)
                leasedIDs.add(((LongEntityId)eid).getId().intValue());
        }
        // See if the keys have changed
        synchronized (leasedSCs) {
            if (!leasedSCs.equals(leasedIDs)) {
                leasedSCs.clear();
                leasedSCs.addAll(leasedIDs);
                // Resetting the timer forces an extension on the next poll after the set changes.
                lastLeaseExtension = 0;
            }
        }
    }

    /**
     * Checks the sqlt_drv table for all managed sqltags drivers monitored by this tag provider and produces a map of the
     * results. Drivers without a name are skipped.
     * @return a map of driver name to driver information objects.
     */
    public Map<String, DriverInformation> readDriverInformation() {
        SRConnection conn = null;
        Map<String, DriverInformation> ret = new HashMap<String, DriverInformation>();
        try {
            conn = getConnection();
            Dataset data = conn.runQuery(getQuery("drv_read", "SELECT $name$, $ipaddr$, $port$ FROM sqlt_drv"));
            for (int i=0; data != null && i<data.getRowCount(); i++) {
                String name = (String)data.getValueAt(i, 0);
                if (name != null) {
                    DriverInformation d = new DriverInformation();
                    d.setName(name);
                    d.setIpAddr((String)data.getValueAt(i, 1));
                    d.setPort(TypeUtilities.toInteger(data.getValueAt(i, 2)));
                    // Keys are lowercased to match the lowercased driverName.
                    ret.put(d.getName().toLowerCase(), d);
                }
            }
        } catch (Exception e) {
            getLogger().error("Error reading driver information", e);
        } finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    /**
     *  Cleanup the provider tables by removing any records that are no longer needed-
     *  This includes all write queue entries that are older than the cleanup cycle.
     */
    protected void cleanupTables() throws Exception {
        String delQuery = getQuery("prov_wq_cleanup", "DELETE FROM sqlt_wq WHERE $t_stamp$<=?");
        Timestamp dbTime = null, deleteTime = null;
        SRConnection conn = null;
        try {
            conn = getConnection();
            dbTime = conn.getCurrentDatabaseTime();
            // Write queue rows older than one cleanup cycle, measured in database time, are
            // deleted.
            deleteTime = new Timestamp(dbTime.getTime() - CLEANUP_CYCLE);
            try {
                conn.runPrepUpdate(delQuery, deleteTime);
            } catch (Exception e) {
                getLogger().error("Error cleaning up write queue table.", e);
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Converts the legacy alert properties and alert states of this driver's tags into alarm configurations.
     * @throws Exception if there's an error during the upgrade
     */
    protected void upgradeAlerts() throws Exception {
        SRConnection conn = null;
        try {
            String tagPropQuery = getQuery("read_alert_tp_upg", "SELECT m.$tagid$, m.$name$, m.$stringval$, m.$intval$, m.$floatval$ FROM sqlt_meta m, sqlt_core t WHERE m.$tagid$=t.$id$ and t.$drivername$=? and m.$name$ like 'Alert%'");
            String alertStateQuery = getQuery("read_alertstates_upg", "SELECT a.$tagid$, a.$statename$, a.$severity$, a.$low$, a.$high$, a.$flags$, a.$lotagpath$, a.$hitagpath$, a.$timedeadband$, a.$timedbunits$ FROM sqlt_as a, sqlt_core t WHERE a.$tagid$=t.$id$ and t.$drivername$=? ORDER BY a.$tagid$ ASC");
            DataTypeClass dtc;
            conn = getConnection();
            // The whole upgrade is one transaction. Any failure rolls it back and rethrows.
            conn.setAutoCommit(false);
            Map<Integer, LegacyAlertInfo> legacyAlerts = new HashMap<Integer, LegacyAlertInfo>();
            LegacyAlertInfo info;

            Dataset resultSet;
            MultiTypeValue mtv;
            Integer tagId;
            String propName;
            TagProp prop;
            // Read all of the alert properties that are stored as tag properties
            resultSet = conn.runPrepQuery(tagPropQuery, driverName);
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                propName = TypeUtilities.toStr(resultSet.getValueAt(i, 1));
                if (propName != null && propName.length() > 0) {
                    mtv = new MultiTypeValue((Long) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), Long.class),
                            (Double) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Double.class),
                            (String) TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), String.class), null);
                    prop = TagProp.getProp(propName);
                    if (prop != null) {
                        // Special interpretation cases
                        if (prop == TagProp.Value)
                            dtc = null;
                        else
                            dtc = prop.getTypeClass();
                        // Get the temporary alert information object to store alarm states in, instantiating it if it does not yet exist.
                        info  = legacyAlerts.get(tagId);
                        if (info == null) {
                            // Create an alert for the tag
                            info = new LegacyAlertInfo(tagId.longValue(), null);
                            legacyAlerts.put(tagId, info);
                        }
                        info.addProperty(prop, mtv.getBestGuess());
                    }
                }
            }
            
            resultSet = conn.runPrepQuery(alertStateQuery, driverName);
            for (int i=0; resultSet != null && i<resultSet.getRowCount(); i++) {
                int col = 0;
                tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String stateName = TypeUtilities.toString(resultSet.getValueAt(i, col++));
                // Alert states are kept only for tags that also had Alert properties.
                info = tagId == null ? null : legacyAlerts.get(tagId);
                if (info == null || stateName == null)
                    continue;
                AlarmState state = new AlarmState(stateName);
                state.setSeverity(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));
                state.setLoLimit(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                state.setHiLimit(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                state.setFlags(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));
                state.setLoTagPath(TypeUtilities.toString(resultSet.getValueAt(i, col++)));
                state.setHiTagPath(TypeUtilities.toString(resultSet.getValueAt(i, col++)));
                state.setTimeDeadband(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                state.setTimeDeadbandUnits(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));
                info.addState(state);
            }
            // Now convert all of the alert states into alarm state storage.
            AlarmConfiguration config;
            for (Entry<Integer, LegacyAlertInfo> e : legacyAlerts.entrySet()) {
                // The following line creates alarm state objects, and adds values to them based on the set properties
                // in the alert object.
                config = e.getValue().buildConfig();
                if (config != null)
                    storeAlarmConfiguration(conn, e.getKey().longValue(), config, null, false);
            }
            conn.commit();
        } catch (Exception e) {
            DBUtilities.rollback(conn);
            throw e;
        } finally {
            DBUtilities.close(conn);
        }
    }

    // ***********************
    // * External Tag Writes *
    // ***********************
    
    /**
     * Write a list of write tasks to the external provider. Blocks until a result is found
     * for each and every write request, or the job expires.
     * @param tasks the write tasks to run
     */
    public void writeAgainstExternalProvider(List<TagWriteTask> tasks) {
        WriteJob job = new WriteJob(tasks);
        synchronized (job.monitor) {
            job.start();
            while (!job.isFinished() && !job.checkExpired()) {
                try {
                    // The wait is short and bounded, so expiry is checked every 250 ms even
                    // without a notify.
                    job.monitor.wait(WRITE_CYCLE_WAIT_TIME);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Inserts all write requests of the job into the write table, and sets a bad result
     * on the requests that could not be inserted.
     */
    protected void insertInWriteTable(WriteJob job) {
        SRConnection conn = null;
        PreparedStatement stmt = null;
        String query = getQuery("ins_write_job", "INSERT INTO sqlt_wq($tagid$,$intvalue$,$floatvalue$,$stringvalue$," +
                "$datevalue$,$responsecode$,$t_stamp$,$typeclass$,$propname$) VALUES(?,?,?,?,?,2,CURRENT_TIMESTAMP,?,?)");

        try {
            try {
                conn = getConnection();
                stmt = conn.prepareStatmentForGeneratedKeys(query);
            } catch (Exception e) {
                getLogger().error("Error opening connection to insert write jobs.", e);
                QualityCode eq = QualityUtils.makeInternalError(e);
                job.setAllResults(eq);
                return;
            }
            
            if (conn != null && stmt != null) {
                for (TagWriteTask t : job.getTasks()) {                
                    try {
                        int j = 1;
                        DataTypeClass valType = t.getProperty() == TagProp.Value ? t.getTypeClass() : t.getProperty().getTypeClass();
                        stmt.setInt(j++, ((LongEntityId)t.getTagId()).getId().intValue());
                        switch (valType) {
                            case Integer:
                                stmt.setLong(j++, TypeUtilities.toLong(t.getValue()));
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setNull(j++, Types.TIMESTAMP);
                                break;
                            case Float:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setDouble(j++, TypeUtilities.toDouble(t.getValue()));
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setNull(j++, Types.TIMESTAMP);
                                break;
                            case String:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setString(j++, TypeUtilities.toString(t.getValue()));
                                stmt.setNull(j++, Types.TIMESTAMP);
                                break;
                            case DateTime:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setTimestamp(j++, new Timestamp(TypeUtilities.toDate(t.getValue()).getTime()));
                                break;
                        }
                        stmt.setInt(j++, valType.getIntValue());
                        if (t.getProperty() == null)
                            stmt.setNull(j++, Types.VARCHAR);
                        else
                            stmt.setString(j++, t.getProperty().name());
                        stmt.execute();
                        Integer key = conn.fetchGeneratedKey(stmt, "sqlt_wq", "id");
                        // A null key throws here on unboxing. That is caught below and set as an
                        // internal error result.
                        if (key != 0) {
                            t.setId(key);
                            writeMap.put(key, t);
                        } else {
                            t.setResult(QualityUtils.derive(QualityCode.Bad_Failure, LocalizedString.createRaw("Could not retrieve task ID from database.")));
                        }
                    } catch (Exception e) {
                        getLogger().error("Error inserting write job into database.", e);
                        t.setResult(QualityUtils.makeInternalError(e));
                    }
                }
            }
        } finally {
            DBUtilities.close(conn, stmt);
        }
    }


    /**
     * Checks for any recently modified entries in the write table.
     */
    protected void readExternalWriteResults() {
        // Don't do anything if there are no requested write tasks
        if (writeMap.size() == 0)
            return;
        // Any row with a response code other than 2 has been answered. Only ids this store is
        // tracking are handled and deleted.
        String query = getQuery("prov_read_wq", "SELECT $id$, $responsecode$, $responsemsg$ FROM sqlt_wq WHERE $responsecode$<>2");
        String delQuery = getQuery("prov_wq_delete", "DELETE FROM sqlt_wq WHERE $id$=?");
        Set<Integer> toDelete = new HashSet<Integer>();
        SRConnection conn = null;
        Integer writeId;
        Integer resCode;
        String resMsg;
        TagWriteTask task;
        try {
            try {
                conn = getConnection();
                Dataset data = conn.runQuery(query);
                for (int i=0; i<data.getRowCount(); i++) {
                    writeId = (Integer)data.getValueAt(i, 0);
                    resCode = (Integer)data.getValueAt(i, 1);
                    resMsg = (String)data.getValueAt(i, 2);
                    if (writeId != null) {
                        task = writeMap.remove(writeId);
                        if (task != null) {
                            toDelete.add(writeId);
                            // A null response code throws on unboxing and ends processing of the
                            // rows that follow.
                            task.setResult(resCode.intValue() == WriteResponse.SUCCESS.getIntValue() ? QualityCode.Good :
                                    QualityUtils.derive(QualityCode.Bad_Failure, LocalizedString.createRaw(resMsg)));
                        }
                    }
                }
            } catch (SQLException e) {
                getLogger().error("Error processing write table.",  e);
            }
            try {
                for (Integer id : toDelete) {
                    conn.runPrepUpdate(delQuery, id);
                }
            } catch (SQLException e) {
                getLogger().error("Error deleting old jobs from write table.",  e);
            }
        } finally {
            DBUtilities.close(conn);
        }
    }


    /** Encapsulates a write job. The list of tasks is not synchronized. */
    protected class WriteJob {
        public Object monitor = new Object();
        // The time when the job was inserted into the database for write queries
        public long startTime;
        List<TagWriteTask> tasks;
        int doneCount = 0;

        public WriteJob(List<TagWriteTask> tasks) {
            if (tasks == null)
                throw new IllegalArgumentException("NULL write task set");
            this.tasks = tasks;
            for (TagWriteTask t : tasks) {
                t.setOwner(this);
            }
        }

        public List<TagWriteTask> getTasks() {
            return tasks;
        }

        public boolean isFinished() {
            // The job is finished when every task has set its result, in any way.
            return doneCount == tasks.size();
        }

        protected void notifyDone(TagWriteTask task) {
            synchronized (monitor) {
                doneCount++;
                // Result setters for a task share the owner's monitor, so doneCount is updated
                // under it.
                writeMap.remove(task.getId());
                if (isFinished())
                    monitor.notify();
            }
        }

        public void setAllResults(QualityCode result) {
            for (TagWriteTask t : tasks) {
                t.setResult(result);
            }
        }

        public void start() {
            // startTime is set after the insert, so expiry counts from when the rows are queued.
            insertInWriteTable(this);
            startTime = System.currentTimeMillis();
        }

        public boolean checkExpired() {
            if (System.currentTimeMillis() - startTime > WRITE_TIMEOUT) {
                // Expiry finishes only the tasks still pending. Tasks already finished ignore the
                // new result.
                setAllResults(QualityCode.Error_TimeoutExpired);
                return true;
            }
            return false;
        }
    }

    public static class TagWriteTask {
        // The write job that this task belongs to.
        private WriteJob owner;
        // The id of the tag to write.
        private EntityId tagId;
        // The value to write to the database.
        private AsyncWriteRequest<TagPath> value;
        // The id of the object in the write table
        private Integer dbId;
        // The scalar data type to write.
        private DataTypeClass dTypeClass;
        private boolean finished = false;

        public TagWriteTask(EntityId id, AsyncWriteRequest<TagPath> value, DataTypeClass dtypeClass) {
            this.tagId = id;
            this.value = value;
            this.dTypeClass = dtypeClass;
        }

        protected void setOwner(WriteJob owner) {
            this.owner = owner;
        }

        public Object getValue() {
            return value.getValue();
        }

        public TagProp getProperty() {
            return value.getTarget().getProperty();
        }

        public DataTypeClass getTypeClass() {
            return dTypeClass;
        }

        public Integer getId() {
            return dbId;
        }

        public void setId(Integer value) {
            this.dbId = value;
        }

        public EntityId getTagId() {
            return tagId;
        }

        public void setResult(QualityCode value) {
            // Only the first result is kept. Later timeouts or database answers are ignored.
            synchronized (this) {
                if (finished)
                    return;
                this.value.setResult(value);
                finished = true;
            }
            owner.notifyDone(this);
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Represents an individual result of a sqlt_wq write operation.
     */
    protected class DBWriteResult {
        private final Integer opId;
        private final QualityCode res;

        public DBWriteResult(Integer opId, QualityCode res) {
            this.opId = opId;
            this.res = res;
        }

        public Integer getOpId() {
            return opId;
        }

        public QualityCode getWriteResult() {
            return res;
        }
    }

    /**
     * A write operation that passes write requests from the write queue to the write handler
     * and saves the results.
     */
    protected class SqlTWriteOperation implements Runnable {
        private List<DBWriteRequest> req;

        public SqlTWriteOperation(List<DBWriteRequest> requests) {
            this.req = requests;
        }

        @Override
        public void run() {
            List<QualityCode> res;
            List<DBWriteResult> toSave;
            try {
                DBWriteHandler handler = getWriteHandler();
                if (handler != null) {
                    res = handler.processExternalWriteRequests(req);
                    toSave = new ArrayList<DBWriteResult>(req.size());
                    for (int i=0; i<req.size(); i++) {
                        // Results are matched to requests by index. A null result leaves that
                        // request pending in the table.
                        if (res.get(i) != null)
                            toSave.add(new DBWriteResult(req.get(i).getOpId(), res.get(i)));
                    }
                } else {
                    return;
                }
                saveWriteResults(toSave);
            } catch (Exception e) {
                getLogger().error("Error running write operation.", e);
            }
        }
    }
}
