/*
 * Keeps a tag provider's configuration, values, scan classes, alarms, permissions and write
 * requests in a set of sqlt_ database tables, and keeps an in-memory view in step with them by
 * polling. A scheduled PollRunner calls configPoll, which captures the database clock and reads
 * everything stamped since the last window: scan classes, then tags, then value changes and other
 * drivers' scan class statistics. It hands the results to the base class and the listeners,
 * deletions before additions. Tag edits write rows restamped with configchange and pause the
 * window while they run, so the next poll reads them back. A driving store also reads lease
 * expirations and pending write requests and publishes its own statistics, while
 * writeAgainstExternalProvider queues writes for another driver and blocks until results come back
 * or time runs out.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.MapMaker;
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
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityUtils;
import com.garvozo.ignition.common.sqltags.BasicTagPermissions;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.AlarmState;
import com.garvozo.ignition.common.sqltags.model.MultiTypeValue;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.ErrorLifecycle;
import com.garvozo.ignition.common.sqltags.model.types.ErrorSeverity;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.sqltags.scanclasses.ScanClassDefinition;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.sqltags.udt.ComplexTagDiff;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.FaultedDatabaseConnectionException;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.db.schema.TableState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.DriverInformation;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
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
import com.garvozo.ignition.gateway.sqltags.scanclasses.BasicScanClassInstance;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.Multikey;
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
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Database-backed tag store: the base class supplies the manager name, logger, error state, change
 * notification and the delete entry point, while this class does all SQL against the sqlt_ tables
 * and tracks changes by timestamp windows.
 */
public class DBTagStore extends AbstractTagStore {

    /**
     * Minimum gap, in ms, between lease extension rounds in processScanClassLeases; a poll that
     * comes sooner leaves the leases alone.
     */
    protected static final int LEASE_UPDATE_WRITE_CYCLE = 2500;
    /**
     * How far, in ms, past the database time captured at poll start each extended lease expires.
     */
    protected static final int LEASE_EXTENSION_PERIOD = 10000;
    /**
     * Milliseconds a WriteJob may wait after its rows are inserted before checkExpired gives every
     * unfinished task a timeout result.
     */
    protected static final int WRITE_TIMEOUT = 10000;
    /**
     * Longest single wait, in ms, on a WriteJob monitor before writeAgainstExternalProvider checks
     * again for completion or expiry.
     */
    protected static final int WRITE_CYCLE_WAIT_TIME = 250;
    /**
     * Ten minutes in ms: both how often configPoll runs cleanupTables and how old a write queue
     * row must be for cleanupTables to delete it.
     */
    protected static final int CLEANUP_CYCLE = 600000;

    // Parameters are used for IN statements.
    protected static final int MAX_PARAMETERS = 1000; // Whenever you use an IN, split the set into chunks of 1000 elements or smaller

    /**
     * Pending external writes keyed by their generated sqlt_wq row id; filled by
     * insertInWriteTable, emptied by readExternalWriteResults and WriteJob.notifyDone. Wrapped as
     * a synchronized map in the constructor because the waiting writer thread and the poll thread
     * both change it.
     */
    private Map<Integer, TagWriteTask> writeMap;

    /**
     * Database ids of scan classes whose leases this store keeps extending; replaced by
     * updateLeasedScanclassSet and read by processScanClassLeases, both while holding a lock on
     * the set itself.
     */
    private Set<Integer> leasedSCs = new HashSet<Integer>();

    /**
     * Wall-clock ms of the last lease extension round; a value of 0 makes the next poll extend at
     * once.
     */
    private long lastLeaseExtension = 0;

    // list of lease listeners notified when leases are updated
    private final List<LeaseEventListener> leaseListeners = Collections.synchronizedList(new ArrayList<LeaseEventListener>());

    /**
     * Tag definitions by entity id, built as a computing map so a lookup of an absent id loads it
     * from the database through loadDefinition and keeps the result.
     */
    private Map<EntityId, TagDefinition> tagDefCache = null;

    /**
     * Scan classes loaded by loadScanClasses, by entity id; every access locks on the map, and tag
     * loads turn scan class ids into names through it.
     */
    private Map<EntityId, ScanClass> scCache = null;

    /**
     * Value writes held back while the datasource is faulted, keyed by TagPropertyValue.HashKey so
     * an entry with an equal key replaces the earlier one; guarded by locking on the map itself.
     */
    private Map<TagPropertyValue.HashKey, TagPropertyValue> valuesToWrite = new HashMap<TagPropertyValue.HashKey, TagPropertyValue>();

    /**
     * Name of the connection from which the provider will read tag information.
     */
    private String dataSource;

    /**
     * Lower-cased in the constructor; identifies this store's rows in sqlt_drv and sqlt_sci and,
     * when driving, excludes its own rows from value and statistics reads.
     */
    private String driverName;

    /**
     * Set only after runTableVerification succeeds; configPoll does nothing while it is false and
     * clears it after an unexpected poll failure.
     */
    protected boolean tablesVerified = false;

    /**
     * True between startup and shutdown; setConfigPoll and setDriverInformation only touch the
     * scheduler or the database while it is set.
     */
    private boolean running = false;

    // browse info
    private String browseIpAddress = "";
    /**
     * Port written with browseIpAddress to this driver's sqlt_drv row by updateDriverTable; 0
     * until setDriverInformation is called.
     */
    private int browsePort = 0;

    // caching for queries
    QueryCache qc;

    // stores the id of the last write queue entry loaded for the driver.
    int lastWriteQueueId = -1;

    // stores last tag update date. Using a database timestamp guarantees that all updates we
    // miss will have a stamp greater than this date
    Timestamp lastUpdate = new Timestamp(0);

    // stores the last update date. This current date is guaranteed to be BEFORE all updates made
    // while this period is active.
    Timestamp currentUpdate;

    long lastCleanup = 0;

    // allows the poll to pick up updates that may have happened by other processes
    // recently without the date stamps they're given. Set this to the max delta off
    // you think might exist between nodes.
    int pollOverlap = 0;

    // in ms, how often to reload tags
    int pollRate = 500;

    // if true, temporarily prevents the last updated tracking values from being changed
    boolean configPaused = false;

    // true if this tag store is responsible for driving the tag provider.
    boolean isDriving = false;

    // interface used to pull in external write requests.
    DBWriteHandler writeHandler = null;

    // interface used to update local tags from external values
    DBValueUpdateListener valueListener = null;

    // interface used to funnel info abouts scan classes on other gateways to the local scan classes.
    ExternalScanclassUpdateListener scListener = null;

    // log to log out external tag status
    Logger exTagLog;

    /**
     * Same filter as the non-driving query in getTagValueReadQuery: rows whose value changed after
     * the window start but whose configuration did not.
     */
    protected static final String BASE_VALUE_READ_QUERY = "SELECT $id$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$ FROM sqlt_core " +
                                       "WHERE $valuechange$>? and $configchange$<?";

    /**
     * Creates a tag store backed by the tables of the given database connection.
     *
     * @param context the gateway context, used to access the manager
     * @param managerName the parent manager
     * @param dataSource the name of the database connection
     * @param pollRate how often, in ms, the configuration is polled
     * @param pollOverlap the overlap, in ms, applied to the last update date when polling
     * @param isDriving if true, this is the actual driving provider.
     * @param driverName the driver name associated with this provider; the manager name is used if null
     */
    public DBTagStore(GatewayContext context, String managerName, String dataSource, int pollRate, int pollOverlap, boolean isDriving, String driverName) {
        // The base class is set up first because getManagerName, used below as the driver name
        // fallback, comes from it.
        super(managerName, context);

        // Guava computing map: get on a missing key calls loadDefinition and caches what it
        // returns, so getDefinition needs no explicit miss handling.
        tagDefCache = new MapMaker().makeComputingMap(new Function<EntityId, TagDefinition>() {
            public TagDefinition apply(EntityId from) {
                return loadDefinition(from);
            }
        });

        this.driverName = driverName;
        this.isDriving = isDriving;

        // A null driver name falls back to the manager name; either way it is then lower-cased, so
        // a manager named 'Plant' gives driver name 'plant'.
        if(driverName == null) {
            this.driverName = getManagerName();
        }

        this.driverName = this.driverName.toLowerCase();

        this.dataSource = dataSource;

        this.pollRate = pollRate;
        this.pollOverlap = pollOverlap;

        scCache = new HashMap<EntityId, ScanClass>();

        writeMap = Collections.synchronizedMap(new HashMap<Integer, TagWriteTask>());

        // The query cache takes the datasource's column quote character; when the datasource
        // cannot be found at construction it is built with null and keeps it.
        Datasource ds = getDatasource();
        qc = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());

        // Separate logger, named after the store's logger with '.ExternalTags' appended, so
        // staleness tracing for other drivers' scan classes can be switched on by itself.
        exTagLog = LogManager.getLogger(log.getName() + ".ExternalTags");
    }

    // how many inserts to add to a batch before executing.
    protected int getBatchSize() {
        // Used as the size of the BatchStatement objects built in this class, except
        // writePermissions with a connection, which passes 0 directly.
        return 0;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String value) {
        dataSource = value;
    }

    protected boolean isDatasourceAvailable() {
        // A blank connection name counts as unavailable without asking the datasource manager;
        // otherwise the datasource must exist and report VALID.
        Datasource ds = StringUtils.isBlank(dataSource) ? null : getGatewayContext().getDatasourceManager().getDatasource(dataSource);
        return ds != null && ds.getExtendedStatus() == DatasourceStatus.VALID;
    }

    protected boolean isConfigPaused() {
        return configPaused;
    }

    protected void setConfigPaused(boolean value) {
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Setting config cycle paused: %s", value));
        }
        configPaused = value;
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
        scListener = listener;
    }

    /**
     * Sets the configuration poll rate in ms. This controls how often the provider refreshes the in memory tag store
     * with configuration information from the database.
     * @param value the value to set.
     */
    public synchronized void setConfigPoll(int value) {
        // The task is rescheduled only while running; before startup the new rate is just kept for
        // startup to use.
        pollRate = value;
        if(running) {
            getGatewayContext().getExecutionManager().register("sqltags_" + getManagerName(), "config_poll", new PollRunner(), pollRate);
        }
    }

    public void setPollOverlap(int value) {
        pollOverlap = value;
    }

    protected Timestamp getLastUpdateDate(boolean overlapAdjusted) {
        // Shifts the window start back by pollOverlap so rows stamped by a node whose clock lags
        // still fall inside it; e.g. lastUpdate 12:00:10.000 and pollOverlap 2000 give
        // 12:00:08.000. A zero overlap or a null lastUpdate returns lastUpdate unchanged.
        if(overlapAdjusted && lastUpdate != null && pollOverlap != 0)
            return new Timestamp(lastUpdate.getTime() - pollOverlap);
        return lastUpdate;
    }

    protected void setLastUpdateDate(Timestamp value) {
        lastUpdate = value;
    }

    public Timestamp getCurrentUpdateDate() {
        return currentUpdate;
    }

    public void setCurrentUpdateDate(Timestamp value) {
        currentUpdate = value;
    }

    public void addLeaseChangeListener(LeaseEventListener listener) {
        leaseListeners.add(listener);
    }

    public void removeLeaseChangeListener(LeaseEventListener listener) {
        leaseListeners.remove(listener);
    }

    protected void notifyLeasesModified(Collection<LeaseInfo> leases) {
        // Called from internalConfigPoll only when at least one lease changed; each listener
        // receives the same collection.
        for(LeaseEventListener l:leaseListeners)
        {
            l.leasesModified(leases);
        }
    }

    /**
     * Starts the tag store. Verifies the existence of tables and schedules the configuration poll.
     */
    @Override
    public synchronized void startup() throws Exception {
        getLogger().info("Starting tag store for connection '" + getDataSource() + "'");

        // Verification runs before the poll is scheduled; if it fails it reschedules itself, and
        // scheduled polls return early until tablesVerified is set.
        runTableVerification();

        // Registered under a group named from the manager name, which shutdown uses to unregister
        // all of this store's tasks in one call.
        getGatewayContext().getExecutionManager().register("sqltags_" + getManagerName(), "config_poll", new PollRunner(), pollRate, TimeUnit.MILLISECONDS);

        running = true;
    }

    /**
     * Unregisters the scheduled tasks of this tag store.
     */
    @Override
    public synchronized void shutdown() {
        getGatewayContext().getExecutionManager().unRegisterAll("sqltags_" + getManagerName());

        running = false;
    }


    /**
     * Establishes a connection to the tag database.
     * @return a connection into the tag database.
     */
    protected SRConnection getConnection() throws SQLException {
        // Each call borrows a fresh connection from the datasource manager; every caller in this
        // class closes it in a finally block.
        SRConnection conn = getGatewayContext().getDatasourceManager().getConnection(dataSource);

        return conn;
    }

    protected Datasource getDatasource() {
        return getGatewayContext().getDatasourceManager().getDatasource(dataSource);
    }

    protected String getQuery(String key, String rawQuery) {
        return qc.getQuery(key, rawQuery);
    }

    /**
     * Returns null when the id has no loaded scan class; loadTagsFromResultset then stores that
     * null as the tag's scan class name.
     */
    protected String getSCName(EntityId id) {        
        synchronized (scCache) {
            ScanClass sc = scCache.get(id);
            return (sc == null) ? null : sc.getName();
        }
    }

    /**
     * Runs the main internal update cycle.
     */
    final protected void configPoll() {
        if(tablesVerified) {
            if(isConfigPaused()) {
                if(getLogger().isTraceEnabled()) {
                    getLogger().trace("Config poll will not run- it is paused.");
                }
                return;
            }

            boolean pollSucceeded = false;

            try {               
                SRConnection conn = null;
                try  {
                    conn = getConnection();
                    // The database clock is read on its own short-lived connection before any
                    // query, so every change the queries below miss carries a stamp at or after
                    // this time; on success it becomes the next window start.
                    setCurrentUpdateDate(conn.getCurrentDatabaseTime());
                }
                finally {
                    DBUtilities.close(conn);
                    conn = null;
                }

                // All loading and notification happen here; an exception skips pollSucceeded, so
                // the finally block leaves the window where it was and the same changes are read
                // again.
                internalConfigPoll();
                pollSucceeded = true;

                // Cleanup runs at most once per CLEANUP_CYCLE; lastCleanup starts at 0, so the
                // first successful poll after construction runs it.
                if(System.currentTimeMillis() - lastCleanup > CLEANUP_CYCLE) {
                    cleanupTables();
                    lastCleanup = System.currentTimeMillis();
                }

                // A successful poll clears any error state left by an earlier failed poll or
                // verification.
                setErrored(false, null);
            }
            catch(FaultedDatabaseConnectionException fde) {
                // A faulted datasource is logged at debug level only; the error state and
                // tablesVerified stay as they were and the next scheduled poll simply tries again.
                if(getLogger().isDebugEnabled()) {
                    getLogger().debug("Cannot run config poll- the datasource is faulted.", fde);                    
                }                
            }
            catch(Exception e) {
                // Any other failure marks the store errored and forces a full re-verification,
                // which keeps retrying every 30 seconds while polls are skipped.
                getLogger().error("Error during tag store poll.", e);
                setErrored(true, e);
                tablesVerified = false;

                // try to verify tables again
                runTableVerification();
            }
            finally {
                // The window moves forward only after a poll that loaded its changes, so a failed
                // poll is read again. While config is paused, lastUpdate is frozen. The next unpaused poll then
                // re-reads everything stamped since the pause began, including this store's own
                // inserts and edits.
                if(pollSucceeded && !isConfigPaused()) {
                    setLastUpdateDate(getCurrentUpdateDate());
                }
            }
        }
        else {
             getLogger().debug("DB tag store config poll did not occur, tables have not been verified.");
        }
    }

    protected void internalConfigPoll() throws Exception {
        List<TagStoreObject<TagConfig>> modifiedTags = new ArrayList<TagStoreObject<TagConfig>>();
        List<EntityId> deletedTags = new ArrayList<EntityId>();

        List<TagStoreObject<ScanClass>> modifiedSCs = new ArrayList<TagStoreObject<ScanClass>>();
        List<EntityId> deletedSCs = new ArrayList<EntityId>();

        List<DBTagValue> valueChanges = null;

        // load scanclasses first, if a scanclass is assigned to a tag listed in the same set, the tag
        // load will reference the scanclass that was just loaded.

        loadScanClasses(modifiedSCs, deletedSCs);

        // Tags load after scan classes so scCache already holds names for scan classes created in
        // the same window.
        loadTags(modifiedTags, deletedTags);

        // Null when no value listener is set, which the null check further down handles.
        valueChanges = loadTagValueChanges();

        // Other drivers' scan class statistics go straight to the listener inside this call,
        // before the removal and addition notifications below.
        updateExternalScanclasses();

        // notify for any deletes prior to adds. If you delete an item and add it back in the
        // same update, this order ensures that its properly processed.

        if(deletedTags.size() > 0 || deletedSCs.size() > 0) {
            // notify tags removed first as they hold references to scan classes.
            if(getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Loaded %d deleted tags, and %d deleted scan classes", deletedTags.size(), deletedSCs.size()));
            }
            notifyItemsRemoved(deletedTags, deletedSCs);
        }

        if(modifiedTags.size() > 0 || modifiedSCs.size() > 0) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Loaded %d modified tags, and %d modified scan classes", modifiedTags.size(), modifiedSCs.size()));
            }
            notifyItemsAdded(modifiedTags, modifiedSCs);
        }

        // do this after any additions so external values update local tags that may have also been added.
        if(valueChanges != null && valueChanges.size() > 0 && getValueListener() != null) {
            getValueListener().notifyValueUpdates(valueChanges);
        }

        // if this gateway is 'driving', then we need to check for and process write requests
        if(isDriving) {
            List<DBWriteRequest> writeQueue = null;
            List<LeaseInfo> leaseChanges = null;

            // Lease expirations and write requests are read only by a driving store; lease changes
            // are reported before the writes start.
            leaseChanges = loadLeaseChanges();
            writeQueue = loadWriteQueueRequests();

            if(leaseChanges != null && leaseChanges.size() > 0) {
                notifyLeasesModified(leaseChanges);
            }

            if(writeQueue != null && writeQueue.size() > 0) {
                // The writes run on a separate task through executeOnce, so the poll thread does
                // not wait on the write handler; results are saved by that task.
                getGatewayContext().getExecutionManager().executeOnce(new SQLTWriteOperation(writeQueue));
            }
        }
        // pick up the results of writes that were handed to an external driver.
        readExternalWriteResults();

        // Runs on every poll, driving or not, but writes only when the extension interval has
        // passed and leasedSCs holds ids. Precondition: currentUpdate is set, which configPoll
        // does before calling this method.
        processScanClassLeases();
    }

    public TagDefinition getDefinition(EntityId id) {
        try {
            // A miss goes through loadDefinition via the computing map; a load that finds no
            // definition makes the computing get throw instead of caching null, so this catch logs
            // it and returns null and the next call asks the database again.
            return tagDefCache.get(id);
        }
        catch(Exception e) {
            getLogger().error("Error loading tag information.", e);
        }
        return null;
    }

    public List<TagDefinition> getDefinitions(List<EntityId> ids) {
        List<TagDefinition> ret = new ArrayList<TagDefinition>(ids.size());

        // One entry per id, in the same order, with null wherever a definition could not be
        // loaded.
        for(EntityId id:ids) {
            ret.add(getDefinition(id));
        }
        return ret;
    }           

    protected TagDefinition loadDefinition(EntityId id) {
        List<TagStoreObject<TagConfig>> modifiedTags = new ArrayList<TagStoreObject<TagConfig>>();
        List<EntityId> deletedTags = new ArrayList<EntityId>();

        try {
            // Loads a single row by primary key (cfgLoad false) rather than by the configchange
            // window, and the alarm and permission loads switch to id filters too. The computing
            // map caches the result, not updateTagCache. A deleted row lands in deletedTags and
            // leaves modifiedTags empty, so a deleted tag yields null.
            loadTags(modifiedTags, deletedTags, false, getDBId(id));
        }
        catch(Exception e) {
            getLogger().error(String.format("Error loading tag definition for entity id '%s'", id), e);
        }

        // if it loaded, grab the first and only result.
        return (modifiedTags.size() > 0) ? modifiedTags.get(0).getEntity().getDefinition() : null;
    }

    public TagValue getProperty(EntityId id, TagProp prop) {
        Tag def = getDefinition(id);
        // Null when the definition cannot be loaded; otherwise whatever the definition holds for
        // that property.
        return (def == null) ? null : def.getAttribute(prop);
    }

    protected void updateTagCache(List<TagStoreObject<TagConfig>> modifiedTags, List<EntityId> deletedTags) {
        // Removed ids drop their cached definition and modified tags replace theirs with the
        // freshly loaded one, so later getDefinition calls need no database trip.
        for(EntityId id:deletedTags) {
            tagDefCache.remove(id);
        }

        for(TagStoreObject<TagConfig> obj:modifiedTags) {
            tagDefCache.put(obj.getId(), obj.getEntity().getDefinition());
        }
    }

    public void reloadTags(Set<EntityId> ids) {
        throw new UnsupportedOperationException();
    }

    /**
     * Loads tags that have changed since the last refresh.
     * @param modifiedTags the set of tags that have been modified or created.
     * @param deletedTags a list of entity ids that have been deleted
     */
    protected void loadTags(List<TagStoreObject<TagConfig>> modifiedTags, List<EntityId> deletedTags) throws SQLException {
        // The window starts at the overlap-adjusted last update and the query uses >=, so rows
        // stamped exactly at the window start are read again rather than missed.
        loadTags(modifiedTags, deletedTags, true, getLastUpdateDate(true));

        updateTagCache(modifiedTags, deletedTags);
    }

    protected void loadTags(List<TagStoreObject<TagConfig>> modifiedTags, List<EntityId> deletedTags, boolean cfgLoad, Object param) throws SQLException {
        // Maps database id to each definition built from the core rows, so meta properties, alarms
        // and permissions read afterwards can be attached by tag id.
        Map<Integer, TagDefinition> tagMap = new HashMap<Integer, TagDefinition>();

        SRConnection conn = null;

        try {
            String query = null;
            if(cfgLoad) {
                query = getQuery("tagdef_config", "SELECT $id$,$name$,$path$,$drivername$,$tagtype$,$datatype$,$enabled$,$accessrights$," +
                                                "$scanclass$,$deleted$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$ FROM sqlt_core " +
                                                "WHERE $configchange$>=?");
            }
            else {
                 query = getQuery("tagdef_id", "SELECT $id$,$name$,$path$,$drivername$,$tagtype$,$datatype$,$enabled$,$accessrights$," +
                                                "$scanclass$,$deleted$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$,$dataintegrity$ FROM sqlt_core " +
                                                "WHERE $id$=?");
            }
           

            conn = getConnection();

            Dataset resultSet = null;

            // param is the window start for configuration loads and the database id for single-tag
            // loads; it binds the one placeholder of whichever query was chosen above.
            resultSet = conn.runPrepQuery(query, param);

            if(getLogger().isTraceEnabled()) {
                 getLogger().trace(String.format("Running load query: %s with args: [%s]", query, param));
            }

            try {
                // Fills modifiedTags, deletedTags and tagMap from the core rows before any
                // secondary table is read.
                loadTagsFromResultset(resultSet, modifiedTags, deletedTags, tagMap, null);

                // close the connection here, the loads below open their own.
                DBUtilities.close(conn);
                conn = null;

                // Secondary loads run only when at least one live tag was built; the alarm and
                // permission queries reuse the same window or id filter as the core query.
                if(tagMap.size() > 0) {
                    loadMetaProperties(tagMap);
                    loadAlarmStates(tagMap, cfgLoad, param);
                    loadPermissions(tagMap, cfgLoad, param);
                }

                updateUDTsForLoadedTags(modifiedTags);

            } // try
            catch(Exception e) {
                // SQL errors propagate to the caller, which configPoll treats as a failed poll
                // that keeps the window; any other error is logged and the tags already collected
                // stay in the lists.
                if(e instanceof SQLException) {
                    throw (SQLException)e;
                }
                getLogger().error("Error loading tags.", e);
            }

        } // try
        finally {
            DBUtilities.close(conn);
        }
    }

    protected void loadTagsFromResultset(Dataset resultSet, List<TagStoreObject<TagConfig>> modifiedTags,
                                        List<EntityId> deletedTags,
                                        Map<Integer, TagDefinition> tagMap, Map<Integer, ComplexTagStoreObject> ownerLookup) {

        // Column order follows the SELECT in loadTags: 0 id, 1 name, 2 path, 3 drivername, 4
        // tagtype, 5 datatype, 6 enabled, 7 accessrights, 8 scanclass, 9 deleted, 10 to 13 the
        // integer, float, string and date value columns, 14 dataintegrity. A null result set
        // yields nothing.
        for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
            String name = null;
            try {
                // The name is read first so the error log below can name the tag even if a later
                // column fails to convert.
                name = TypeUtilities.toStr(resultSet.getValueAt(i, 1));
                Integer tagID = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));

                // Deleted rows only report their id. When deletedTags is null the deleted flag is
                // not checked and the row is built like any other.
                if(TypeUtilities.toBool(resultSet.getValueAt(i, 9)) && deletedTags != null) {
                    deletedTags.add(new LongEntityId(Long.valueOf(tagID)));
                }
                else {
                    // The tag type decides below whether the row is built at all: UDT_DEF,
                    // UDT_INST and EXTENSION rows reach neither modifiedTags nor tagMap.
                    TagType tagType = TagType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 4)));

                    TagDefinition tag = new TagDefinition(name, tagType);

                    // Starts STALE with no value; both are replaced from the row further down for
                    // tag types that are built.
                    BasicTagValue val = new BasicTagValue(null, DataQuality.STALE);

                    // udt definitions, udt instances and extensions are skipped
                    if(tagType != TagType.UDT_DEF && tagType != TagType.UDT_INST && tagType != TagType.EXTENSION) {

                        String folder = TypeUtilities.toStr(resultSet.getValueAt(i, 2));

                        // A blank or null path means the tag sits at the provider root.
                        if(StringUtils.isBlank(folder)) {
                            folder = "";
                        }

                        String driverName = TypeUtilities.toString(resultSet.getValueAt(i, 3));

                        if(driverName != null) {
                            // Interned because many tags share a handful of driver names, so equal
                            // names share one String instance in memory.
                            driverName = driverName.intern();
                        }

                        tag.setAttribute(TagProp.DriverName, new BasicTagValue(driverName));

                        tag.setDataType(DataType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 5))));

                        tag.setEnabled(TypeUtilities.toBool(resultSet.getValueAt(i, 6)));
                        tag.setAccessRights(AccessRightsType.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 7))));

                        // The scan class column holds a database id; it becomes a name through
                        // scCache, and an id not in the cache gives a null name.
                        tag.setAttribute(TagProp.ScanClass, new BasicTagValue(getSCName(new LongEntityId(TypeUtilities.toLong(resultSet.getValueAt(i, 8)))), DataQuality.GOOD_DATA));

                        // Only the value column matching the data type's class is read; the others
                        // are ignored even when filled. A type class not listed here leaves the
                        // value null.
                        switch(tag.getDataType().getTypeClass()) {
                            case Integer:
                                val.setValue(resultSet.getValueAt(i, 10));
                                break;
                            case Float:
                                val.setValue(resultSet.getValueAt(i, 11));
                                break;
                            case String:
                                val.setValue(resultSet.getValueAt(i, 12));
                                break;
                            case DateTime:
                                val.setValue(resultSet.getValueAt(i, 13));
                                break;
                        }

                        // Column 14 must be non-null: a null fails the intValue call and the catch
                        // below skips the whole row.
                        val.setQuality(DataQuality.getQualityFor(TypeUtilities.toInteger(resultSet.getValueAt(i, 14)).intValue()));

                        tag.setValue(val);

                        TagPath path = null;

                        // Appends a separator to a non-empty folder so folder and name join
                        // cleanly; an empty folder stays empty.
                        if( !(folder == null || folder.equals("")) && !folder.endsWith(TagPathParser.PATH_SEPARATOR) )
                            folder = folder + TagPathParser.PATH_SEPARATOR;

                        // Builds '[manager]' then folder, name and, for folder tags, a trailing
                        // separator; e.g. manager 'plant', path 'Line1', name 'Speed' give
                        // '[plant]Line1' + separator + 'Speed'.
                        path = TagPathParser.parse(String.format("[%s]%s%s%s", getManagerName(), folder, name, tag.getType() == TagType.Folder ? TagPathParser.PATH_SEPARATOR : ""));

                        TagConfig tc = new TagConfig(path, tag);

                        TagStoreObject<TagConfig> tso = null;

                        if(tagType == TagType.UDT_DEF) {
                            tso = new ComplexTagStoreObject(Long.valueOf(tagID), tc);
                            ownerLookup.put(tagID, (ComplexTagStoreObject)tso);
                        }
                        else {
                            tso = new TagStoreObject<TagConfig>(Long.valueOf(tagID), tc);
                        }

                        modifiedTags.add(tso);
                        tagMap.put(tagID, tag);
                    } // if(tagType != TagType.UDT_DEF && tagType != TagType.UDT_INST && tagType != TagType.EXTENSION)
                } // else:if(TypeUtilities.toBool(resultSet.getValueAt(i, 9)) && deletedTags != null)
            }
            catch(Exception ex) {
                    // A bad row is logged and skipped; the remaining rows of the result set still
                    // load.
                    getLogger().error(String.format("Error loading tag '%s'.", name == null ? "[unknown]" : name), ex);
            }
        } // for
    }

    protected void loadMetaProperties(Map<Integer, TagDefinition> tagDefs) throws Exception {
        if(tagDefs == null || tagDefs.size() == 0)
            return;
        Integer[] keys = tagDefs.keySet().toArray(new Integer[tagDefs.size()]);

        SRConnection conn = null;

        int pos = 0;
        int curMax = 0;

        try {
            conn = getConnection();

            // Splits the ids into chunks of at most MAX_PARAMETERS to keep each IN list within
            // that limit; 2500 ids run as 1000, 1000 and 500. A single chunk reuses the key array
            // without copying.
            while(pos < keys.length) {
                curMax = Math.min(keys.length - pos, MAX_PARAMETERS);
                Object[] toRun = null;

                if(pos == 0 && curMax == keys.length) {
                    toRun = keys;
                }
                else {
                    toRun = new Integer[curMax];
                    System.arraycopy(keys, pos, toRun, 0, curMax);
                }

                pos += curMax;

                // One placeholder per id: '?' plus ',?' repeated length-1 times, so 3 ids give 'in
                // (?,?,?)'. Because the text varies with the chunk size it is passed to the query
                // cache with a null key.
                String query = getQuery(null, String.format("SELECT m.$tagid$, m.$name$, m.$stringval$, m.$intval$, m.$floatval$ FROM sqlt_meta m " +
                                                                "WHERE m.$tagid$ in (?%s)",toRun.length > 1 ? StringUtils.repeat(",?", toRun.length - 1) : ""));

                Dataset resultSet = conn.runPrepQuery(query, toRun);

                for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                    Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                    String propName = TypeUtilities.toString(resultSet.getValueAt(i, 1));

                    TagDefinition tempTag = tagDefs.get(tagId);

                    // Rows for ids outside the map, or with a blank property name, are ignored.
                    if(tempTag != null && !(propName == null || propName.length() <= 0)) {
                        // Columns 3, 4 and 2 hold the integer, float and string forms; each is
                        // converted null-safely so an empty column stays null.
                        MultiTypeValue mtv = new MultiTypeValue((Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), Long.class),
                                                                (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Double.class),
                                                                (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), String.class), null);

                        // Names that match no TagProp are dropped; other properties pass their
                        // declared type class to mtv.getValue, while Value passes null.
                        TagProp prop = TagProp.getProp(propName);
                        if(prop != null) {
                            DataTypeClass dtc = (prop == TagProp.Value) ? null : prop.getTypeClass();

                            TagValue val = new BasicTagValue((Object) mtv.getValue(dtc));

                            tempTag.setAttribute(prop, val);
                        }
                    }
                }
            }

        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected TagValue loadMetaPropFromResultset(Dataset set, int rowId, TagProp prop) {
        // Picks a column of a sqlt_meta row laid out as in loadMetaProperties by the property's
        // Java type: fractional numbers from column 4, other numbers from column 3, strings from
        // column 2. Other types, or a null property, give null.
        if(prop != null) {
            Class<?> type = prop.getType();
            Object obj;

            if(TypeUtilities.isNumber(type)) {
                if(TypeUtilities.isFractional(type)) {
                    obj = set.getValueAt(rowId, 4);
                }
                else {
                    obj = set.getValueAt(rowId, 3);
                }
            }
            else if(type == String.class) {
                obj = set.getValueAt(rowId, 2);
            }
            else {
                return null;
            }
            return new BasicTagValue((Object) TypeUtilities.coerce(obj, type));
        }
        return null;
    }

    protected void loadAlarmStates(Map<Integer, TagDefinition> tagDefs, boolean cfgLoad, Object param) throws Exception {
        SRConnection conn = null;
        try {
            String coreQuery;
            String propQuery; 

            // Configuration loads join sqlt_core on the same configchange window as the tag query;
            // single loads filter on the tag id. The first query lists alarms, the second their
            // properties.
            if(cfgLoad) {
                coreQuery = getQuery("read_alarms", "SELECT a.$id$, a.$tagid$, a.$name$ FROM sqlt_alarm a, sqlt_core t " +
                                                    "WHERE a.$tagid$=t.$id$ and t.$configchange$>=?");
                propQuery = getQuery("read_alarm_prop", "SELECT a.$alarmid$, a.$name$, a.$intvalue$,a.$floatvalue$," +
                                                "a.$stringvalue$,a.$bindtype$ FROM sqlt_alarm_meta a,sqlt_alarm c, sqlt_core t WHERE " +
                                                "a.$alarmid$=c.$id$ and c.$tagid$=t.$id$ and t.$configchange$>=?");
            }
            else {
                coreQuery = getQuery("read_alarms_id", "SELECT a.$id$, a.$tagid$, a.$name$ FROM sqlt_alarm a, sqlt_core t " +
                                                    "WHERE a.$tagid$=t.$id$ and t.$id$=?");
                propQuery = getQuery("read_alarm_prop_id", "SELECT a.$alarmid$, a.$name$, a.$intvalue$,a.$floatvalue$," +
                                                "a.$stringvalue$,a.$bindtype$ FROM sqlt_alarm_meta a,sqlt_alarm c, sqlt_core t WHERE " +
                                                "a.$alarmid$=c.$id$ and c.$tagid$=t.$id$ and t.$id$=?");
            }

            conn = getConnection();

            Dataset resultSet = conn.runPrepQuery(coreQuery, param);

            // Alarm definitions by sqlt_alarm id, so the property rows read next can find their
            // alarm.
            Map<Integer, BasicAlarmDefinition> definitions = new HashMap<Integer, BasicAlarmDefinition>();

            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                int col = 0;
                Integer almId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String name = TypeUtilities.toStr(resultSet.getValueAt(i, col++));

                // Rows without a tag id or with a blank alarm name are skipped.
                if(tagId == null || StringUtils.isBlank(name))
                    continue;

                BasicAlarmDefinition def = new BasicAlarmDefinition();
                def.setName(name);

                TagDefinition t = tagDefs.get(tagId);
                AlarmConfiguration target = null;

                // Only alarms of tags loaded in this pass are recorded; property rows of any other
                // alarm find nothing in the map and are ignored below.
                if(t != null) {
                    target = t.getAlarmStates();
                    if(target != null)
                        target.add(def);

                    definitions.put(almId, def);
                }
            }

            resultSet = conn.runPrepQuery(propQuery, param);            

            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                int col = 0;
                Integer almId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String propName = TypeUtilities.toStr(resultSet.getValueAt(i, col++));

                AlarmDefinition def = definitions.get(almId);

                Long intVal = null;
                Double fltVal = null;
                String strVal = null;

                Object likelyVal = null;
                DataTypeClass likelyType = null;

                if(def != null) {
                    intVal = (Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), Long.class);
                    fltVal = (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), Double.class);
                    strVal = (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, col++), String.class);

                    // The first non-null column sets both value and type, integer before string
                    // before float; e.g. integer null, string 'HI', float 3.5 gives 'HI' as
                    // String. A row with all three null falls through to Float with a null value.
                    if(intVal != null)
                        likelyVal = intVal;
                    else if(strVal != null) {
                        likelyVal = strVal;
                    }
                    else {
                        likelyVal = fltVal;
                    }

                    if(intVal != null)
                        likelyType = DataTypeClass.Integer;
                    else if(strVal != null) {
                        likelyType = DataTypeClass.String;
                    }
                    else {
                        likelyType = DataTypeClass.Float;
                    }                    

                    // Column 5 holds the bind type and must be non-null; a null fails intValue and
                    // ends the alarm load for this pass, which loadTags then logs.
                    def.set(buildPropertyValue(propName, likelyVal, TypeUtilities.toInteger(resultSet.getValueAt(i, col++)).intValue(), likelyType));
                }
            }
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected void loadPermissions(Map<Integer, TagDefinition> tagDefs, boolean cfgLoad, Object param) throws Exception {
        SRConnection conn = null;
        try {
            String query = null;

            if(cfgLoad) {
                query = getQuery("read_tagpermissions", "SELECT p.$tagid$, p.$rolename$, p.$accessrights$ FROM sqlt_perm p, sqlt_core t " +
                                                        "WHERE p.$tagid$=t.$id$ and t.$configchange$>=?");
            }
            else {
                query = getQuery("read_tagpermissions_id", "SELECT p.$tagid$, p.$rolename$, p.$accessrights$ FROM sqlt_perm p, sqlt_core t " +
                                                        "WHERE p.$tagid$=t.$id$ and t.$id$=?");
            }

            conn = getConnection();

            Dataset resultSet = conn.runPrepQuery(query, param);

            // Groups role rights by tag id before assigning, since a tag has one row per role.
            Map<Integer, Map<String, Boolean>> tagPermMap = new HashMap<Integer, Map<String, Boolean>>();

            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                String roleName = TypeUtilities.toString(resultSet.getValueAt(i, 1));
                Integer perm = TypeUtilities.toInteger(resultSet.getValueAt(i, 2));

                if(tagId == null)
                    continue;

                Map<String, Boolean> permMap = tagPermMap.get(tagId);
                if(permMap == null) {
                    permMap = new HashMap<String, Boolean>();
                    tagPermMap.put(tagId, permMap);
                }

                // A stored right above zero means granted, zero or below means denied; perm must
                // be non-null whenever a role name is present. A row with a null role still
                // creates an empty map, giving that tag a permission model with no roles.
                if(roleName != null)
                    permMap.put(roleName, perm > 0);
            }

            // Tags that had no permission rows keep whatever permission model their definition
            // already had.
            for(Integer key:tagPermMap.keySet()) {
                TagDefinition tempTag = tagDefs.get(key);
                if(tempTag != null) {
                    tempTag.setPermissionModel(new BasicTagPermissions(tagPermMap.get(key)));
                }
            }

        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected void loadScanClasses(List<TagStoreObject<ScanClass>> modifiedSCIs, List<EntityId> deletedSCIs) throws SQLException {
        String query = null;
        // Only a driving store reads execflags, as column 11; the deleted flag is column 10 in
        // both forms.
        if(isDriving) {
            query = getQuery("load_sc", "SELECT $id$, $name$, $lorate$, $hirate$, $drivingtagpath$, $comparison$, $comparevalue$, $mode$," +
                                    "$staletimeout$, $leaseexpire$, $deleted$, $execflags$ FROM sqlt_sc WHERE $configchange$>=?");
        }
        else {
            query = getQuery("load_sc", "SELECT $id$, $name$, $lorate$, $hirate$, $drivingtagpath$, $comparison$, $comparevalue$, $mode$," +
                                    "$staletimeout$, $leaseexpire$,$deleted$ FROM sqlt_sc WHERE $configchange$>=?");
        }

        SRConnection conn = null;

        try {

            conn = getConnection();

            // Same overlap-adjusted window as the tag load, so a scan class and the tags using it,
            // changed together, arrive in one poll.
            Dataset resultSet = conn.runPrepQuery(query, getLastUpdateDate(true));


            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                Integer id = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                Integer modeCode = TypeUtilities.toInteger(resultSet.getValueAt(i, 7));
                ScanClassMode mode = ScanClassMode.getTypeForValue(modeCode);

                // Rows with no id, or a mode code that maps to no ScanClassMode, are skipped
                // without logging.
                if(id == null || mode == null)
                    continue;

                // A deleted row only reports its id; its entry in scCache is left in place.
                if(TypeUtilities.toBool(resultSet.getValueAt(i, 10))) {
                    deletedSCIs.add(new LongEntityId(Long.valueOf(id)));
                }
                else {
                    ScanClassDefinition sc = new ScanClassDefinition(TypeUtilities.toString(resultSet.getValueAt(i, 1)));
                    sc.setLoRate(TypeUtilities.toInteger(resultSet.getValueAt(i, 2)));
                    sc.setHiRate(TypeUtilities.toInteger(resultSet.getValueAt(i, 3)));
                    sc.setDrivingTagPath(TypeUtilities.toString(resultSet.getValueAt(i, 4)));
                    sc.setCompareMode(ScanClassComparison.getTypeForValue(TypeUtilities.toInteger(resultSet.getValueAt(i, 5))));
                    sc.setCompareValue(TypeUtilities.toDouble(resultSet.getValueAt(i, 6)));
                    sc.setMode(mode);
                    sc.setStaleTimeout(TypeUtilities.toInteger(resultSet.getValueAt(i, 8)));

                    if(isDriving) {
                        sc.setExecutionFlags(new Flags(new int[] { TypeUtilities.toInteger(resultSet.getValueAt(i, 11)) }));
                    }

                    TagStoreObject<ScanClass> newTSO = new TagStoreObject<ScanClass>(Long.valueOf(id), sc);
                    modifiedSCIs.add(newTSO);

                    // Cached right away so tag rows read later in the same poll can resolve this
                    // scan class's name.
                    synchronized(scCache) {
                        scCache.put(newTSO.getId(), newTSO.getEntity());
                    }
                }
            }
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected List<DBWriteRequest> loadWriteQueueRequests() throws SQLException {
        List<DBWriteRequest> retList = new ArrayList<DBWriteRequest>();

        // Only the active node of a redundant pair takes write requests; any other returns an
        // empty list.
        if(!getGatewayContext().getRedundancyManager().isActive()) {
          if(getLogger().isTraceEnabled())
              getLogger().trace("Will not load write requests - system is not active.");
          return retList;
        }

        // Pending requests carry response code 2, which insertInWriteTable writes and
        // saveWriteResults replaces. Rows are read past lastWriteQueueId in ascending id order, so
        // the last row read leaves lastWriteQueueId at the highest id handed out.
        String query = getQuery("load_wq", "SELECT $id$, $tagid$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $propname$," +
                " $typeclass$ FROM sqlt_wq WHERE $id$>? AND $responsecode$=2 AND $t_stamp$>=? ORDER BY $id$ ASC");

        SRConnection conn = null;

        try {
            conn = getConnection();

            // lastWriteQueueId starts at -1, so the first poll reads every pending row stamped
            // inside the overlap-adjusted window.
            Dataset resultSet = conn.runPrepQuery(query, lastWriteQueueId, getLastUpdateDate(true));

            try {

                for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                    int j = 0;

                    Integer opId = TypeUtilities.toInteger(resultSet.getValueAt(i, j++));
                    Long tagId = TypeUtilities.toLong(resultSet.getValueAt(i, j++));

                    MultiTypeValue writeVal = null;
                    DataTypeClass dType = null;

                    // Columns 2 to 5 hold the integer, float, string and date forms of the value;
                    // each is coerced null-safely.
                    writeVal = new MultiTypeValue(  (Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Long.class),
                                                    (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Double.class),
                                                    (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), String.class),
                                                    (Date)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Date.class));

                    String propName = TypeUtilities.toString(resultSet.getValueAt(i, j++));
                    Integer typeClassInt = (Integer)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, j++), Integer.class);


                    // A blank or unknown property name means the tag's Value.
                    TagProp prop = StringUtils.isBlank(propName) ? null : TagProp.getProp(propName);

                    if(prop == null) {
                        prop = TagProp.Value;
                    }

                    // A null type class column leaves dType null.
                    if(typeClassInt != null) {
                        dType = DataTypeClass.getTypeForValue(typeClassInt);
                    }

                    retList.add(new DBWriteRequest(opId, new LongEntityId(tagId), prop, dType, writeVal));

                    // Advanced row by row, so if a later row fails the rows already read are still
                    // returned and the rest are read again next poll.
                    lastWriteQueueId = opId;
                }
            }
            catch(Exception e) {
                getLogger().error("Error loading write requests.", e);
            }
        }
        finally {
            DBUtilities.close(conn);
        }
        return retList;
    }

    protected void saveWriteResults(List<DBWriteResult> results) throws Exception {
        if(results == null || results.size() == 0) {
            return;
        }

        SRConnection conn = null;
        PreparedStatement stmt = null;

        String query = getQuery("save_wqres","UPDATE sqlt_wq SET $responsecode$=?, $responsemsg$=? WHERE $id$=?");

        try {
            conn = getConnection();

            stmt = conn.prepareStatement(query);

            for(DBWriteResult res:results) {
                Quality qual = res.getWriteResult();

                String exDiag = qual.getDescription() == null ? null : qual.getDescription().toString();

                // Only two codes are written, SUCCESS for a good quality and FAIL otherwise;
                // either one takes the row out of the pending code 2 that both queue readers
                // filter on.
                stmt.setInt(1, qual.isGood() ? WriteResponse.SUCCESS.getIntValue() : WriteResponse.FAIL.getIntValue() );

                // Message choice: a good result with no description stores NULL; otherwise the
                // description if non-blank, else the quality's name.
                if(qual.isGood() && StringUtils.isBlank(exDiag)) {
                    stmt.setNull(2, Types.VARCHAR);
                }
                else if(StringUtils.isBlank(exDiag)) {
                    stmt.setString(2, qual.getName());
                }
                else {
                    stmt.setString(2, exDiag);
                }

                stmt.setInt(3, res.getOpId());

                stmt.executeUpdate();
            }

        }
        finally {
            DBUtilities.close(conn, stmt);
        }
    }

    protected void reportError(ErrorLifecycle lifeCycle, ErrorSeverity severity, String message) {
    }


    protected String getTagValueReadQuery() {
        // A driving store skips rows carrying its own driver name, written into the SQL text, so
        // it does not read back values it stored itself. Both forms bind one timestamp twice:
        // value changed after it, configuration changed before it. Rows whose configuration
        // changed are left to the tag load, which reads their values with the rest of the row.
        if(isDriving) {
            return getQuery("read_tagvalues", "SELECT $id$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$ FROM sqlt_core " +
                                       "WHERE $valuechange$>? and $configchange$<? AND $drivername$<>'" + getDriverName() + "'");
        }
        return getQuery("read_tagvalues", "SELECT $id$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$ FROM sqlt_core " +
                                       "WHERE $valuechange$>? and $configchange$<?");
    }
    
    protected List<DBTagValue> loadTagValueChanges() {
        // Returns null rather than an empty list when nobody listens; internalConfigPoll checks
        // for null.
        if(getValueListener() == null) {
            getLogger().trace("Will not read value changes - no value listener is configured");
            return null;
        }

        String query = getTagValueReadQuery();

        SRConnection conn = null;

        List<DBTagValue> newValues = new ArrayList<DBTagValue>();

        try {            
            conn = getConnection();

            // The overlap-adjusted window start both filters the query and stamps each DBTagValue
            // returned.
            Timestamp ts = getLastUpdateDate(true);

            DataQuality tempQual = DataQuality.STALE;

            MultiTypeValue value = null;

            Dataset resultSet = conn.runPrepQuery(query, ts, ts);
            
            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                try {
                    value = new MultiTypeValue( (Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 1), Long.class),
                                                (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), Double.class),
                                                (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), String.class),
                                                (Date)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Date.class));

                    // A null dataintegrity column makes this row fail and be logged; the other
                    // rows continue.
                    tempQual = DataQuality.getQualityFor(TypeUtilities.toInteger(resultSet.getValueAt(i, 5)).intValue());

                    newValues.add(new DBTagValue(new LongEntityId(TypeUtilities.toLong(resultSet.getValueAt(i, 0))), value, tempQual, ts));
                }
                catch(Exception e) {
                    getLogger().error("Error reading tag value from database.", e);
                }
            }
        }
        catch(Exception e) {
            // On a query failure the isolation level is logged as a diagnostic and any rows read
            // before the failure are still returned.
            if(conn != null) {
                try {
                    getLogger().warn("Error with isolation level: " +  Integer.valueOf(conn.getTransactionIsolation()).toString());
                }
                catch(Exception e2) {
                            // ignore exception here, its just an error generating log.
                }               
            }

            getLogger().error("Error reading tag values.", e);

            return newValues;
        }
        finally {
            DBUtilities.close(conn);
        }
        return newValues;
    }

    public void storeTagValues(Collection<TagPropertyValue> tagVals) {        
        List<TagPropertyValue> valueProps = new ArrayList<TagPropertyValue>();
        List<TagPropertyValue> metaProps = new ArrayList<TagPropertyValue>();

        // break apart the tag values based on which table to write them to. Value table vs properties table
        for(TagPropertyValue v:tagVals) {
            // Value writes go to the sqlt_core value columns; every other property is
            // configuration and goes through modifyTags as sqlt_meta edits.
            if(TagProp.Value.equals(v.getProperty())) {
                valueProps.add(v);
            }
            else {
                metaProps.add(v);
            }
        }

        if(valueProps.size() > 0) {
            internalStoreTagValues(valueProps);
        }

        if(metaProps.size() > 0) {
            // Computing map that creates an empty TagDiff on first lookup, so all properties of
            // one tag collect into a single diff and cause one modifyTags call per tag.
            Map<EntityId, TagDiff> defs = new MapMaker().makeComputingMap(new Function<EntityId, TagDiff>() {
                public TagDiff apply(EntityId from) {
                    return new TagDiff();
                }
            });

            for(TagPropertyValue v:metaProps) {
                TagDiff d = defs.get(v.getId());
                d.setAttribute(v.getProperty(), v.getValue());
            }

            for(EntityId id:defs.keySet()) {
                // Each call pauses the config poll and, when the diff has changes, restamps the
                // tag's configchange so the next poll reloads it.
                modifyTags(defs.get(id), Arrays.asList(id));
            }
        }
    }

    /**
     * Takes a list of tag values to update and updates the database with their values.
     * @param tagVals the list of values to use for updates.
     */
    protected void internalStoreTagValues(List<TagPropertyValue> tagVals) {
        // Returns early only when there is nothing new and nothing cached; a call with no values
        // still tries to flush the cache.
        if((tagVals == null || tagVals.size() == 0) && valuesToWrite.size() == 0)
            return;

        // A node that is not active neither writes nor caches the values.
        if(!getGatewayContext().getRedundancyManager().isActive()) {
            if(getLogger().isTraceEnabled())
                getLogger().trace("Will not store tag values to database - system is not active.");
            return;
        }

        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Storing %d tag values to the data store.", tagVals == null ? 0 : tagVals.size()));
        }

        long start = System.currentTimeMillis();

        // The configchange filter keeps a value write off a row whose configuration changed after
        // the window start; e.g. with lastUpdate 10:00:00 a tag reconfigured at 10:00:03 is
        // skipped, and the next poll reloads it, value included.
        String query = getQuery("save_tagvalues", "UPDATE sqlt_core SET $intvalue$=?,$floatvalue$=?,$stringvalue$=?,$datevalue$=?,$dataintegrity$=?," +
                             "$valuechange$=CURRENT_TIMESTAMP WHERE $id$=? AND $configchange$<=?");

        SRConnection conn = null;
        PreparedStatement stmt = null;

        // last update date not adjusted for overlap, here when writing value change we want an exact date match
        // for update.
        Timestamp timeStamp = getLastUpdateDate(false);

        List<TagPropertyValue> toStore = tagVals;

        try {
            conn = getConnection();

            stmt = conn.prepareStatement(query);

            ///////////////////////////////////////////////////////////////////////////////////
            // connection lost - we cache writes while connection is lost. Add any new writes to
            // the cache and write everything that was cached.
            ///////////////////////////////////////////////////////////////////////////////////

            synchronized(valuesToWrite) {
                // Under the cache lock, new values are merged into the cache, so a newer value
                // replaces a cached one with an equal key, and the whole cache is then taken and
                // cleared.
                if(valuesToWrite.size() > 0) {
                    getLogger().debug(String.format("Will attempt to write %d values that have been cached due to bad connection.", valuesToWrite.size()));
                    // add the new values to the cache so they are written along with the cached ones.
                    if(tagVals != null && tagVals.size() > 0) {
                        cacheValuesToWrite(tagVals);
                    }
                    toStore = new ArrayList<TagPropertyValue>(valuesToWrite.values());
                    valuesToWrite.clear();
                }

                ///////////////////////////////////////////////////////////////////////////////////
                /// end connection lost
                ///////////////////////////////////////////////////////////////////////////////////
                if(toStore == null || toStore.size() == 0)
                    return; // if no values to store at this point, exit early.
            }

            // One transaction for the whole set, committed after the batch is finished.
            conn.setAutoCommit(false);

            BatchStatement valBatch = new BatchStatement(stmt, getBatchSize());

            for(TagPropertyValue tagVal:toStore) {
                DataTypeClass tagType = tagVal.getDataTypeClass();
                TagValue writeValue = tagVal.getValue();

                // Exactly one value column is filled per row, chosen by the value's type class,
                // and the others are set NULL; a DateTime whose date converts to null writes NULL.
                switch(tagType) {
                    case Integer:
                        stmt.setObject(1, writeValue.getValue(), Types.BIGINT);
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
                        Timestamp ts = (d == null) ? null : new Timestamp(d.getTime());
                        stmt.setObject(4, ts, Types.TIMESTAMP);
                        break;
                }
                stmt.setInt(5, DataQuality.getQualityFor(writeValue.getQuality()).getIntValue());

                // The id must be a LongEntityId; its long value is narrowed to int for the column.
                stmt.setInt(6, ((LongEntityId)tagVal.getId()).getId().intValue());

                // Binds the unadjusted window start for the configchange filter, as the comment
                // above the timestamp explains.
                stmt.setTimestamp(7, timeStamp);

                valBatch.execute();
            }

            valBatch.finish();
            conn.commit();
        }
        catch(FaultedDatabaseConnectionException fde) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug("Cannot store tag values- the datasource is faulted. The values will be cached until they can be written.", fde);
            }
            synchronized(valuesToWrite) {
                // A faulted datasource puts the whole set back in the cache, to be written by the
                // next call that gets a working connection; other errors log and drop the set.
                cacheValuesToWrite(toStore);                
            }
        }
        catch(Exception e) {
            getLogger().error("Error storing tag values.", e);
        }
        finally {
            DBUtilities.close(conn, stmt);
        }

        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Write of %d tag values took %s", toStore.size(), FormatUtil.formatDurationSince(start)));
        }
    }

    /**
     * The caller must hold the valuesToWrite lock; both call sites in internalStoreTagValues do.
     */
    protected void cacheValuesToWrite(List<TagPropertyValue> values) {
        for(TagPropertyValue v:values) {
            valuesToWrite.put(new TagPropertyValue.HashKey(v), v);
        }
    }

    protected void updateExternalScanclasses() {
        SRConnection conn = null;

        long start = System.currentTimeMillis();

        List<ExternalScanclassUpdateListener.ScanClassInformation> infos = new ArrayList<ExternalScanclassUpdateListener.ScanClassInformation>();

        try {
            // A driving store excludes its own sqlt_sci rows, written into the SQL text; a
            // non-driving store reads every row.
            String query = getQuery("read_sci", "SELECT $sc_id$, $drivername$, $lastexec$, $lastexecduration$, $lastexecrate$, " +
                                                "$lastexecopcwrites$, $lastexecopcreads$, $lastexecdbwrites$, $lastexecdbreads$," +
                                                "$lastexecdelay$, $avgexecduration$, $execcount$, $nextexec$ FROM sqlt_sci" +
                                                (isDriving ?  " WHERE $drivername$<>'" + getDriverName() + "'" : ""));

            conn = getConnection();

            // Staleness is judged against database time, the clock updateScanClassExecStatistics
            // writes nextexec in.
            Timestamp dbNow = conn.getCurrentDatabaseTime();

            Dataset rs = conn.runQuery(query);

            for(int i = 0; ( rs != null && i < rs.getRowCount() ); i++) {
                Integer id = TypeUtilities.toInteger(rs.getValueAt(i, 0));
                String driverName = TypeUtilities.toString(rs.getValueAt(i, 1));

                if(id == null)
                    continue;
                
                BasicScanClassInstance sci = new BasicScanClassInstance(driverName);
                sci.setLastExec(TypeUtilities.toDate(rs.getValueAt(i, 2)));
                sci.setLastExecDuration(TypeUtilities.toInteger(rs.getValueAt(i, 3)));
                sci.setLastExecRate(TypeUtilities.toInteger(rs.getValueAt(i, 4)));
                sci.setLastExecOPCWrites(TypeUtilities.toInteger(rs.getValueAt(i, 5)));
                sci.setLastExecOPCReads(TypeUtilities.toInteger(rs.getValueAt(i, 6)));
                sci.setLastExecDBWrites(TypeUtilities.toInteger(rs.getValueAt(i, 7)));
                sci.setLastExecDBReads(TypeUtilities.toInteger(rs.getValueAt(i, 8)));
                sci.setLastExecDelay(TypeUtilities.toInteger(rs.getValueAt(i, 9)));
                sci.setAvgExecDuration(TypeUtilities.toInteger(rs.getValueAt(i, 10)));
                sci.setExecCount(TypeUtilities.toInteger(rs.getValueAt(i, 11)));
                sci.setNextExec(TypeUtilities.toDate(rs.getValueAt(i, 12)));

                sci.evaluateStaleness(dbNow);

                String scName = getSCName(new LongEntityId(Long.valueOf(id)));

                if(exTagLog.isTraceEnabled()) {
                    exTagLog.trace(String.format("Scan class '%s'/%s staleness: %s Current time: %s Next exec: %s Stale time: %s",
                            scName == null ? "unknown" : scName, id, sci.isStale(), dbNow, sci.getNextExec(),
                            (dbNow.getTime() - sci.getNextExec().getTime())));
                }

                // Rows for scan class ids not in scCache are skipped, so the listener only hears
                // about scan classes this store knows by name.
                if(StringUtils.isBlank(scName)) {
                    if(getLogger().isTraceEnabled()) {
                        getLogger().trace(String.format("Scan class information loaded for unknown scan class, id: %s", Long.valueOf(id).longValue()));
                    }
                    continue;
                }
                infos.add(new ExternalScanclassUpdateListener.ScanClassInformation(new LongEntityId(Long.valueOf(id)), scName, sci));
            }

            // The listener gets one call with all surviving rows, and only when there is at least
            // one.
            if(infos.size() > 0 && getExternalScanclassListener() != null) {
                getExternalScanclassListener().scanclassInformationUpdated(infos);
            }
        }
        catch(Exception e) {
            // Errors are logged only; they never fail the poll.
            log.error("Error loading scan class instances from database.", e);
        }
        finally {
            DBUtilities.close(conn);
        }

        if(getLogger().isDebugEnabled()) {
            if(infos.size() > 0)
                getLogger().debug(String.format("External scan class info for %d scan classes took %s", infos.size(), FormatUtil.formatDurationSince(start)));
        }
    }

    /**
     * Adds the given tags under the parent folder.
     */
    public void addTags(TagPath parentFolder, List<? extends Tag> tags) throws Exception {
        long start = System.currentTimeMillis();

        int totalCount = addTagsV2(parentFolder, tags);

        if(getLogger().isDebugEnabled())
            getLogger().debug(String.format("Insert of %d tags took %s", totalCount, FormatUtil.formatDurationSince(start)));
    }

    protected int addTagsV2(TagPath parentFolder, List<? extends Tag> tags) throws Exception {
        List<GeneralTagConfig<Tag, String>> flatTags = flattenTags(parentFolder, tags);

        Map<Integer, GeneralTagConfig<Tag, String>> added = null;
        
        try {
            // Pausing freezes lastUpdate during the insert, so the rows inserted here are re-read
            // by the next unpaused poll and reach the in-memory model that way.
            setConfigPaused(true);

            added = insertTags(flatTags, null);

            // if udt_def is in added, make sure to load its members into the database.
            for(Entry<Integer, GeneralTagConfig<Tag, String>> e:added.entrySet()) {
                // Each newly inserted ComplexTag then has its members inserted with its new
                // database id as owner.
                if(e.getValue().getDefinition() instanceof ComplexTag) {
                    insertComplexTag(e.getKey(), (ComplexTag)e.getValue().getDefinition());
                }
            }
        }
        finally {
            setConfigPaused(false);
        }

        // The count is of flattened configurations, including any whose id could not be found
        // after the insert.
        return flatTags.size();
    }

    protected void insertComplexTag(Integer ownerId, ComplexTag tag) throws Exception {
        Collection<Member> members = tag.getMembers(false);

        List<GeneralTagConfig<Tag, String>> toAdd = new ArrayList<GeneralTagConfig<Tag, String>>();

        for(Member m:members) {
            // Each member is stored with its folder UID as its path.
            String parentUID = m.getFolderUID();
            toAdd.add(new GeneralTagConfig<Tag, String>(parentUID, m.getObject()));
        }
        insertTags(toAdd, ownerId);
    }

    protected Map<Integer, GeneralTagConfig<Tag, String>> insertTags(List<GeneralTagConfig<Tag, String>> tags, Integer ownerId) throws Exception {

        // Null or empty input returns null, not an empty map.
        if(tags == null || tags.size() == 0) {
            return null;
        }

        SRConnection conn = null;
        PreparedStatement stmt = null;

        Map<Integer, GeneralTagConfig<Tag, String>> ret = new HashMap<Integer, GeneralTagConfig<Tag, String>>();

        // configchange is inserted as NULL: it marks the rows of this unfinished transaction,
        // which getIdsForNewTags reads back and the final update stamps.
        String insQuery = getQuery("tag_ins1", "INSERT INTO sqlt_core($name$, $path$, $drivername$, $tagtype$, $datatype$, " +
                "$enabled$, $accessrights$, $scanclass$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$, " +
                "$deleted$, $configchange$) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?, null)");


        try {
            conn = getConnection();
            // Core rows, properties, alarms, permissions and the final stamp all commit together
            // on this connection.
            conn.setAutoCommit(false);

            try {
                stmt = conn.prepareStatement(insQuery);

                BatchStatement coreStmt = new BatchStatement(stmt, getBatchSize());

                writeCoreTag(coreStmt, tags, ownerId);

                coreStmt.finish();
            }
            finally {
                DBUtilities.close(stmt);
            }

            // Maps lower-cased 'path/name' to the generated id for every core row still carrying a
            // NULL configchange.
            Map<String, Integer> idMap = getIdsForNewTags(conn);

            PreparedStatement metaStmt = null;
            PreparedStatement alertStmt = null;
            PreparedStatement permStmt = null;

            try {

                metaStmt = getMetaInsertStatement(conn);
                alertStmt = getAlarmStateStatement(conn);
                permStmt = getPermissionStatment(conn);

                BatchStatement metaBatch = new BatchStatement(metaStmt, getBatchSize());
                BatchStatement alertBatch = new BatchStatement(alertStmt, getBatchSize());
                BatchStatement permBatch = new BatchStatement(permStmt, getBatchSize());

                TaskProgressUpdater updater = null;
                updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
                updater.setIndeterminate(false);
            
                updater.setProgress(0);
                updater.setProgressMax(tags.size());

                updater.setNote("Storing tag properties...");

                // A cancelled progress task throws out of the method before the commit.
                for(int i = 0; i < tags.size(); i++) {
                    if(updater.isCanceled())
                        throw new TaskCancellationException();

                    updater.setProgress(i);

                    GeneralTagConfig<Tag, String> tc = tags.get(i);

                    String curName = tc.getDefinition().getName();

                    String path = tc.getPath();
                    // Rebuilds the key getIdsForNewTags uses: a blank path gives just the name,
                    // otherwise the path with one trailing '/' then the name; e.g. path 'Motors',
                    // name 'Speed' gives 'motors/speed' once lower-cased.
                    path = StringUtils.isBlank(path) ? "" : path.endsWith("/") ? path : path + "/";

                    path = path + curName;

                    Integer id = idMap.get(path.toLowerCase());

                    // A tag whose key has no id, or a non-positive one, is left out of the result
                    // and gets no properties, alarms or permissions.
                    if(id != null && id > 0) {
                        ret.put(id, tc);
                        bulkInsertTagMeta(metaBatch, id, getTagPropValues(tc.getDefinition()));
                        // Alarms are written through the connection directly with tryUpdate false,
                        // so every definition is inserted as new.
                        storeAlarmConfiguration(conn, id.longValue(), tc.getDefinition().getAlarmStates(),  "", false);
                        writePermissions(permBatch, id, tc.getDefinition().getPermissionModel()); 
                    }
                }
            
                metaBatch.finish();
                alertBatch.finish();
                permBatch.finish();
            }
            finally {
                DBUtilities.close(metaStmt);
                DBUtilities.close(alertStmt);
                DBUtilities.close(permStmt);
            }

            // mark the new rows as configured, then commit.
            String cfgUpdate = getQuery("UPDATE_CFG_CHANGE","UPDATE sqlt_core SET $configchange$=CURRENT_TIMESTAMP WHERE $configchange$ is null");

            // Stamps every row still NULL with the database time inside the same transaction, so
            // the new rows are committed already stamped and fall into the next poll window.
            conn.runUpdateQuery(cfgUpdate);

            conn.commit();
        }
        finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    protected void writeCoreTag(BatchStatement stmt, List<GeneralTagConfig<Tag, String>> tags, Integer ownerId) throws SQLException, TaskCancellationException {
        Tag t = null;
        
        TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
        updater.setIndeterminate(false);
            
        updater.setProgress(0);
        updater.setProgressMax(tags.size());
        updater.setNote("Storing core tag information...");

        for(int i = 0; i < tags.size(); i++) {
            if(updater.isCanceled())
                throw new TaskCancellationException();

            updater.setProgress(i);

            GeneralTagConfig<Tag, String> tc = tags.get(i);

            t = tc.getDefinition();
            int j = 1;

            TagValue v = t.getValue();

            // Parameters follow the insert's column order: name, path, drivername, tagtype,
            // datatype, enabled, accessrights, scanclass, the four value columns, dataintegrity,
            // deleted.
            stmt.getStatement().setString(j++, t.getName());
            stmt.getStatement().setString(j++, (tc.getPath() == null) ? "" : tc.getPath());
            // The definition must have DriverName and ScanClass attributes; their values are cast
            // to String.
            stmt.getStatement().setString(j++, (String)t.getAttribute(TagProp.DriverName).getValue());
            stmt.getStatement().setInt(j++, t.getType().getIntValue());
            // A tag with no data type is stored with Int4's code, since the datatype column is NOT
            // NULL.
            stmt.getStatement().setInt(j++, t.getDataType() == null ? DataType.Int4.getIntValue() : t.getDataType().getIntValue());
            stmt.getStatement().setInt(j++, t.isEnabled() ? 1 : 0 );
            stmt.getStatement().setInt(j++,  t.getAccessRights().getIntValue());

            // A null or unknown scan class name stores 0.
            stmt.getStatement().setInt(j++, findSCID((String)t.getAttribute(TagProp.ScanClass).getValue()));

            // Folders and tags without a data type store no value in any of the four columns.
            if(t.getDataType() == null || t.getType() == TagType.Folder) {
                stmt.getStatement().setNull(j++, Types.BIGINT);
                stmt.getStatement().setNull(j++, Types.DOUBLE);
                stmt.getStatement().setNull(j++, Types.VARCHAR);
                stmt.getStatement().setNull(j++, Types.TIMESTAMP);
            }
            else {
                switch(t.getDataType().getTypeClass()) {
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
                        stmt.getStatement().setTimestamp(j++, new Timestamp(TypeUtilities.toDate(v.getValue()).getTime()));
                        break;          
                }
            }

            stmt.getStatement().setInt(j++, DataQuality.getQualityFor(v.getQuality()).getIntValue());
            // The deleted flag starts at 0; configchange is set by the SQL text itself.
            stmt.getStatement().setInt(j++, 0);
            stmt.execute();
        }
    }

    protected Map<String, Integer> getIdsForNewTags(SRConnection conn) throws SQLException {
        String query = getQuery("SEL_NEW_IDS", "SELECT $id$, $path$, $name$ FROM sqlt_core WHERE $configchange$ is null");

        Dataset newTags = conn.runQuery(query);

        Map<String, Integer> idMap = new HashMap<String, Integer>();

        for(int i = 0; i < newTags.getRowCount(); i++) {
            Integer id = TypeUtilities.toInteger(newTags.getValueAt(i,0));
            String path = (String)newTags.getValueAt(i,1);
            String name = (String)newTags.getValueAt(i, 2);

            if(id != null) {
                // Same key rule as insertTags: a blank path gives the name, otherwise path plus
                // '/' unless it already ends with one, then the name, all lower-cased; two new
                // rows differing only by case share a key and the later row wins.
                idMap.put( (( StringUtils.isBlank(path) ? "" : (path.endsWith("/") ? path : (path + "/"))) + name).toLowerCase(), id);
            }
        }
        return idMap;
    }

    protected Iterator<PropertyValue> getTagPropValues(final Tag tag) {
        Iterator<TagProp> itr = null;

        // A TagDiff yields only its changed attributes, any other tag every TagProp; the transform
        // is lazy, reading each attribute from the tag while the consumer iterates.
        if(tag instanceof TagDiff) {
            itr = ((TagDiff)tag).getChangedAttributes().iterator();
        }
        else {
            itr = Iterators.forArray(TagProp.values());
        }

        return Iterators.transform(itr, new Function<TagProp, PropertyValue>() {
            public PropertyValue apply(TagProp from) {
                return new PropertyValue(from, tag.getAttribute(from).getValue());
            }
        });
    }

    public void modifyTags(TagDiff diff, Collection<EntityId> tagIds) {
        try {
            // Pausing keeps the poll window fixed while rows are restamped, so the next unpaused
            // poll reads the edits back in full.
            setConfigPaused(true);
            TaskProgressUpdater updater = new TaskProgressUpdater(getGatewayContext().getProgressManager().getProgressListenerForThread());
            updater.setIndeterminate(false);

            updater.setProgressMax(tagIds.size());
            updater.setNote("Updating tags...");

            modifyTags(tagIds, diff, updater);
        }
        finally {
            setConfigPaused(false);
        }
    }

    protected void modifyTags(Collection<EntityId> tagIds, TagDiff diff, TaskProgressUpdater updater) {
        SRConnection conn = null;
        PreparedStatement stmt = null;

        PreparedStatement metaStmt = null;

        StringBuilder qb = new StringBuilder();

        boolean noWrite = true;
        String coreQuery = null;

        // configchange is always set, so any write here makes every edited tag reload on the next
        // poll. Each changed column appends 'col=?, ', and the parameters below must be bound in
        // exactly this append order.
        qb.append("UPDATE sqlt_core SET $configchange$=CURRENT_TIMESTAMP, ");
        if(diff.isTypeChanged()) {
            qb.append("$tagtype$=?, ");
            noWrite = false;
        }
            
        if(diff.isNameChanged()) {
            qb.append("$name$=?, ");
            noWrite = false;
        }
        
        if(diff.isDataTypeChanged()) {
            qb.append("$datatype$=?, ");
            noWrite = false;
        }
        
        if(diff.isEnabledChanged()) {
            qb.append("$enabled$=?, ");
            noWrite = false;
        }
        
        // Value columns are rewritten only when the data type changed too; a value change alone
        // leaves the sqlt_core value columns as they are.
        if(diff.isValueChanged() && diff.isDataTypeChanged()) {
            qb.append("$intvalue$=?, $floatvalue$=?, $stringvalue$=?, $datevalue$=?, " +
                         "$dataintegrity$=?, ");
            noWrite = false;
        }

        if(diff.isAccessRightsChanged()) {
            qb.append("$accessrights$=?, ");
            noWrite = false;
        }
        
        if(diff.isScanClassChanged()) {
            qb.append("$scanclass$=?, ");
            noWrite = false;
        }

        if(diff.isDriverNameChanged()) {
            qb.append("$drivername$=?, ");
            noWrite = false;
        }

        // Alarm, permission and property changes write to other tables but still count as a write,
        // so the core row is restamped.
        if(diff.isAlarmStatesModified() || diff.isPermissionModelChanged() || diff.getChangedAttributes().size() > 0) {
            noWrite = false;
        }

        if(diff instanceof ComplexTagDiff && ( (ComplexTagDiff)diff ).hasChanges()) {
            noWrite = false;
        }

        // if no tag meta has changed, don't spend the time to do the update.
        if(noWrite)
            return;
        
        // Old sqlt_meta rows for every changed property are deleted first, on their own
        // connection, so the inserts below leave one row per name.
        try {
            // remove the changed properties before they are inserted again as part of the update.
            deleteTagPropertiesForUpdate(tagIds, diff);

            // Structural changes to complex tags run per tag before the core update; a failure on
            // one tag is logged and the others continue.
            if(diff instanceof ComplexTagDiff) {
                for(EntityId id:tagIds) {
                    try {
                        modifyComplexTag(id, (ComplexTagDiff)diff);
                    }
                    catch(Exception e2) {
                        log.error("Error updating tag structure.", e2);
                    }
                }
            }

            conn = getConnection();
            // Auto-commit: each statement takes effect by itself, so an error part way through
            // leaves the earlier tags updated.
            conn.setAutoCommit(true);
            // Drops the trailing ', ' of the last SET item; e.g. '... $name$=?, ' becomes '...
            // $name$=?' before ' WHERE $id$=?' is added.
            qb.setLength(qb.length() - 2); // remove the trailing commas
            qb.append(" WHERE $id$=?");

            // The text depends on which fields changed, so it goes to the query cache with a null
            // key.
            coreQuery = getQuery(null, qb.toString());

            stmt = conn.prepareStatement(coreQuery);

            metaStmt = getMetaInsertStatement(conn);

            BatchStatement metaBatch = new BatchStatement(metaStmt, getBatchSize());
            
            for (EntityId eid : tagIds)
            {
                if (updater != null && updater.isCanceled())
                    throw new TaskCancellationException();

                int tagId = ((LongEntityId)eid).getId().intValue();

                if(diff.getChangedAttributes().size() > 0) {
                    bulkInsertTagMeta(metaBatch, tagId, getTagPropValues(diff));
                }

                if(diff.isAlarmStatesModified()) {
                    storeAlarmConfiguration(conn, (long)tagId, diff.getAlarmStates(), "", true);
                }

                if(diff.isPermissionModelChanged()) {
                    // Permissions are replaced as a whole: with true passed, writePermissions
                    // deletes the tag's existing rows before inserting the new ones.
                    writePermissions(conn, tagId, diff.getPermissionModel(), true);
                }

                int j = 1;
                if(diff.isTypeChanged())
                    stmt.setInt(j++, diff.getType().getIntValue());
                if(diff.isNameChanged()) 
                    stmt.setString(j++, diff.getName());
                if(diff.isDataTypeChanged()) 
                    stmt.setInt(j++, diff.getDataType().getIntValue());
                if(diff.isEnabledChanged()) 
                    stmt.setBoolean(j++, diff.isEnabled());
                
                if(diff.isValueChanged() && diff.isDataTypeChanged())
                {

                    // Only the column matching the new data type's class receives the value; the
                    // other three get NULL.
                    stmt.setObject(j++, ( diff.getDataType().getTypeClass() == DataTypeClass.Integer ) ? diff.getValue().getValue() : null );
                    stmt.setObject(j++, ( diff.getDataType().getTypeClass() == DataTypeClass.Float   ) ? diff.getValue().getValue() : null );
                    stmt.setObject(j++, ( diff.getDataType().getTypeClass() == DataTypeClass.String  ) ? diff.getValue().getValue() : null );
                    stmt.setObject(j++, ( diff.getDataType().getTypeClass() == DataTypeClass.DateTime) ? diff.getValue().getValue() : null );

                    stmt.setInt(j++, DataQuality.getQualityFor(diff.getValue().getQuality()).getIntValue() );
                }
                
                if(diff.isAccessRightsChanged()) 
                    stmt.setInt(j++, diff.getAccessRights().getIntValue());
                if(diff.isScanClassChanged()) 
                    stmt.setInt(j++, findSCID((String)diff.getAttribute(TagProp.ScanClass).getValue()));
                if(diff.isDriverNameChanged()) 
                    stmt.setString(j++, (String)diff.getAttribute(TagProp.DriverName).getValue());

                // The tag id is always the last parameter, matching the appended WHERE clause.
                stmt.setInt(j++, tagId);
                stmt.executeUpdate();

                if(updater != null)
                    updater.increment();

                // remove the tag def from our local cache.
                tagDefCache.remove(eid);
            }
            metaBatch.finish();
        }
        catch(Exception e) {
            // Errors are logged and not rethrown.
            log.error("Error updating tag structure.", e);
        }
        finally {
            DBUtilities.close(metaStmt);
            DBUtilities.close(conn, stmt);
        }
    }

    public void modifyTagPaths(List<EntityId> ids, List<TagPath> newPaths) throws Exception {
        if(ids.size() != newPaths.size())
            throw new IllegalArgumentException("The length of the provided id set does not match that of the path set.");

        SRConnection conn = null;
        PreparedStatement stmt = null;

        try {
            conn = getConnection();
            // Restamps configchange so the next poll reloads each tag at its new path.
            stmt = conn.prepareStatement(getQuery("modifytagpaths", "UPDATE sqlt_core SET $path$=?,$name$=?, $configchange$=CURRENT_TIMESTAMP WHERE $id$=?"));

            for(int i = 0; i < ids.size(); i++) {
                TagPath newPath = newPaths.get(i);
                int tagId = ((LongEntityId)ids.get(i)).getId().intValue();
                int j = 1;

                // The parent path is stored in its partial string form and the last element as the
                // name, the two columns loadTagsFromResultset rebuilds the path from.
                stmt.setString(j++, newPath.getParentPath().toStringPartial());
                stmt.setString(j++, newPath.getItemName());

                stmt.setInt(j++, tagId);
                stmt.executeUpdate();
            }
        }
        catch(Exception e) {
            // Only the size check throws; database errors are logged.
            log.error("Error modifying tag paths", e);
        }
        finally {
            DBUtilities.close(conn, stmt);
        }
    }

    protected PreparedStatement getMetaInsertStatement(SRConnection conn) throws SQLException {
        // Column order intval, floatval, stringval, tagid, name is the order addPropertyToBatch
        // binds.
        String insQuery = getQuery("ins_tagmeta", "INSERT INTO sqlt_meta($intval$,$floatval$,$stringval$,$tagid$,$name$) VALUES(?,?,?,?,?)");
        return conn.prepareStatement(insQuery);
    }

    protected void bulkInsertTagMeta(BatchStatement stmt, int tagId, Iterator<PropertyValue> itr) throws Exception {
        if(itr == null)
            return;

        while(itr.hasNext()) {
            PropertyValue pv = itr.next();
            Property<?> p = pv.getProperty();

            // ExtendedProperties become one row per contained property and PropertyOverrides one
            // set per override key; plain TagProps are stored only if they are attributes, not
            // DataSet-typed and different from their default, so a default value produces no row.
            if(TagProp.ExtendedProperties.equals(p)) {
                addPropertySetToBatch(tagId, stmt, null, (PropertySet)pv.getValue());
            }
            else if(TagProp.PropertyOverrides.equals(p)) {
                OverrideMap ot = (OverrideMap)pv.getValue();
                if(ot != null) {
                    Set<Entry<String, PropertySet>> vals = ot.entrySet();
                    if(vals != null) {
                        for(Entry<String, PropertySet> e:vals) {
                            addPropertySetToBatch(tagId, stmt, e.getKey(), e.getValue());
                        }
                    }
                }
            }            
            else if(p instanceof TagProp) {
                TagProp tp = (TagProp)p;
                if(tp.isAttribute() && tp.getTypeClass() != DataTypeClass.DataSet && !TypeUtilities.equals(pv.getValue(), tp.getDefaultValue()))
                    addPropertyToBatch(tagId, stmt, tp.name(), pv.getValue(), tp.getTypeClass());
            }
        }
    }

    protected void addPropertyToBatch(int tagId, BatchStatement propStmt, String name, Object value, DataTypeClass dtype) throws Exception {
        addPropertyToBatch(tagId, propStmt, name, value, dtype, null, null, false);
    }

    protected void addPropertySetToBatch(int tagId, BatchStatement stmt, String subPath, PropertySet props) throws Exception {
        // A null or empty set adds nothing.
        if(props == null || props.getCount() <= 0)
            return;
        
        for(Property p:props.getProperties()) {
            Object v = props.get(p);
            DataType dtype = null;
            DataTypeClass dtypeClass = null;

            // Alarm configuration lives in the alarm tables, so it is skipped here.
            if(p.equals(TagAttribute.AlarmConfiguration)) {
                continue;
            }            
            else if(p.equals(TagProp.ExtendedProperties)) {
                // Nested extended properties are added under the same tag with the same sub path.
                addPropertySetToBatch(tagId, stmt, subPath, (PropertySet)v);
            }            
            else if(p.equals(TagProp.Value)) {
                // The value's type comes from getTypeForValueProp on the set, and a TagValue is
                // unwrapped to its raw value before storing.
                dtype = getTypeForValueProp(props);
                dtypeClass = dtype.getTypeClass();

                if(v instanceof TagValue) {
                    v = ((TagValue)v).getValue();
                }
            }
            else if(p instanceof TagProp) {
                dtypeClass = ((TagProp)p).getTypeClass();
                dtype = null;
            }
            else {
                // Custom properties take their data type from the property's Java class; a class
                // with no DataType gives a null type class and the property is skipped.
                dtype = DataType.getTypeForClass(p.getType());
                dtypeClass = dtype == null ? null : dtype.getTypeClass();
            }

            if(dtypeClass != null)
                addPropertyToBatch(tagId, stmt, p.getName(), v, dtypeClass, dtype, subPath, !(p instanceof TagProp));
        }
    }

    protected void addPropertyToBatch(int tagId, BatchStatement stmt, String name, Object value, DataTypeClass dtype, DataType type, String subPath, boolean isCustom) throws SQLException {
        int j = 1;
        // One of the three value columns receives the value by type class; DateTime, DataSet and
        // any other class fall to the default branch and are stored as text.
        switch(dtype) {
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

            case String:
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

    protected void deleteTagPropertiesForUpdate(Collection<EntityId> ids, TagDiff diff) throws SQLException {
        String query = getQuery("DELETE_PROPS2","DELETE FROM sqlt_meta WHERE $tagid$=? and $name$=?");

        SRConnection conn = getConnection();

        BatchStatement stmt = null;

        try {
            stmt = new BatchStatement(conn.prepareStatement(query), getBatchSize());

            for(EntityId id:ids) {
                deleteTagPropertiesForUpdate(id, diff, stmt);
            }

            stmt.finish();
        }
        finally {
            stmt.close();
            DBUtilities.close(conn);
        }
    }

    protected void deleteTagPropertiesForUpdate(EntityId id, TagDiff diff, BatchStatement stmt) throws SQLException {
        // One delete per changed attribute name; complex diffs then recurse into each modified
        // member by its own id and into each modified override set.
        for(TagProp p:diff.getChangedAttributes()) {
            if(TagProp.ExtendedProperties.equals(p)) {
                deletePropertiesForUpdate(id, (PropertySet)diff.getAttribute(p).getValue(), null, stmt);
            }
            else {
                deletePropertyForUpdate(id, p, null, stmt);
            }
        }

        if(diff instanceof ComplexTagDiff) {
            ComplexTagDiff cdiff = (ComplexTagDiff)diff;

            for(Entry<String, TagDiff> e:cdiff.getModifiedMembers().entrySet()) {
                EntityId memEid = getIdForMemberPath(id, e.getKey());

                deleteTagPropertiesForUpdate(memEid, e.getValue(), stmt);
            }

            for(Entry<String, PropertySet> e:cdiff.getModifiedOverrides().entrySet()) {
                deletePropertiesForUpdate(id, e.getValue(), e.getKey(), stmt);
            }
        }
    }

    protected void deletePropertiesForUpdate(EntityId id, PropertySet ps, String overridePath, BatchStatement stmt) throws SQLException {
        // Deletes every property present in the set and, for a PropertySetDiff, every removed
        // property as well, so both changed and dropped names lose their stored rows.
        for(PropertyValue pv:ps) {
            deletePropertyForUpdate(id, pv.getProperty(), overridePath, stmt);
        }

        if(ps instanceof PropertySetDiff) {
            for(Property<?> p:((PropertySetDiff)ps).getRemoved()) {
                deletePropertyForUpdate(id, p, overridePath, stmt);
            }
        }        
    }

    protected void deletePropertyForUpdate(EntityId owner, Property<?> prop, String overridePath, BatchStatement stmt) throws SQLException  {
        // Matches rows by owner database id and property name.
        stmt.stmt.setLong(1, getDBId(owner));
        stmt.stmt.setString(2, prop.getName());
        stmt.execute();
    }

    protected PreparedStatement getAlarmStateStatement(SRConnection conn) throws SQLException  {
        // Prepares the insert for sqlt_as, the legacy state layout that upgradeAlerts reads from.
        String query = getQuery("INS_ALARMSTATES","INSERT INTO sqlt_as($tagid$,$statename$,$severity$," +
                                            "$low$,$high$,$flags$,$lotagpath$,$hitagpath$,$timedeadband$," +
                                            "$timedbunits$) VALUES(?,?,?,?,?,?,?,?,?,?)");
        return conn.prepareStatement(query);
    }

    protected void modifyComplexTag(EntityId tagId, ComplexTagDiff diff) throws Exception {
        Map<String, Member> newMembers = diff.getNewMembers();
        Map<String, TagDiff> modifiedMembers = diff.getModifiedMembers();
        Set<String> removedMembers = diff.getRemovedMembers();
        OverrideMap modifiedOverrides = diff.getModifiedOverrides();

        Long tId = getDBId(tagId);

        SRConnection conn = null;

        try {
            conn = getConnection();
            if(removedMembers != null && removedMembers.size() > 0) {
                // Removed members are soft-deleted like any tag, on this connection.
                deleteTagsBatch(conn, getIdsForMemberPaths(tagId, removedMembers), null);
            }

            // Override sets are stored as sqlt_meta rows under the parent tag with the override
            // key as sub path; an override carrying an alarm configuration also has its alarms
            // inserted.
            if(modifiedOverrides != null && modifiedOverrides.size() > 0) {
                BatchStatement metaBatch = new BatchStatement(getMetaInsertStatement(conn), getBatchSize());
                for(Entry<String, PropertySet> e:modifiedOverrides.entrySet()) {
                    // tId is null when the entity id has no database id; then neither overrides
                    // nor new members are written.
                    if(tId != null) {
                        addPropertySetToBatch(tId.intValue(), metaBatch, e.getKey(), e.getValue());
                        if(e.getValue().contains(TagAttribute.AlarmConfiguration)) {
                            insertTagAlarmConfig(conn, tId,
                                                 ((AlarmConfiguration)e.getValue().get(TagAttribute.AlarmConfiguration)).getDefinitions(), e.getKey());
                        }
                    }
                }
                metaBatch.finish();
                metaBatch.close();
            }
        }
        finally {
            DBUtilities.close(conn);
        }        

        // Modified members are edited after the connection above is closed, each through the
        // internal modifyTags with no progress updater; a member path with no id is logged and
        // skipped.
        if(modifiedMembers != null && modifiedMembers.size() > 0) {
            for(Entry<String, TagDiff> e:modifiedMembers.entrySet()) {
                EntityId id = getIdForMemberPath(tagId, e.getKey());
                if(id != null)
                    modifyTags(Arrays.asList(id), e.getValue(), null);
                else
                    getLogger().warn(String.format("Tried to edit non-existant member path '%s', under parent id '%s'", e.getKey(), tagId));
            }
        }

        // New members are inserted with the parent's database id as owner.
        if(newMembers != null && newMembers.size() > 0 && tId != null) {
            List<GeneralTagConfig<Tag, String>> toAdd = new ArrayList<GeneralTagConfig<Tag, String>>();
            for(Member m:newMembers.values()) {
                String parentUID = m.getFolderUID();
                toAdd.add(new GeneralTagConfig<Tag, String>(parentUID, m.getObject()));
            }
            insertTags(toAdd, tId.intValue());
        }
    }

    protected void storeAlarmConfiguration(SRConnection conn, Long tagId, AlarmConfiguration config, String overridePath, boolean tryUpdate) throws Exception {
        if(config == null)
            return;

        List<AlarmDefinition> toAdd = new ArrayList<AlarmDefinition>();
        Map<Long, AlarmDefinition> toUpdate = new HashMap<Long, AlarmDefinition>();
        Collection<String> toRemove = null;

        // Only a diff configuration carries names of alarms to remove.
        if(config instanceof AlarmConfigurationDiff) {
            toRemove = ((AlarmConfigurationDiff) config).getRemoved();
        }

        // Without tryUpdate every definition is inserted as new; this is the path for freshly
        // inserted tags and for the legacy upgrade.
        if(!tryUpdate) {
            toAdd = config.getDefinitions();
        }
        else {
            // Lookup of an alarm's id by tag id and name, used for both existing and removed
            // alarms below.
            PreparedStatement sel = conn.prepareStatement(getQuery("SEL_ALARM_ID1", "SELECT $id$ FROM sqlt_alarm WHERE $tagid$=? and $name$=?"));
            // '1=? or name=?' lets one statement clear either all properties of an alarm (first
            // parameter 1) or one named property (first parameter 0).
            PreparedStatement delProps = conn.prepareStatement(getQuery("DEL_ALARMPROP1", "DELETE FROM sqlt_alarm_meta WHERE $alarmid$=? and (1=? or $name$=?)"));
            PreparedStatement updateName = conn.prepareStatement(getQuery("UPD_ALARM_NAME1", "UPDATE sqlt_alarm SET $name$=? WHERE $id$=?"));

            PreparedStatement delAlarm = null;

            try {
                for(AlarmDefinition def: config.getDefinitions()) {
                    if(def instanceof AlarmDefinitionDiff && !((AlarmDefinitionDiff)def).hasChanges())
                        continue;

                    sel.setLong(1, tagId);
                    // A renamed alarm is still found by its original name.
                    sel.setString(2, def instanceof AlarmDefinitionDiff ? ((AlarmDefinitionDiff)def).getOriginalName() : def.getName());

                    Long alarmId = (Long)TypeUtilities.coerceNullSafe(executeScalar(sel), Long.class);

                    if(alarmId != null) {
                        toUpdate.put(alarmId, def);

                        if(def instanceof AlarmDefinitionDiff) {
                            AlarmDefinitionDiff diff = (AlarmDefinitionDiff)def;
                            if(diff.isNameChanged()) {
                                updateName.setString(1, diff.getName());
                                updateName.setLong(2, alarmId);
                                updateName.execute();
                            }

                            // setting up the alert properties to delete, named exactly as those removed, and named same as an updated property value
                            Iterator<Property<?>> itr = Iterators.concat(diff.getRemoved().iterator(), diff.getProperties().iterator());
                            while(itr.hasNext()) {
                                delProps.setLong(1,alarmId);
                                delProps.setInt(2, 0);
                                delProps.setString(3, itr.next().getName());
                                delProps.execute();
                            }
                        }
                        else {
                            // not a diff, add as a full table add, but delete previously existing properties.
                            delProps.setLong(1, alarmId);
                            delProps.setInt(2, 1);
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();
                        }
                    }
                    else {
                        // An alarm not yet in the table is inserted, even when it arrives as a
                        // diff.
                        toAdd.add(def);
                    }
                }

                if(toRemove != null && toRemove.size() > 0) {
                    delAlarm = conn.prepareStatement(getQuery("DEL_ALARM","DELETE FROM sqlt_alarm WHERE $id$=?"));

                    for(String name:toRemove) {
                        sel.setLong(1, tagId);
                        sel.setString(2, name);
                        Long alarmId = TypeUtilities.toLong(executeScalar(sel));
                        if(alarmId != null) {
                            // remove any existing properties for this alarm
                            delProps.setLong(1, alarmId);
                            delProps.setInt(2, 1);
                            delProps.setNull(3, Types.VARCHAR);
                            delProps.execute();

                            // delete the alarm itself
                            delAlarm.setLong(1, alarmId);
                            delAlarm.execute();
                        }
                    }
                }
            }
            finally {
                DBUtilities.close(sel);
                DBUtilities.close(delProps);
                DBUtilities.close(delAlarm);
                DBUtilities.close(updateName);
            }
        }

        // Updated alarms keep their ids and only get their property rows reinserted; toAdd goes
        // through insertTagAlarmConfig, which writes the new alarms' properties too.
        if(toAdd.size() > 0 || toUpdate.size() > 0) {
            insertTagAlarmConfig(conn, tagId, toAdd, overridePath);

            if(toUpdate.size() > 0) {
                insertTagAlarmProperties(conn, toUpdate);
            }
        }
    }

    protected void insertTagAlarmConfig(SRConnection conn, Long tagId, List<AlarmDefinition> config, String overridePath) throws SQLException {
        if(config == null || config.size() == 0)
            return;

        // The highest alarm id before inserting lets the rows added below be found afterwards
        // without generated keys; an empty table gives null, treated as 0.
        Long maxId = TypeUtilities.toLong(conn.runScalarQuery(getQuery("SEL_MAXALMID","SELECT max($id$) FROM sqlt_alarm")));

        BatchStatement insDef = new BatchStatement(conn.prepareStatement(getQuery("INS_ALMDEF1","INSERT INTO sqlt_alarm($tagid$,$name$) values(?,?)")), getBatchSize());

        try {
            for(AlarmDefinition def: config) {
                int j = 1;

                insDef.getStatement().setLong(j++, tagId);
                insDef.getStatement().setString(j++, def.getName());

                insDef.execute();
            }
            insDef.finish();
        }
        finally {
            insDef.close();
        }

        // figure out the alarm ids for what we just inserted, but only what's after the max id we knew about before.
        Dataset newAlarms =  conn.runPrepQuery(getQuery("SEL_NEWALMDEF1", "SELECT $id$, $tagid$, $name$ FROM sqlt_alarm WHERE $id$>?"), (maxId == null ? 0 : maxId));

        Map<Multikey, Long> intermediate = new HashMap<Multikey, Long>();

        // Each new row is keyed by (tag id, name) to its alarm id; e.g. max id 40, inserting 'Hi'
        // and 'Lo' for tag 7 reads back 41 and 42 keyed (7,'Hi') and (7,'Lo'). Rows others
        // inserted after the max are read too but match no definition here.
        for(int i = 0; i < newAlarms.getRowCount(); i++) {
            Long almId = TypeUtilities.toLong(newAlarms.getValueAt(i, 1));
            String name = TypeUtilities.toStr(newAlarms.getValueAt(i, 2));
            Multikey key = new Multikey(almId, name);

            intermediate.put(key, TypeUtilities.toLong(newAlarms.getValueAt(i, 0)));
        }

        Map<Long, AlarmDefinition> insertedDefs = new HashMap<Long, AlarmDefinition>();

        // for each def we inserted, try to find its assigned id

        for(AlarmDefinition d:config) {
            Multikey key = new Multikey(tagId, d.getName());
            Long id = intermediate.get(key);

            if(id == null) {
                // A definition whose key was not found is logged and gets no property rows.
                log.error("Unable to locate new id for alarm: " + key.toString());
            }
            else {
                insertedDefs.put(id, d);
            }
        }

        // save off the property values for this newly inserted alarm.
        insertTagAlarmProperties(conn, insertedDefs);
    }
    
    protected void insertTagAlarmProperties(SRConnection conn, Map<Long, AlarmDefinition> defs) throws SQLException {
        if( defs == null || defs.size() == 0)
            return;

        BatchStatement stmt = new BatchStatement(conn.prepareStatement(getQuery("INS_ALMPROP2","INSERT INTO sqlt_alarm_meta($alarmid$,$name$," +
                                                                                "$intvalue$,$stringvalue$,$floatvalue$,$bindtype$) values(?,?,?,?,?,?)")), getBatchSize());

        try {
            for(Entry<Long, AlarmDefinition> entry:defs.entrySet()) {
                for(PropertyValue e: entry.getValue()) {

                    // The name is already stored in sqlt_alarm, so it is not repeated as a
                    // property.
                    if(e.getProperty().equals(CommonAlarmProperties.Name))
                        continue;

                    // guess datatype for this attribute
                    Object value = e.getValue();

                    // Type guessed from the Java value: null and bound properties are stored as
                    // strings, and a class with no DataType falls back to String.
                    DataType dtype = (value == null || value instanceof BoundAlarmProperty) ? DataType.String : DataType.getTypeForClass(value.getClass());

                    if(dtype == null)
                        dtype = DataType.String;

                    int j = 1;

                    String name = e.getProperty().getName();

                    // Column order here is integer, string, float, unlike the integer, float,
                    // string order of sqlt_meta.
                    stmt.getStatement().setLong(j++, entry.getKey());
                    stmt.getStatement().setString(j++, name);

                    switch(dtype.getTypeClass()) {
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

                        case String:
                        default:
                            stmt.getStatement().setNull(j++, Types.INTEGER);
                            if(value == null) {
                                stmt.getStatement().setNull(j++, Types.VARCHAR);
                            }
                            else {
                                stmt.getStatement().setString(j++, TypeUtilities.toStr(value));
                            }
                            stmt.getStatement().setNull(j++, Types.DOUBLE);
                            break;
                    }

                    // Bound properties store their bind type code, unbound ones -1;
                    // loadAlarmStates reads this column back.
                    stmt.getStatement().setInt(j++, value instanceof BoundAlarmProperty ? ((BoundAlarmProperty)value).getBindType().intValue() : -1);

                    stmt.execute();
                }
            }
            stmt.finish();
        }
        finally {
            stmt.close();
        }
    }

    protected PreparedStatement getPermissionStatment(SRConnection conn) throws SQLException  {
        String query = getQuery("INS_PERMS", "INSERT INTO sqlt_perm($tagid$,$rolename$,$accessrights$) VALUES(?,?,?)");
        return conn.prepareStatement(query);
    }

    protected void writePermissions(SRConnection conn, int tagid, TagPermissionsModel permissions, boolean deletePrevious) throws SQLException  {
        // With deletePrevious the tag's rows are removed first, even when the new model is empty,
        // which leaves the tag with no stored permissions.
        if(deletePrevious) {
            String qry = getQuery("DEL_PERMS", "DELETE FROM sqlt_perm WHERE $tagid$=?");
            conn.runPrepUpdate(qry, tagid);
        }

        if(permissions == null || permissions.getAccessMap().size() == 0)
            return;

        PreparedStatement stmt = null;
        try {
            stmt = getPermissionStatment(conn);

            // The batch size is passed here as 0 directly instead of through getBatchSize.
            writePermissions(new BatchStatement(stmt, 0), tagid, permissions);
        }
        finally {
            DBUtilities.close(stmt);
        }
    }

    protected void writePermissions(BatchStatement stmt, int tagid, TagPermissionsModel permissions) throws SQLException {
        if(permissions == null || permissions.getAccessMap() == null || permissions.getAccessMap().size() == 0)
            return;

        for(Entry<String, Boolean> e:permissions.getAccessMap().entrySet()) {
            int j = 1;

            stmt.getStatement().setInt(j++, tagid);
            stmt.getStatement().setString(j++, e.getKey());
            // Stored as 1 or 0; loadPermissions reads any value above 0 as granted.
            stmt.getStatement().setInt(j++, e.getValue() ? 1 : 0);

            stmt.execute();
        }
    }

    /**
     * Case-insensitive linear search of the loaded scan classes by name; a null name or no match
     * gives 0, so a scan class must have been loaded by a poll before a tag naming it is written.
     */
    protected int findSCID(String scName) {
        Long ret = null;
        if(scName != null) {
            synchronized(scCache)
            {
                for(Entry<EntityId, ScanClass> e:scCache.entrySet()) {
                    if(scName.equalsIgnoreCase(e.getValue().getName())) {
                        ret = getDBId(e.getKey());
                        break;
                    }
                }
            }
        }
        return ( ret == null ) ? 0 : ret.intValue();
    }

    @Override
    public void deleteTags(Collection<EntityId> tagIds) throws Exception {
        try {
            // Pauses around the base class delete so the window does not move past the deletion
            // stamps before a poll reads them.
            setConfigPaused(true);
            super.deleteTags(tagIds);
        }
        finally {
            setConfigPaused(false);
        }
    }

    protected void internalDeleteTag(List<EntityId> tagIds, TaskProgressUpdater updater) throws Exception {
        SRConnection conn = null;

        try {
            conn = getConnection();
            conn.setAutoCommit(false);

            // All soft deletes commit together; any error, including cancellation, rolls all of
            // them back and is logged, not rethrown.
            deleteTagsBatch(conn, tagIds, updater);
            conn.commit();
        }
        catch(Exception e) {
            getLogger().error("Error deleting tags.", e);
            DBUtilities.rollback(conn);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected void deleteTagsBatch(SRConnection conn, List<EntityId> tagIds, TaskProgressUpdater updater) throws Exception {
        PreparedStatement stmt = null;
        // Rows are never removed from sqlt_core: the row is flagged deleted and restamped, so
        // pollers see it in their window and report the id as deleted.
        String delQuery = getQuery("del_tags","UPDATE sqlt_core SET $deleted$=1, $configchange$=CURRENT_TIMESTAMP WHERE $id$=?");

        stmt = conn.prepareStatement(delQuery);

        BatchStatement delStmt = new BatchStatement(stmt, getBatchSize());
        
        try {
            for (EntityId eid : tagIds) {
                if (updater != null && updater.isCanceled())
                    throw new TaskCancellationException();

                Integer id = ( (LongEntityId)eid ).getId().intValue();

                if(id != null) {
                    delStmt.getStatement().setInt(1, id);
                    delStmt.execute();
                }

                if(updater != null)
                    updater.increment();
            }
            delStmt.finish();
        }
        finally {
            DBUtilities.close(stmt);
        }
    }

    protected void deleteTagPermissions(SRConnection conn, Integer tagId) throws SQLException {
        String query = getQuery("del_tagperm", "DELETE FROM sqlt_perm WHERE $tagid$=?");
        conn.runPrepUpdate(query, tagId);
    }

    @Override
    public void addScanClasses(Collection <ScanClass> scanclasses) throws Exception{
        List<ScanClass> toModify = new ArrayList<ScanClass>();
        List<EntityId> toModifyIds = new ArrayList<EntityId>();

        String insQuery = getQuery("ins_sc", "INSERT INTO sqlt_sc($name$,$lorate$,$hirate$," +
                                "$drivingtagpath$,$comparison$,$comparevalue$,$mode$,$execflags$," +
                                "$staletimeout$,$deleted$,$configchange$) VALUES(?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP)");

        String getIdQuery =getQuery("getscidforname", "SELECT $id$ FROM sqlt_sc WHERE $name$=?");

        SRConnection conn = null;
        try {
            conn = getConnection();

            for(ScanClass sc:scanclasses) {
                // Scan classes are matched by exact name; a new one is inserted already stamped
                // with configchange so the next poll loads it.
                Integer id = (Integer)TypeUtilities.coerceNullSafe(conn.runScalarPrepQuery(getIdQuery, sc.getName()), Integer.class);

                if(id == null) {
                    conn.runPrepUpdate(insQuery, sc.getName(),
                                                 sc.getLoRate(),
                                                 sc.getHiRate(),
                                                 sc.getDrivingTagPath(),
                                                 sc.getCompareMode().getIntValue(),
                                                 sc.getCompareValue(),
                                                 sc.getMode().getIntValue(),
                                                 sc.getExecutionFlags().rawValue(),
                                                 sc.getStaleTimeout(), 0);
                }
                else {
                    // Existing names, soft-deleted ones included, are updated after the connection
                    // closes; modifyScanClass writes deleted=0, so re-adding a deleted name brings
                    // it back.
                    toModify.add(sc);
                    toModifyIds.add(new LongEntityId(Long.valueOf(id)));
                }
            }
        }
        finally {
            DBUtilities.close(conn);
        }

        if(toModify.size() > 0) {
            for(int i = 0; i < toModify.size(); i++) {
                modifyScanClass(toModifyIds.get(i), toModify.get(i));
            }
        }
    }

    @Override
    public void modifyScanClass(EntityId scanclassId, ScanClass newDefinition) throws Exception{
        if (scanclassId == null || newDefinition == null)
            return;
        String updQuery = getQuery("upd_sc","UPDATE sqlt_sc SET $name$=?,$lorate$=?,$hirate$=?,$drivingtagpath$=?,"+
                "$comparison$=?,$comparevalue$=?,$mode$=?,$staletimeout$=?,$deleted$=?,$execflags$=?,"+
                "$configchange$=CURRENT_TIMESTAMP WHERE $id$=?");
        
        SRConnection conn = null;
        try {
            conn = getConnection();

            Integer id = ((LongEntityId)scanclassId).getId().intValue();
            ScanClass sc = newDefinition;

            if(id != null) {
                // Bind order follows the SET list: staletimeout, then deleted as 0, then
                // execflags, then the id.
                conn.runPrepUpdate(updQuery, sc.getName(),
                                                 sc.getLoRate(),
                                                 sc.getHiRate(),
                                                 sc.getDrivingTagPath(),
                                                 sc.getCompareMode().getIntValue(),
                                                 sc.getCompareValue(),
                                                 sc.getMode().getIntValue(),
                                                 sc.getStaleTimeout(), 0, sc.getExecutionFlags().rawValue(),
                                                 id);
            }
        }
        finally {
            DBUtilities.close(conn);
        }        
    }

    @Override
    public void deleteScanClasses(Collection <EntityId> scanclassIds) {
        if (scanclassIds == null || scanclassIds.size() == 0)
            return;

        // Soft delete like tags: loadScanClasses reports the id as deleted on the next poll.
        String query = getQuery("del_sc","UPDATE sqlt_sc SET $deleted$=1, $configchange$=CURRENT_TIMESTAMP WHERE $id$=?");
        SRConnection conn = null;

        try {
            conn = getConnection();

            for (EntityId eid : scanclassIds) {
                Integer id = ((LongEntityId)eid).getId().intValue();
                if(id != null)
                    conn.runPrepUpdate(query, id);
            }
        }
        catch(Exception e) {
            log.error("Error deleting scan class.", e);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    
    protected List<DBTableSchema> getRequiredTables() {
        List<DBTableSchema> ret = new ArrayList<DBTableSchema>();

        // Needs the datasource to exist; runTableVerification only reaches this after
        // isDatasourceAvailable.
        DBTranslator translator = getDatasource().getTranslator();

        // The central table: one row per tag with its configuration, its current value in one of
        // four typed columns and the two change stamps the poll windows filter on.
        DBTableSchema schema = new DBTableSchema("sqlt_core", translator);

        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
        schema.addRequiredColumn("path", DataType.String, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("drivername", DataType.String, null);
        schema.addRequiredColumn("tagtype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull) );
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

        // Property rows: one per tag and property name, the value in one of three typed columns.
        schema = new DBTableSchema("sqlt_meta", translator);

        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("intval", DataType.Int8, null);
        schema.addRequiredColumn("floatval", DataType.Float8, null);
        schema.addRequiredColumn("stringval", DataType.String, null);

        ret.add(schema);

        schema = new DBTableSchema("sqlt_sc", translator);

        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("lorate", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("hirate", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("drivingtagpath", DataType.String, null);
        schema.addRequiredColumn("comparison", DataType.Int4, null);
        schema.addRequiredColumn("comparevalue", DataType.Float8, null);
        schema.addRequiredColumn("mode", DataType.Int4, null);
        schema.addRequiredColumn("execflags", DataType.Int4, null);
        schema.addRequiredColumn("staletimeout", DataType.Int4, null);
        schema.addRequiredColumn("leaseexpire", DataType.DateTime, null);
        schema.addRequiredColumn("configchange", DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("deleted", DataType.Boolean, null);

        ret.add(schema);

        // Per scan class and driver execution statistics, written by updateScanClassExecStatistics
        // and read by updateExternalScanclasses.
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

        // The write queue: response code 2 while pending, replaced by the result; t_stamp drives
        // both loading and cleanup.
        schema = new DBTableSchema("sqlt_wq", translator);

        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("datevalue", DataType.DateTime, null);
        schema.addRequiredColumn("typeclass", DataType.Int4, null);
        schema.addRequiredColumn("propname", DataType.String, null);
        schema.addRequiredColumn("responsecode", DataType.Int4, null);
        schema.addRequiredColumn("responsemsg", DataType.String, null);
        schema.addRequiredColumn("t_stamp", DataType.DateTime, null);

        ret.add(schema);

        // Legacy alarm states, read only by upgradeAlerts.
        schema = new DBTableSchema("sqlt_as", translator);

        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("statename", DataType.String, null);
        schema.addRequiredColumn("severity", DataType.Int4, null);
        schema.addRequiredColumn("low", DataType.Float8, null);
        schema.addRequiredColumn("high", DataType.Float8, null);
        schema.addRequiredColumn("flags", DataType.Int4, null);
        schema.addRequiredColumn("lotagpath", DataType.String, null);
        schema.addRequiredColumn("hitagpath", DataType.String, null);        
        schema.addRequiredColumn("timedeadband", DataType.Float8, null);
        schema.addRequiredColumn("timedbunits", DataType.Int4, null);

        ret.add(schema);

        schema = new DBTableSchema("sqlt_alarm", translator);

        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("name", DataType.String, null);

        ret.add(schema);

        schema = new DBTableSchema("sqlt_alarm_meta", translator);

        schema.addRequiredColumn("alarmid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("name", DataType.String, null);
        schema.addRequiredColumn("intvalue", DataType.Int8, null);
        schema.addRequiredColumn("floatvalue", DataType.Float8, null);
        schema.addRequiredColumn("stringvalue", DataType.String, null);
        schema.addRequiredColumn("bindtype", DataType.Int4, null);

        ret.add(schema);

        schema = new DBTableSchema("sqlt_perm", translator);

        schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed) );
        schema.addRequiredColumn("rolename", DataType.String, EnumSet.of(ColumnProperty.NotNull) );
        schema.addRequiredColumn("accessrights", DataType.Int4, null);

        ret.add(schema);

        // One row per driver name: browse address, port and the schema version checkVersion
        // tracks.
        schema = new DBTableSchema("sqlt_drv", translator);

        schema.addRequiredColumn("name", DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.PrimaryKey) );
        schema.addRequiredColumn("ipaddr", DataType.String, null );
        schema.addRequiredColumn("port", DataType.Int4, null );
        schema.addRequiredColumn("version", DataType.Int4, null );

        ret.add(schema);

        schema = new DBTableSchema("sqlt_err", translator);

        schema.addRequiredColumn("objectid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("objecttype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("lifecycleid", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("msgtype", DataType.Int4, EnumSet.of(ColumnProperty.NotNull));
        schema.addRequiredColumn("errormsg", DataType.String, null);
        schema.addRequiredColumn("stack", DataType.String, null);
        schema.addRequiredColumn("t_stamp", DataType.DateTime, null);

        ret.add(schema);

        return ret;
    }

    protected void runTableVerification() {
        boolean reschedule = false;
         // if the database is not available, report an error
        if(!isDatasourceAvailable()) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Database connection '%s' for tag provider '%s' is not available. Will try to start again in 30 seconds.", getDataSource(), getManagerName()));
            }
            reschedule = true;
        }
        else {
            try {
                // Tables are created or altered as needed, since createIfAbsent is true here.
                verifyTables(true);
                tablesVerified = true;

                // make sure we put the client data in the driver table.
                updateDriverTable();

                // perform any necesary upgrade tasks
                checkVersion();
            }
            catch (Exception e)
            {
                tablesVerified = false;
                getLogger().warn("SQLTags tables not available.", e);

                setErrored(true, e);

                reschedule = true;
            }
        }

        // verification failed for some reason, retry in 30 seconds
        if(reschedule) {
            // Retries run once, 30 seconds later; each retry that fails schedules the next, so
            // attempts continue until one succeeds.
            getGatewayContext().getExecutionManager().executeOnce(new Runnable() {
                public void run() {
                    try {
                        runTableVerification();
                    }                    
                    catch(Exception wontHappen){
                        // does not throw in practice
                    }
                }
            }, 30, TimeUnit.SECONDS);
        }
    }

    final protected void verifyTables(boolean createIfAbsent) throws Exception {
        SRConnection conn = null;
        List<DBTableSchema> tables = getRequiredTables();

        try {
            conn = getConnection();

            for(DBTableSchema table:tables) {
                // With createIfAbsent false the tables are only checked: a missing table or
                // missing columns throw, naming the table.
                if(createIfAbsent) {
                    table.verifyAndUpdate(conn);
                }
                else {
                    TableState s = table.refreshTableState(conn);
                    
                    if(!s.getTableExists()) {
                        throw new Exception(String.format("SQLTags table '%s' does not exist. This table should be created by the external SQLTags driver.", table.getTableName()));
                    }
                    if(s.getMissingColumns().size() > 0) {
                        throw new Exception(String.format("Table '%s' is missing necessary columns.", table.getTableName()));
                    }
                }
            }
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    protected void checkVersion() {
        SRConnection conn = null;

        try {
            conn = getConnection();
            Integer version = TypeUtilities.toInteger(conn.runScalarPrepQuery(getQuery("SEL_VERSION", "SELECT $version$ FROM sqlt_drv WHERE $name$=?"), driverName));
            // A missing version or one below 1 means legacy alert rows may remain; they are
            // converted before the version is set to 1, so a failed conversion leaves the version
            // unchanged and runs again at the next verification.
            if(version == null || version < 1) {
                upgradeAlerts();
                // Only updates an existing row; updateDriverTable creates that row, and only for a
                // driving store.
                conn.runPrepUpdate(getQuery("UPD_VERSION", "UPDATE sqlt_drv SET $version$=? WHERE $name$=?"), 1, driverName);
            }
        }
        catch(Exception e) {
            getLogger().error("Error upgrading external provider schema. Will attempt again the next time that the provider starts.", e);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    public void setDriverInformation(String ipAddress, int port) {
        browseIpAddress = ipAddress;
        browsePort = port;
        if(running)
            updateDriverTable();
    }

    protected void updateDriverTable() {
        if(!isDriving)
            return;

        SRConnection conn = null;

        try {
            conn = getConnection();

            // Update first, insert only when no row matched: an upsert keyed by the lower-cased
            // driver name.
            int cnt = conn.runPrepUpdate(getQuery("drv_upd","UPDATE sqlt_drv SET $ipaddr$=?, $port$=? WHERE $name$=?"), browseIpAddress , browsePort, driverName);
            if(cnt == 0) {
                conn.runPrepUpdate(getQuery("drv_ins","INSERT INTO sqlt_drv($name$, $ipaddr$,$port$) values(?,?,?)"), driverName, browseIpAddress , browsePort);
            }
        }
        catch(FaultedDatabaseConnectionException fde) {
            if(log.isDebugEnabled())
                log.debug("Cannot update driver table, datasource is faulted.");
        }
        catch(Exception e) {
            log.error("Error updating driver table.", e);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    public void updateScanClassExecStatistics(ExecutableScanClass scanClass, boolean nextExecOnly) {
        // Only the active, driving store publishes statistics; any other returns quietly.
        if(!getGatewayContext().getRedundancyManager().isActive()) {
            if(getLogger().isTraceEnabled())
                getLogger().trace("Will not store scanclass statistics to database - system is not active.");
            return;
        }

        if(!isDriving) {
            if(getLogger().isTraceEnabled())
                getLogger().trace("Will not store scanclass statistics, the tag provider is not a 'driving' provider.");
            return;
        }

        SRConnection conn = null;

        Integer id = ( (LongEntityId)scanClass.getEntityId() ).getId().intValue();

        if(id == null) {
            throw new IllegalArgumentException("Invalid scan class database id.");
        }

        try {
            conn = getConnection();

            Timestamp dbNow = conn.getCurrentDatabaseTime();

            // compute the adjusted execution time
            Timestamp nextExec = null;
            Date lastExec = scanClass.getLastExec();
            boolean hasEntry = false;

            // Without a last execution time the current local time stands in.
            if(lastExec == null)
                lastExec = new Date();

            // Moves the next execution from the local clock onto the database clock by keeping its
            // distance from the last run: lastExec 10:00:00.000 and nextExec 10:00:01.000 with
            // database time 10:00:05.300 store 10:00:06.300. A null nextExec stores NULL.
            if(scanClass.getNextExec() != null)
                nextExec = new Timestamp(dbNow.getTime() + (scanClass.getNextExec().getTime() - lastExec.getTime()));

            // Row existence decides update versus insert; rows are keyed by scan class id and
            // driver name.
            hasEntry = TypeUtilities.toInteger(conn.runScalarPrepQuery(getQuery("sci_sel_rowcnt","SELECT count(*) FROM sqlt_sci WHERE $sc_id$=? AND $drivername$=?"), id, getDriverName())) > 0;

            // if this is only to update the next exec, its the quickest operation
            if(nextExecOnly) {
                // The light form writes only nextexec and lastexecrate.
                if(hasEntry) {
                    conn.runPrepUpdate(getQuery("sci_upd_next","UPDATE sqlt_sci SET $nextexec$=?, $lastexecrate$=? WHERE $sc_id$=? AND $drivername$=?"), nextExec, scanClass.getLastExecRate(), id, getDriverName());
                }
                else {
                    conn.runPrepUpdate(getQuery("sci_ins_next","INSERT INTO sqlt_sci($nextexec$,$lastexecrate$,$sc_id$,$drivername$) VALUES(?,?,?,?)"), nextExec, scanClass.getLastExecRate(), id, getDriverName());
                }                
            }
            else {
                if(hasEntry) {
                    // The full form stamps lastexec with database time, not the scan class's own
                    // last execution time.
                    conn.runPrepUpdate(getQuery("sci_upd_full","UPDATE sqlt_sci SET $lastexec$=?, $lastexecrate$=?, $lastexecduration$=?, $lastexecopcwrites$=?, "  +
                                                                                      "$lastexecopcreads$=?, $lastexecdbwrites$=?, $lastexecdbreads$=?, $lastexecdelay$=?," +
                                                                                      " $avgexecduration$=?,$execcount$=?, $nextexec$=? WHERE $sc_id$=? AND $drivername$=?"),
                                                                                        dbNow, scanClass.getLastExecRate(),
                                                                                        scanClass.getLastExecDuration(), scanClass.getLastExecOPCWrites(),
                                                                                        scanClass.getLastExecOPCReads(), scanClass.getLastExecDBWrites(),
                                                                                        scanClass.getLastExecDBReads(), scanClass.getLastExecDelay(),
                                                                                        scanClass.getAvgExecDuration(), scanClass.getExecCount(), nextExec,
                                                                                        id, getDriverName());
                }
                else {
                    conn.runPrepUpdate(getQuery("sci_ins_full","INSERT INTO sqlt_sci($lastexec$, $lastexecrate$, $lastexecduration$, $lastexecopcwrites$, " +
                                                                                    "$lastexecopcreads$, $lastexecdbwrites$, $lastexecdbreads$, $lastexecdelay$," +
                                                                                    " $avgexecduration$,$execcount$,$nextexec$,$sc_id$,$drivername$) " +
                                                                                    "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)"),
                                                                                dbNow, scanClass.getLastExecRate(),
                                                                                scanClass.getLastExecDuration(), scanClass.getLastExecOPCWrites(),
                                                                                scanClass.getLastExecOPCReads(), scanClass.getLastExecDBWrites(),
                                                                                scanClass.getLastExecDBReads(), scanClass.getLastExecDelay(),
                                                                                scanClass.getAvgExecDuration(), scanClass.getExecCount(), nextExec,
                                                                                id, getDriverName());
                }
            }
        }
        catch(FaultedDatabaseConnectionException fde) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug("Cannot store scan class statistics- the datasource is faulted.", fde);                                  
            }
        }
        catch(Exception e) {
            getLogger().error("Error updating scan class statistics.", e);
        }
        finally {
            DBUtilities.close(conn);
        }
    }


    protected List<LeaseInfo> loadLeaseChanges() {
        List<LeaseInfo> retList = new ArrayList<LeaseInfo>();

        SRConnection conn = null;

        try {
            conn = getConnection();

            // load leased scan class expirations
            String query = getQuery("load_leasechange", "SELECT $id$, $leaseexpire$ FROM sqlt_sc WHERE $mode$=" + ScanClassMode.Leased.getIntValue());

            // Only scan classes in Leased mode are read; the mode code is written into the SQL
            // text.
            Dataset resultSet = conn.runPrepQuery(query);

            // An empty result returns before the database time is asked for.
            if(resultSet == null || resultSet.getRowCount() <= 0)
                return retList;

            Timestamp dbNow = conn.getCurrentDatabaseTime();
            long sysNow = System.currentTimeMillis();

            for(int i = 0; i < resultSet.getRowCount(); i++) {
                int j = 0;
                Long scId = TypeUtilities.toLong(resultSet.getValueAt(i, j++));
                Date expir = TypeUtilities.toDate(resultSet.getValueAt(i, j++));

                if(scId == null || expir == null)
                    continue;

                String scName = getSCName(new LongEntityId(scId));

                // Converts the database-clock expiry to the local clock by its remaining time:
                // expiry 10:00:10 and database now 10:00:04 leave 6000 ms, so the lease ends at
                // local now plus 6000. Expired leases and unknown scan classes are skipped.
                long offset = expir.getTime() - dbNow.getTime();

                if(scName != null && offset > 0) {
                    retList.add(new LeaseInfo(scName, sysNow + offset));
                }
            }
        }
        catch(Exception e) {
            getLogger().error("Error loading scan class lease information.", e);
        }
        finally {
            DBUtilities.close(conn);
        }

        return retList;
    }

    protected void processScanClassLeases() {
        // At most one extension round per LEASE_UPDATE_WRITE_CYCLE; each round sets every leased
        // scan class's expiry to the poll's database time plus LEASE_EXTENSION_PERIOD, e.g.
        // 10:00:00.000 becomes 10:00:10.000.
        if(System.currentTimeMillis() - lastLeaseExtension > LEASE_UPDATE_WRITE_CYCLE) {
            String query = getQuery("extend_leases", "UPDATE sqlt_sc SET $leaseexpire$=? WHERE $id$=?");
            // Precondition: currentUpdate is set, which configPoll does before internalConfigPoll
            // runs.
            Timestamp expTs = new Timestamp(getCurrentUpdateDate().getTime() + LEASE_EXTENSION_PERIOD);

            SRConnection conn = null;

            try {
                conn = getConnection();

                synchronized(leasedSCs) {
                    for(Integer id:leasedSCs) {
                        if(id != null) {
                            try {
                                // A failed update for one id is logged and the other ids still go
                                // ahead.
                                conn.runPrepUpdate(query, expTs, id);
                            }
                            catch(SQLException e) {
                                getLogger().error("Error extending scan class lease.", e);
                            }
                        }
                    }
                    // The round counts as done even when some updates failed; those ids wait for
                    // the next round.
                    lastLeaseExtension = System.currentTimeMillis();
                }
            }
            catch(SQLException ex) {
                getLogger().error("Error processing scan class leases.", ex);
            }
            finally {
                DBUtilities.close(conn);
            }
        }
    }

    public void updateLeasedScanclassSet(Collection<EntityId> scanClasseIds) {
        if(scanClasseIds != null) {
            Set<Integer> leasedIDs = new HashSet<Integer>();
            for(EntityId eid:scanClasseIds) {
                if(eid != null)
                    leasedIDs.add(((LongEntityId)eid).getId().intValue());
            }

            synchronized(leasedSCs) {
                // Only a change in the set triggers a reset, and resetting lastLeaseExtension to 0
                // makes the next poll extend the new set at once. Null ids are dropped and a null
                // collection leaves the set as it is.
                if(!leasedSCs.equals(leasedIDs)) {
                    leasedSCs.clear();
                    leasedSCs.addAll(leasedIDs);

                    lastLeaseExtension = 0;
                }
            }
        }
    }

    public Map<String, DriverInformation> readDriverInformation() {
        SRConnection conn = null;
        Map<String, DriverInformation> ret = new HashMap<String, DriverInformation>();
        try {
            conn = getConnection();
            Dataset data = conn.runQuery(getQuery("drv_read", "SELECT $name$, $ipaddr$, $port$ FROM sqlt_drv"));
            for(int i = 0; data != null && i < data.getRowCount(); i++) {
                String name = (String)data.getValueAt(i, 0);
                if(name != null) {
                    DriverInformation d = new DriverInformation();
                    d.setName(name);
                    d.setIpAddr((String)data.getValueAt(i, 1));
                    d.setPort(TypeUtilities.toInteger(data.getValueAt(i, 2)));
                    // Keyed by lower-cased name, matching the lower-cased driver names this store
                    // writes.
                    ret.put(d.getName().toLowerCase(), d);
                }
            }
        }
        catch(Exception e) {
            getLogger().error(e);
        }
        finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    protected void cleanupTables() throws Exception {
        String delQuery = getQuery("prov_wq_cleanup", "DELETE FROM sqlt_wq WHERE $t_stamp$<=?");

        Timestamp dbTime = null;
        Timestamp deleteTime = null;

        SRConnection conn = null;
        
        try {
            conn = getConnection();

            dbTime = conn.getCurrentDatabaseTime();

            // Deletes write queue rows older than CLEANUP_CYCLE by database time, pending or
            // answered; e.g. database now 12:10:00 removes rows stamped 12:00:00 or earlier.
            deleteTime = new Timestamp(dbTime.getTime() - CLEANUP_CYCLE);

            try
            {
                // A failed delete is only logged; a failure to connect or read the time propagates
                // to configPoll.
                conn.runPrepUpdate(delQuery, deleteTime);
            }
            catch( Exception e )
            {
                getLogger().error( "Error cleaning up write queue table.", e );
            }
        }
        finally
        {
            DBUtilities.close(conn);
        }
    }


    protected void upgradeAlerts() throws Exception {
        SRConnection conn = null;

        try {            
            // read in all value tag properties with the name 'Alert*'
            final String tagPropQuery = getQuery("read_alert_tp_upg",
                    "SELECT m.$tagid$, m.$name$, m.$stringval$, m.$intval$, m.$floatval$ FROM sqlt_meta m, sqlt_core t " +
                                                            "WHERE m.$tagid$=t.$id$ and t.$drivername$=? and m.$name$ like 'Alert%'");

            final String alertStateQuery = getQuery("read_alertstates_upg", "SELECT a.$tagid$, a.$statename$, a.$severity$, a.$low$, a.$high$, " +
                    "a.$flags$, a.$lotagpath$, a.$hitagpath$, a.$timedeadband$, a.$timedbunits$ FROM sqlt_as a, sqlt_core t " +
                    "WHERE a.$tagid$=t.$id$ and t.$drivername$=? ORDER BY a.$tagid$ ASC");

            conn = getConnection();
            // manually set to false here, so we know that commit call will be valid and that calls that should
            // be atomic actually have the desired behavior.
            conn.setAutoCommit(false);

            // Legacy alert data per tag id, built from two sources: Alert property rows and
            // sqlt_as state rows.
            Map<Integer, LegacyAlertInfo> legacyAlerts = new HashMap<Integer, LegacyAlertInfo>();

            // Only tags carrying this store's driver name are converted.
            Dataset resultSet = conn.runPrepQuery(tagPropQuery, driverName);

            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, 0));
                String propName = TypeUtilities.toStr(resultSet.getValueAt(i, 1));

                if(propName == null || propName.length() <= 0)
                    continue;
                 

                MultiTypeValue mtv = new MultiTypeValue((Long)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 3), Long.class),
                                                        (Double)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 4), Double.class),
                                                        (String)TypeUtilities.coerceNullSafe(resultSet.getValueAt(i, 2), String.class), null);
                TagProp prop = TagProp.getProp(propName);

                if( prop ==null )
                    continue;

                DataTypeClass dtc = (prop == TagProp.Value) ? null : prop.getTypeClass();
                                
                LegacyAlertInfo info = legacyAlerts.get(tagId);

                if(info == null) {
                    info = new LegacyAlertInfo(tagId.longValue(), null);
                    legacyAlerts.put(tagId, info);
                }

                // Each property keeps whichever form mtv's best guess picks from its three
                // columns.
                info.addProperty(prop, mtv.getBestGuess());
            }
            resultSet = conn.runPrepQuery(alertStateQuery, driverName);

            for(int i = 0; ( resultSet != null && i < resultSet.getRowCount() ); i++) {
                int col = 0;
                Integer tagId = TypeUtilities.toInteger(resultSet.getValueAt(i, col++));
                String stateName = TypeUtilities.toString(resultSet.getValueAt(i, col++));

                // States attach only to tags that had at least one Alert property row; other
                // states are ignored.
                LegacyAlertInfo legInfo = (tagId == null) ? null : legacyAlerts.get(tagId);

                if(legInfo != null && stateName != null)
                {
                    AlarmState state = new AlarmState(stateName);
                    state.setSeverity(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));
                    state.setLoLimit(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                    state.setHiLimit(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                    state.setFlags(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));
                    state.setLoTagPath(TypeUtilities.toString(resultSet.getValueAt(i, col++)));
                    state.setHiTagPath(TypeUtilities.toString(resultSet.getValueAt(i, col++)));
                    state.setTimeDeadband(TypeUtilities.toDouble(resultSet.getValueAt(i, col++)));
                    state.setTimeDeadbandUnits(TypeUtilities.toInteger(resultSet.getValueAt(i, col++)));

                    legInfo.addState(state);
                }
            }

            for(Entry<Integer, LegacyAlertInfo> e:legacyAlerts.entrySet()) {
                // Tags whose LegacyAlertInfo builds no configuration are left alone; the rest are
                // inserted as new alarm definitions.
                AlarmConfiguration config = e.getValue().buildConfig();
                if(config != null)
                    storeAlarmConfiguration(conn, e.getKey().longValue(), config, null, false);
            }
            // Everything commits together; any failure rolls back and rethrows to checkVersion,
            // which then leaves the version unchanged.
            conn.commit();
        }
        catch(Exception e) {
            DBUtilities.rollback(conn);
            throw e;
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Queues the writes in the write table and waits until they are finished or have expired.
     */
    public void writeAgainstExternalProvider(List<TagWriteTask> tasks) {
        // Inserts the rows, then waits on the job's monitor in slices of at most
        // WRITE_CYCLE_WAIT_TIME until every task has a result or WRITE_TIMEOUT has passed since
        // the insert, when checkExpired gives the rest a timeout. Results arrive from the poll
        // thread through readExternalWriteResults.
        WriteJob job = new WriteJob(tasks);

        job.start();

        while(!job.isFinished() && !job.checkExpired()) {
            synchronized(job.monitor) {
                try {
                    // Checked again under the monitor so a notify that came between the loop test
                    // and this wait is not waited out.
                    if(!job.isFinished())
                        job.monitor.wait(WRITE_CYCLE_WAIT_TIME);
                }
                catch(InterruptedException e) {
                    // keep waiting until finished or expired
                }
            }
        }
    }

    protected void insertInWriteTable(WriteJob job) {
        SRConnection conn = null;
        PreparedStatement stmt = null;

        String query = getQuery("ins_write_job", "INSERT INTO sqlt_wq($tagid$,$intvalue$,$floatvalue$,$stringvalue$,$datevalue$," +
                "$responsecode$,$t_stamp$,$typeclass$,$propname$) VALUES(?,?,?,?,?,2,CURRENT_TIMESTAMP,?,?)");

        try {
            try {
                conn = getConnection();
                // Prepared for generated keys: each row's id is read back and becomes the key the
                // result is matched by.
                stmt = conn.prepareStatmentForGeneratedKeys(query);
            }
            catch(Exception e) {
                // If no connection or statement can be had, every task fails with an internal
                // error at once.
                getLogger().error("Error opening connection to insert write jobs.", e);
                Quality eq = QualityUtils.makeInternalError(e);
                job.setAllResults(eq);
                return;
            }

            if(conn != null && stmt != null) {
                for(TagWriteTask t:job.getTasks()) {
                    try {
                        int j = 1;

                        // For the Value property the task's own type class chooses the column;
                        // other properties use their declared type class.
                        DataTypeClass valType = t.getProperty() == TagProp.Value ? t.getTypeClass() : t.getProperty().getTypeClass();

                        stmt.setInt(j++, ((LongEntityId)t.getTagId()).getId().intValue());

                        switch(valType) {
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

                        if(t.getProperty() == null) {
                            stmt.setNull(j++, Types.VARCHAR);
                        }
                        else {
                            // The property's enum name is stored; loadWriteQueueRequests turns it
                            // back through TagProp.getProp and falls back to Value when blank.
                            stmt.setString(j++, t.getProperty().name());
                        }

                        stmt.execute();

                        Integer key = conn.fetchGeneratedKey(stmt, "sqlt_wq", "id");

                        // A key of 0 means no id came back; the task fails at once instead of
                        // being waited on.
                        if(key.intValue() != 0) {
                            t.setId(key);
                            // Registered only after the row exists, so readExternalWriteResults
                            // can match the result to it.
                            writeMap.put(key, t);
                        }
                        else {
                            t.setResult(QualityUtils.derive(CommonQualities.INTERNAL_ERROR, LocalizedString.createRaw("Could not retrieve task ID from database.")));
                        }
                    }
                    catch(Exception e) {
                        getLogger().error("Error inserting write job into database.", e);
                        // A failing row fails only its own task; later tasks are still inserted.
                        t.setResult(QualityUtils.makeInternalError(e));
                    }
                }
            }
        }
        finally {
            DBUtilities.close(conn, stmt);
        }
    }

    protected void readExternalWriteResults() {
        // Nothing is read while no write is pending.
        if(writeMap.size() == 0)
            return;

        // Any non-pending row is a result; rows whose ids are not in writeMap, such as writes
        // already timed out, are left for cleanupTables.
        String query = getQuery("prov_read_wq", "SELECT $id$, $responsecode$, $responsemsg$ FROM sqlt_wq WHERE $responsecode$<>2");
        String delQuery = getQuery("prov_wq_delete", "DELETE FROM sqlt_wq WHERE $id$=?");

        Set<Integer> toDelete = new HashSet<Integer>();

        SRConnection conn = null;

        try {
            try {
                conn = getConnection();

                Dataset data = conn.runQuery(query);

                for(int i = 0; i < data.getRowCount(); i++) {
                    Integer writeId = (Integer)data.getValueAt(i, 0);
                    Integer resCode = (Integer)data.getValueAt(i, 1);
                    String resMsg = (String)data.getValueAt(i, 2);

                    if(writeId != null) {
                        // Removing from writeMap first means each result is applied once; SUCCESS
                        // gives GOOD and any other code OPERATION_FAILED with the stored message.
                        TagWriteTask task = writeMap.remove(writeId);
                        if(task != null) {
                            toDelete.add(writeId);
                            task.setResult(resCode.intValue() == WriteResponse.SUCCESS.getIntValue() ? CommonQualities.GOOD
                                    : QualityUtils.derive(CommonQualities.OPERATION_FAILED, LocalizedString.createRaw(resMsg)));
                        }
                    }
                }
            }
            catch(SQLException e) {
                getLogger().error("Error processing write table.", e);
            }

            // remove the processed jobs from the write table
            try {
                // Only rows matched to a task are deleted, after all results have been applied.
                for(Integer id:toDelete) {
                    conn.runPrepUpdate(delQuery, id);
                }
            }
            catch(SQLException e) {
                getLogger().error("Error deleting old jobs from write table.", e);
            }
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Pairs a write queue row id with the quality its write ended with, for saveWriteResults.
     */
    protected class DBWriteResult {
        private final Integer opId;
        private final Quality res;

        public DBWriteResult(Integer opId, Quality res) {
            this.opId = opId;
            this.res = res;
        }

        public Integer getOpId() {
            return opId;
        }

        public Quality getWriteResult() {
            return res;
        }
    }

    /**
     * Task run through executeOnce that hands a batch of queued requests to the write handler and
     * saves the results; with no handler set it does nothing.
     */
    protected class SQLTWriteOperation implements Runnable
    {
        private List<DBWriteRequest> req;

        public SQLTWriteOperation(List<DBWriteRequest> requests)
        {
            req = requests;
        }

        public void run()
        {
            try
            {
                DBWriteHandler handler = getWriteHandler();
                if( handler != null )
                {
                    // Results are matched to requests by position, so the handler must return a
                    // list at least as long as the request list.
                    List<Quality> res = handler.processExternalWriteRequests(req);

                    List<DBWriteResult> toSave = new ArrayList<DBWriteResult>(req.size());

                    for(int i = 0; i < req.size(); i++) {
                        // A null result leaves that row untouched by saveWriteResults.
                        if(res.get(i) != null)
                            toSave.add(new DBWriteResult(req.get(i).getOpId(), res.get(i)));
                    }

                    saveWriteResults(toSave);
                }
            }
            catch(Exception e)
            {
                getLogger().error("Error running write operation.", e);
            }
        }
    }

    /**
     * Scheduled task behind the config poll, registered by startup and setConfigPoll.
     */
    protected class PollRunner implements Runnable
    {
        public void run()
        {
            try
            {
                // Catches everything so a failed poll is logged and does not escape the scheduled
                // task.
                configPoll();
            }
            catch( Exception ex )
            {
                getLogger().error( "Unexpected error polling configuration.", ex );
            }
        }
    }

    /**
     * Groups the tasks of one writeAgainstExternalProvider call and counts their completions;
     * monitor is what the caller waits on and what notifyDone wakes.
     */
    protected class WriteJob
    {
        List<TagWriteTask> tasks;
        /**
         * Incremented under monitor by notifyDone; the job is finished when it equals the task
         * count, so an empty task list is finished at once.
         */
        int doneCount = 0;

        public Object monitor = new Object();

        public long startTime;

        public WriteJob(List<TagWriteTask> tasks)
        {
            if( tasks == null )
                throw new IllegalArgumentException("NULL write task set");

            this.tasks = tasks;

            for( TagWriteTask t:tasks ) {
                // Each task must know its job before any result is set, since setResult reports
                // back through the owner.
                t.setOwner(this);
            }
        }

        public List<TagWriteTask> getTasks()
        {
            return tasks;
        }

        public boolean isFinished()
        {
            return doneCount == tasks.size();
        }

        protected void notifyDone(TagWriteTask task)
        {
            synchronized(monitor)
            {
                doneCount++;

                // remove from read map.
                writeMap.remove(task.getId());

                // Only the final completion wakes the waiting caller.
                if(isFinished())
                {
                    monitor.notify();
                }
            }
        }

        public void setAllResults(Quality result)
        {
            for(TagWriteTask t:tasks)
            {
                t.setResult(result);
            }
        }

        public void start()
        {
            insertInWriteTable(this);
            // The timeout clock starts after the insert, so time spent inserting is not counted.
            startTime = System.currentTimeMillis();
        }

        /**
         * Past WRITE_TIMEOUT every task gets a timeout result; tasks that already have one ignore
         * it, because setResult acts only once.
         */
        public boolean checkExpired()
        {
            if( System.currentTimeMillis() - startTime > WRITE_TIMEOUT )
            {
                setAllResults( CommonQualities.TIMEOUT );
                return true;
            }
            return false;
        }
    }

    /**
     * One write of a value to a tag property, holding its queue row id once inserted and reporting
     * its result once to the request and to its owning job.
     */
    public static class TagWriteTask
    {
        private WriteJob owner;

        private EntityId tagId;

        private AsyncWriteRequest<TagPath> value;

        /**
         * sqlt_wq row id; null until insertInWriteTable stores the generated key.
         */
        private Integer dbId;

        private DataTypeClass dTypeClass;

        private boolean finished = false;

        public TagWriteTask(EntityId id, AsyncWriteRequest<TagPath> value, DataTypeClass dtypeClass)
        {
            tagId = id;
            this.value = value;
            dTypeClass = dtypeClass;
        }

        protected void setOwner(WriteJob owner)
        {
            this.owner = owner;
        }

        public Object getValue()
        {
            return value.getValue();
        }

        public TagProp getProperty() {
            return value.getTarget().getProperty();
        }

        public DataTypeClass getTypeClass() {
            return dTypeClass;
        }

        public Integer getId()
        {
            return dbId;
        }

        public void setId(Integer value)
        {
            dbId = value;
        }

        public EntityId getTagId()
        {
            return tagId;
        }

        /**
         * Synchronized and guarded by finished, so a result from the poll thread and a timeout
         * from the waiting thread cannot both be applied; whichever comes first wins.
         */
        public synchronized void setResult(Quality value)
        {
            if(!finished)
            {
                this.value.setResult(value);
                finished = true;
                owner.notifyDone(this);
            }
        }

        public boolean isFinished()
        {
            return finished;
        }
    }
}
