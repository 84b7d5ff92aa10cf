/*
 * Stores tag history sent through store-and-forward into a SQL datasource. It keeps caches of
 * provider ids, scan class ids and tag records, and writes each value into the partition table
 * that its timestamp falls in. Initialization waits until the first storeDataToDatasource call
 * sets checkEnabled. Then initialize verifies the tables, loads the provider ids and the tag
 * record cache, builds the partition manager, and starts the optimized engine and the pruning
 * task. For each scan class set, storeScanClassSet first updates the execution-range record. Then
 * getTagIds resolves, creates or retires tag records, and insertTagValues batches the rows per
 * partition and copies each one to the optimized engine. Work on the tag record cache is
 * synchronized on tagIdCache, while the provider id maps are replaced as a whole under
 * idCacheLock.
 */
package com.garvozo.ignition.gateway.sqltags.history.storage;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.sqltags.history.STHTables;
import com.garvozo.ignition.gateway.sqltags.history.config.SQLTagHistoryDatasourceProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.partitions.FixedSpanPartitionManager;
import com.garvozo.ignition.gateway.sqltags.history.partitions.MonthlyParitionManager;
import com.garvozo.ignition.gateway.sqltags.history.partitions.NoPartitionManager;
import com.garvozo.ignition.gateway.sqltags.history.partitions.ParitionDropMaintenanceTask;
import com.garvozo.ignition.gateway.sqltags.history.partitions.Partition;
import com.garvozo.ignition.gateway.sqltags.history.partitions.PartitionManager;
import com.garvozo.ignition.gateway.sqltags.history.processing.OptimizedTableEngine;
import com.garvozo.ignition.gateway.sqltags.history.query.RawTagValue;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.Multikey;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class TagHistoryDatasourceSink extends AbstractDatasourceSink {
    // Keys used to register the history cleanup task with Ignition's ExecutionManager:

    // owner string
    private static final String EXEC_OWNER = "TagHistoryDatasourceSink";

    // resource key
    private static final String EXEC_MAINT_TASK = "prune_task";

    /**
     * Scan class name given to tag records whose values come from a set with exec rate 0, or whose
     * values carry their own timestamp instead of the system timestamp.
     */
    private static final String EXEMPT_SC_NAME = "_exempt_";

    /**
     * Stays false until the first store attempt. While it is false, tryToInit refuses to
     * initialize and isAccepting reports true, so data reaches storeDataToDatasource, where
     * initialization is first tried.
     */
    protected boolean checkEnabled = false;

    /**
     * Current system name, used as the driver name in sqlth_drv. It is always lower-cased before
     * it is written or queried, and updateSystemName replaces it when the system name changes.
     */
    private String driverName;

    /**
     * Guards reads of providerIds and ourIds. loadProviderIds builds new collections and swaps
     * both under this lock, so a reader sees either the old pair or the new pair, never a
     * half-filled map.
     */
    Object idCacheLock = new Object();

    /**
     * Maps a lower-cased provider name to its sqlth_drv id for this driver. A null or blank
     * provider is kept under the key "", and that entry's id is the system id.
     */
    private Map<String, Integer> providerIds = new HashMap<String, Integer>();

    /**
     * Holds every id loaded into providerIds. loadTagIdCache uses it to keep only tag records that
     * belong to this driver's providers.
     */
    private Set<Integer> ourIds = new HashSet<Integer>();

    private int exemptSCID = -1;

    /**
     * Cached context
     */
    private final GatewayContext context;

    /**
     * The partition manager for the arc db.
     */
    private PartitionManager pMgr = null;


    /**
     * Task for history cleanup
     */
    private ParitionDropMaintenanceTask maintTask = null;

    /**
     * Null until the constructor's first updateSettings call. That null is what makes every block
     * in updateSettings run on the first call.
     */
    SQLTagHistoryDatasourceProviderRecord settings = null;

    /**
     * Null when processing is disabled, when startup failed, or after shutdown.
     * storeValueToOptimized checks for null before using it.
     */
    private OptimizedTableEngine optimizedTableEngine;

    // where we cache scan class ids, keyed by scan class name and provider id.
    Map<Multikey, Integer> scIdCache = new HashMap<Multikey, Integer>();

    // where we cache tag records, keyed by provider id and tag path.
    // these values can and do change.
    Multimap<String, HistoricalTagInfo> tagIdCache = HashMultimap.create();
    /**
     * False until loadTagIdCache has replaced the cache contents. The redundancy listener resets
     * it, which makes the next getTagIds or retireTags(conn, paths) call reload the cache from the
     * database.
     */
    boolean tagIdCacheInitialized = false;

    /**
     * Checked by isLicensedFor and shut down together with the sink.
     */
    TagHistoryLicense histLicense;

    /**
     * Activity level last seen by the redundancy listener. It starts as null, so the first
     * notification that carries a non-null level clears the tag cache.
     */
    ActivityLevel lastActivityLevel = null;


    /**
     * Registers the system-name and redundancy listeners, then applies the settings. Because
     * this.settings is still null, updateSettings marks a full reinitialization, so nothing
     * touches the database until the first store attempt.
     */
    public TagHistoryDatasourceSink(GatewayContext context, SQLTagHistoryDatasourceProviderRecord settings) {
        super(settings.getName());
        this.context = context;
        this.driverName = context.getSystemProperties().getSystemName();
        // Keeps driverName and the stored sqlth_drv rows in step with the system name whenever the
        // system properties record is updated.
        SystemPropertiesRecord.META.addRecordListener(new IRecordListener<SystemPropertiesRecord>() {
            @Override
            public void recordUpdated(SystemPropertiesRecord record) {
                updateSystemName(record.getSystemName());
            }

            @Override
            public void recordDeleted(KeyValue key) {
            }

            @Override
            public void recordAdded(SystemPropertiesRecord record) {
            }
        });

        // On a change of redundancy activity level, the tag records may have been written by the
        // other node, so the cache is emptied and marked for reload.
        context.getRedundancyManager().addRedundancyStateListener(new RedundancyStateAdapter() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // to force the tag records to be reloaded, we clear the cache
                // whenever the activity level changes
                if (newState.getActivityLevel() != lastActivityLevel) {
                    lastActivityLevel = newState.getActivityLevel();
                    // Synchronizes on the same object as getTagIds and retireTags, so no cache
                    // lookup sees the cache half cleared.
                    synchronized (tagIdCache) {
                        tagIdCache.clear();
                        tagIdCacheInitialized = false;
                    }
                }
            }
        });

        histLicense = TagHistoryLicense.create(context);
        // On this first call all three settings checks are true. The pruning task is built but not
        // started, because fullReInit defers the start to initialize, once a partition manager
        // exists.
        updateSettings(settings);
    }

    /**
     * Applies changed settings.
     */
    public synchronized void updateSettings(SQLTagHistoryDatasourceProviderRecord settings) {
        // A full reinit is needed when the partition layout changes: the size, the units, or
        // partitioning being turned on or off. A new partition manager must then be built by
        // initialize.
        boolean fullReInit = false;
        boolean restartOptimized = false;
        if (this.settings == null ||
                (this.settings != null &&
                        (this.settings.getPartitionSize() != settings.getPartitionSize() ||
                                this.settings.getPartitionSizeUnits() != settings.getPartitionSizeUnits() ||
                                this.settings.isPartitioningEnabled() != settings.isPartitioningEnabled())
                )) {
            fullReInit = true;
        }

        // Pruning settings changed, so the maintenance task is rebuilt with the new age and units.
        if (this.settings == null || (this.settings != null && (
                        this.settings.isPruningEnabled() != settings.isPruningEnabled() ||
                                this.settings.getPruneAge() != settings.getPruneAge() ||
                                this.settings.getPruneAgeUnits() != settings.getPruneAgeUnits()
        ))) {

            // stop the old maint task, setup and start the new one.
            if (maintTask != null) {
                // stopMaintenanceTasks also sets maintTask to null, so afterwards a task exists
                // only if the new settings enable pruning.
                stopMaintenanceTasks();
            }

            if (settings.isPruningEnabled()) {
                maintTask = new ParitionDropMaintenanceTask(context, settings.getPruneAge(), settings.getPruneAgeUnits());
            }

            // When a full reinit is pending, initialize starts the task after it builds the new
            // partition manager. Starting it here would attach the old manager.
            if (!fullReInit) {
                startMaintenanceTasks();
            }
        }

        // The processing window is compared only when the new settings enable processing. A window
        // change while processing stays disabled does not restart anything.
        if (this.settings == null ||
                (this.settings != null && (this.settings.isProcessingEnabled() != settings.isProcessingEnabled()
                        || (settings.isProcessingEnabled() && this.settings.getProcessingWindowSeconds() != settings.getProcessingWindowSeconds())))
                ) {
            if (optimizedTableEngine != null) {
                optimizedTableEngine.shutdown();
            }
            restartOptimized = true;
        }

        // Assigned before startOptimizeEngine or initialize run, because both read the processing
        // and partition values from this.settings.
        this.settings = settings;
        if (fullReInit) {
            // The old partition manager is shut down; initialize replaces pMgr with a new one.
            if (pMgr != null) {
                pMgr.shutdown();
            }
            // Marks the sink uninitialized so that initialize runs again. That run also restarts
            // the optimized engine and the maintenance task, which is why restartOptimized is
            // acted on only in the else branch.
            setInitialized(false);
        } else if (restartOptimized) {
            startOptimizeEngine();
        }
    }

    @Override
    public void setDatasourceName(String dataSource) {
        // Passes a name to the base class only when it differs from the current one; a repeat of
        // the same name causes no call.
        if (!TypeUtilities.equals(dataSource, getDatasourceName())) {
            super.setDatasourceName(dataSource);
        }
    }

    @Override
    protected String getDescriptionKey() {
        return "StoreAndForward.DataSinks.Datasource.TagSink.Name";
    }

    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        // A null flavor, or any flavor not compatible with SQLTAG, is refused.
        return dataType != null && dataType.isCompatible(HistoryFlavor.SQLTAG);
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor dataType) {
        // The flavor is ignored: the result depends only on the license being present and active.
        return histLicense != null && histLicense.isActive();
    }

    /**
     * Only attempts initialization once storing data has been requested.
     */
    @Override
    protected boolean tryToInit() {
        // Before the first store attempt this returns false without trying, which keeps the base
        // class from initializing early.
        if (checkEnabled) {
            return super.tryToInit();
        }
        return false;
    }

    @Override
    protected void initialize() throws Exception {
        // The order matters. The tables must exist before the provider query runs, and
        // loadTagIdCache needs ourIds from loadProviderIds. Its system-id check may also insert
        // the blank-provider row.
        super.initialize();
        checkTables();
        loadProviderIds();
        loadTagIdCache();

        // getSystemId gives -1 when the blank-provider row could be neither found nor created.
        if (getSystemId() < 0) {
            throw new Exception("The system id for the history sink could not be successfully loaded.");
        }

        // Built after the system id is known, because every partition manager takes it as an
        // argument.
        pMgr = createPartitionManager();
        if (pMgr != null) {
            pMgr.initialize();
        }

        startOptimizeEngine();
        // Started last, because startMaintenanceTasks does nothing until getPartitionManager
        // returns a manager.
        startMaintenanceTasks();
    }

    protected void startOptimizeEngine() {
        try {

            if (settings.isProcessingEnabled()) {
                // The engine gets its own monthly partition manager, separate from pMgr and
                // independent of the partitioning settings.
                PartitionManager optPMgr = new MonthlyParitionManager(context, getDatasourceName(), getSystemId());
                // The window setting is in seconds and the engine takes milliseconds, so for
                // example 60 becomes 60000.
                optimizedTableEngine = new OptimizedTableEngine(SRContext.get(), getDatasourceName(), settings.getProcessingWindowSeconds() * 1000, optPMgr);
                optimizedTableEngine.startup();
            }

        } catch (Exception e) {
            getLogger().error("Error starting optimized data processing engine. " +
                    "Data will not be stored to pre-processed tables until the system is restarted.", e);
            // Leaving the engine null makes storeValueToOptimized skip it; raw history keeps being
            // written.
            optimizedTableEngine = null;
        }
    }

    protected PartitionManager createPartitionManager() throws Exception {
        // create the db partition engine.
        if (settings.isPartitioningEnabled()) {
            TimeUnits units = settings.getPartitionSizeUnits();
            int time = settings.getPartitionSize();

            // Only exactly one month uses calendar-month partitions. Two months, for example,
            // falls through to a fixed span of that many month-lengths in milliseconds.
            if (units == TimeUnits.MONTH && time == 1) {
                return new MonthlyParitionManager(SRContext.get(), getDatasourceName(), getSystemId());
            } else {
                return new FixedSpanPartitionManager(SRContext.get(), getDatasourceName(), getSystemId(), TimeUnits.toMillis((double) time, units));
            }
        } else {
            // Even with partitioning off, a manager is still returned, because breakupByPartition
            // and the maintenance task both call getPartitionManager.
            return new NoPartitionManager(SRContext.get(), getDatasourceName(), getSystemId());
        }
    }

    @Override
    public void shutdown() {

        // The engine is flushed before it is shut down so values it still buffers are written out.
        // Any failure is logged, so the partition manager and license are still shut down.
        try {
            if (optimizedTableEngine != null) {
                optimizedTableEngine.flush();
                optimizedTableEngine.shutdown();
                optimizedTableEngine = null;
            }
        } catch (Exception e) {
            getLogger().error("Error stopping optimized table engine.", e);
        }

        if (pMgr != null) {
            pMgr.shutdown();
            pMgr = null;
        }

        if (histLicense != null) {
            histLicense.shutdown();
        }
        super.shutdown();
    }

    @Override
    public boolean isAccepting() {
        // Reporting true before the first attempt lets data reach storeDataToDatasource, which is
        // where initialization is started.
        if (!checkEnabled) {
            // return true so we can break out ASAP and try to initialize in #storeDataToDatasource.
            return true;
        } else {
            return super.isAccepting();
        }
    }

    protected PartitionManager getPartitionManager() {
        return pMgr;
    }

    @Override
    protected void storeDataToDatasource(SRConnection conn, HistoricalData data) throws Exception {
        if (data == null)
            return;

        // checkEnabled must be set before tryToInit, since tryToInit returns false while it is
        // unset. After this point the base class's normal initialization and acceptance checks
        // apply.
        if (!isInitialized() && !checkEnabled) {
            checkEnabled = true;
            if (!tryToInit()) {
                // The exception tells the caller this data was not stored.
                throw new Exception("Could not store data, tag history store could not be initialized. Will try again soon.");
            }
        }

        // Only two kinds of data are stored; any other type is logged at most once per minute and
        // dropped.
        if (data instanceof ScanclassHistorySet) {
            storeScanClassSet(conn, (ScanclassHistorySet) data);
        } else if (data instanceof TagRetirementList) {
            retireTags(conn, (TagRetirementList) data);
        } else {
            LogUtil.logOncePerMinute(getLogger(), Level.WARN, String.format(
                    "Unknown data type received by history sink, will not be stored: %s",
                    data.getClass()));
        }

    }

    protected void storeScanClassSet(SRConnection conn, ScanclassHistorySet data) throws Exception {
        // Part 1: update (or create) an entry in the scan class execution table.
        long start = System.currentTimeMillis();
        // The execution record is updated before the values and even for an empty set, so a scan
        // class that ran without changes still extends its time range.
        updateSCExecRecord(conn, data.getProviderName(), data.getSetName(), data.getExecRate(), data.getExecutionTime());

        // Part 2: Load the tag ids, create anything needed, and store the values.

        if (data.size() > 0)
            insertTagValues(conn, data);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Inserted %d values for scan class '%s' in %s",
                    data.size(), data.getSetName(), FormatUtil.formatDurationSince(start)));
        }
    }

    /**
     * Builds fresh collections from the driver's rows and swaps them in under idCacheLock. Column
     * 0 holds the id and column 2 the provider name. A null name is stored under "", and other
     * names are lower-cased to match lookups in _getProviderId.
     */
    protected void loadProviderIds() throws Exception {
        SRConnection conn = null;
        String query = getQueryCache().getQuery("sel_prov_ids", STHTables.DRIVERS.queryProvidersForSystem_v2());
        Map<String, Integer> newIds = new HashMap<String, Integer>();
        Set<Integer> newOurIds = new HashSet<Integer>();
        try {
            conn = getDatasource().getConnection();
            // Rows are selected by the lower-cased driver name, which is the form used when rows
            // are inserted and renamed.
            Dataset res = conn.runPrepQuery(query, driverName.toLowerCase());
            if (res != null) {
                for (int i = 0; i < res.getRowCount(); i++) {
                    Integer id = TypeUtilities.toInteger(res.getValueAt(i, 0));
                    String provName = TypeUtilities.toString(res.getValueAt(i, 2));
                    if (provName == null) {
                        provName = "";
                    } else {
                        provName = provName.toLowerCase();
                    }
                    newIds.put(provName, id);
                    newOurIds.add(id);
                }
            }
            synchronized (idCacheLock) {
                providerIds = newIds;
                ourIds = newOurIds;
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    protected void insertProviderName(String providerName) throws Exception {
        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            // A blank provider name is written as null, and loadProviderIds reads null back as "",
            // so the system row is later found under the empty key.
            conn.runPrepUpdate(getQueryCache().getQuery("ins_drvname", STHTables.DRIVERS.queryInsert()),
                    driverName.toLowerCase(), StringUtils.isBlank(providerName) ? null : providerName.toLowerCase());
        } finally {
            DBUtilities.close(conn);
        }
        // Reloads the whole map so the new row's generated id becomes visible to _getProviderId.
        loadProviderIds();
    }

    protected Integer _getProviderId(String providerId) {
        synchronized (idCacheLock) {
            // A null name is looked up as "", and other names are lower-cased, matching the keys
            // that loadProviderIds stores.
            return providerIds == null ? null : providerIds.get(providerId == null ? "" : providerId.toLowerCase());
        }
    }

    protected boolean isOurProviderId(Integer value) {
        synchronized (idCacheLock) {
            return ourIds.contains(value);
        }
    }

    /**
     * Gets the currently running system ID.
     *
     * @return current system id. The id associated with the blank provider name.
     * @throws Exception
     */
    protected int getSystemId() throws Exception {
        // The blank provider name identifies the system row; create is true, so a missing row is
        // inserted.
        return getProviderId("", true);
    }

    /**
     * Updates the stored driver name in the event of a system name change.
     */
    protected void updateSystemName(String newName) {
        // Blank names and unchanged names are ignored. driverName is switched before the database
        // update, so it holds the new name even if that update fails, and the failure is only
        // logged.
        if (!TypeUtilities.equals(newName, driverName) && !StringUtils.isBlank(newName)) {
            String oldName = driverName;
            driverName = newName;

            // When the sink is not yet initialized, only driverName changes; loadProviderIds later
            // queries with the new name.
            if (isInitialized()) {
                String query = getQueryCache().getQuery("upd_drv_name", STHTables.DRIVERS.queryUpdate());
                SRConnection conn = null;
                try {
                    conn = getDatasource().getConnection();
                    // Both the old and the new name are lower-cased, as names are stored.
                    conn.runPrepUpdate(query, newName.toLowerCase(), oldName.toLowerCase());
                } catch (Exception e) {
                    getLogger().error("Error updating system name.", e);
                } finally {
                    DBUtilities.close(conn);
                }
            }
        }
    }

    /**
     * Looks in the cache first, then reloads it from the database, and only then inserts when
     * create is true. It returns -1 when the provider is still unknown. Callers with create false,
     * such as retireTags, then build cache keys like "-1:path" that match nothing.
     */
    protected int getProviderId(String providerName, boolean create) throws Exception {
        Integer ret = _getProviderId(providerName);
        if (ret == null) {
            loadProviderIds();
            ret = _getProviderId(providerName);
            if (ret == null && create) {
                insertProviderName(providerName);
                ret = _getProviderId(providerName);
            }
        }

        return ret == null ? -1 : ret;
    }

    protected void startMaintenanceTasks() {
        // Needs a task, a context and a partition manager. The task is pointed at the current
        // manager each time, since a full reinit replaces it.
        if (maintTask != null && context != null && getPartitionManager() != null) {
            maintTask.setPartitionManager(getPartitionManager());
            context.getExecutionManager().register(EXEC_OWNER, EXEC_MAINT_TASK, maintTask);
        }
    }

    protected void stopMaintenanceTasks() {
        // Unregisters only under the same conditions under which the task could have been
        // registered, but always drops the task reference.
        if (maintTask != null && context != null && getPartitionManager() != null)
            context.getExecutionManager().unRegister(EXEC_OWNER, EXEC_MAINT_TASK);

        maintTask = null;
    }

    protected void updateSCExecRecord(SRConnection conn, String provName, String scName, int rate, Date execTime) throws Exception {
        // A rate of 0 marks a set without a periodic rate, so no execution range is kept for it.
        if (rate == 0) // we don't track SCE information for 0-ms rates.
            return;

        int scId = getIdOfScanclassName(provName, scName);
        String query = getQueryCache().getQuery("cnt_upd_end_time", STHTables.SCE.queryGetCountSCToUpdate());

        long execMS = execTime.getTime();
        // Cutoff passed to the count and update queries: for example, execution at 100000 ms with
        // rate 1000 and stale multiplier 2 gives 100000 - 2*1000 = 98000.
        long endTime = execMS - (settings.getStaleMultiplier() * rate);
        int res = TypeUtilities.toInteger(conn.runScalarPrepQuery(query, scId, rate, execMS, endTime));

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Update of scan class '%s' would affect %d record(s).", scName, res));
        }

        // A count of 0 means no existing range qualified, so a new range is inserted that starts
        // and ends at this execution time.
        if (res == 0) {
            // There was nothing to update. So, insert a new record.
            query = getQueryCache().getQuery("ins_new_exec", STHTables.SCE.queryInsertExec());
            conn.runPrepUpdate(query, scId, execMS, execMS, rate);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("New SCE record inserted for scan class '%s'", scName));
            }

        } else {
            // replace the old endtime with the new one.
            query = getQueryCache().getQuery("upd_end_time", STHTables.SCE.queryUpdateEndTime());
            // One or more ranges qualified; their end_time is moved to this execution time, chosen
            // by the same scan class id, rate, time and cutoff that were counted.
            conn.runPrepUpdate(query, execMS, scId, rate, execMS, endTime);
        }
    }

    /**
     * Returns the ID of associated with this scanclass id, re-using ids when they are
     * encountered, or creating them as necessary.
     */
    protected int getIdOfScanclassName(String providerName, String scName) throws Exception {
        // The provider is created if missing. The cache key pairs the lower-cased scan class name
        // with the provider id, so the same name under two providers gets two ids.
        Integer provId = getProviderId(providerName, true);
        Multikey key = new Multikey(scName.toLowerCase(), provId);
        Integer retVal = scIdCache.get(key);
        if (retVal == null) {

            SRConnection conn = null;
            String query = getQueryCache().getQuery("sel_id_scname", STHTables.SCINFO.querySCIDForName());
            try {
                conn = getDatasource().getConnection();
                Object res = conn.runScalarPrepQuery(query, scName.toLowerCase(), provId);
                if (res == null) {
                    query = getQueryCache().getQuery("ins_scname", STHTables.SCINFO.queryInsert());
                    // When sqlth_scinfo has no row for this name and provider, a new row is
                    // inserted and its generated id is returned.
                    res = conn.runPrepInsertGetKey(query, "sqlth_scinfo", "id", scName.toLowerCase(), provId);
                } else {
                    scIdCache.put(key, TypeUtilities.toInteger(res));
                }
                retVal = TypeUtilities.toInteger(res);
            } finally {
                DBUtilities.close(conn);
            }
        }
        return retVal;
    }

    protected String getKeyForTagIdCache(int providerId, String path) {
        // Builds the key for tagIdCache: for example, provider 3 and path "Folder/Tag" give
        // "3:folder/tag", so path lookups ignore case.
        return Integer.valueOf(providerId).toString() + ":" + path.toLowerCase();
    }

    /**
     * Replaces the cache with the active tag records. Columns are read as 0 id, 1 path, 2 data
     * type, 3 scan class id, 4 query mode, 5 created time and 6 provider id. Rows with a null
     * path, or from other drivers' providers, are skipped.
     */
    protected void loadTagIdCache() throws Exception {
        String query = getQueryCache().getQuery("sel_tag_id", STHTables.TAGRECORD.queryGetActiveTags());
        SRConnection conn = null;
        Dataset data = null;
        long start = System.currentTimeMillis();

        List<HistoricalTagInfo> toRetire = new ArrayList<HistoricalTagInfo>();
        try {
            conn = getDatasource().getConnection();
            data = conn.runQuery(query);
            if (data != null) {
                getLogger().debug("Reloading tag id cache...");
                synchronized (tagIdCache) {
                    tagIdCache.clear();
                    // The flag is set before the rows are added; the whole load runs under the
                    // cache lock, so no other thread sees the half-filled cache.
                    tagIdCacheInitialized = true;
                    getLogger().debug(String.format("Loaded %d rows for tag id cache.", data.getRowCount()));
                    for (int i = 0; i < data.getRowCount(); i++) {
                        String tagPath = TypeUtilities.toString(data.getValueAt(i, 1));
                        Integer id = TypeUtilities.toInteger(data.getValueAt(i, 0));
                        int provId = TypeUtilities.toInteger(data.getValueAt(i, 6));
                        if (tagPath != null && isOurProviderId(provId)) {
                            HistoricalTagInfo info = new HistoricalTagInfo();
                            try {
                                info.setId(id);
                                info.setTagPath(tagPath);
                                info.setDType(DataTypeClass.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i, 2))));
                                info.setSCID(TypeUtilities.toInteger(data.getValueAt(i, 3)));
                                info.setQueryMode(InterpolationMode.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i, 4))));
                                info.setCreatedTime(TypeUtilities.toLong(data.getValueAt(i, 5)));
                                info.setProviderId(provId);
                                tagIdCache.put(getKeyForTagIdCache(provId, info.getTagPath()), info);
                            } catch (Exception e) {
                                getLogger().error(String.format("Error loading tag info record for id '%s' from sqlth_te.", id), e);
                            }

                            // active records of the system provider are retired as of now.
                            if (provId == getSystemId()) {
                                info.setRetiredTime(System.currentTimeMillis());
                                toRetire.add(info);
                            }
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }

        getLogger().debug(String.format("Reloaded tag id cache in %s.", FormatUtil.formatDurationSince(start)));
        if (toRetire.size() > 0) {
            // Runs after the connection is closed and the lock released. retireTags writes each
            // record's retired time and removes it from the cache again.
            retireTags(toRetire);
        }
    }

    /**
     * Looks for tag information for tags. If the records do not exist, create them.
     * If a more recent value is supplied that differs in type, interpoloation mode or
     * scanclass, end-date a record and create a new one.
     */
    protected Map<String, HistoricalTagInfo> getTagIds(ScanclassHistorySet data) throws Exception {
        // a list of all records we need to update.
        List<HistoricalTagInfo> toRetire = new ArrayList<HistoricalTagInfo>();
        List<HistoricalTagInfo> toAdd = new ArrayList<HistoricalTagInfo>();
        Set<String> addIds = new HashSet<String>(); // a running list of cache keys already in the toAdd list
        Map<String, HistoricalTagInfo> ret = new HashMap<String, HistoricalTagInfo>();
        long dataTime = data.getExecutionTime().getTime();

        // A set named "_existing_" reuses any cached record whose time range covers the value,
        // whatever its type, scan class or mode, so such data avoids creating new records.
        boolean tryNotToMakeNewTag = "_existing_".equals(data.getSetName());

        // A set with exec rate 0 files its tags under the exempt scan class instead of its own
        // name.
        String scanclassName = (data.getExecRate() == 0) ? EXEMPT_SC_NAME : data.getSetName();
        int scanclassId = getIdOfScanclassName(data.getProviderName(), scanclassName);
        int provId = getProviderId(data.getProviderName(), true);

        synchronized (tagIdCache) {
            if (!tagIdCacheInitialized) {
                // Reloading here, under the lock just taken, means a cache cleared by the
                // redundancy listener is refilled before any lookup.
                loadTagIdCache();
            }

            for (HistoricalData d : data) {
                HistoricalTagValue value = (HistoricalTagValue) d;

                // looks for 1 record, or creates it.
                String pathKey = value.getSource().toStringPartial().toLowerCase();

                // Each path is resolved once per set; later values for the same path reuse the
                // record already chosen for ret.
                if (ret.containsKey(pathKey))
                    continue;

                String pathId = getKeyForTagIdCache(provId, value.getSource().toStringPartial());

                Collection<HistoricalTagInfo> info = tagIdCache.get(pathId);
                HistoricalTagInfo match = null;
                long gapEnd = 0;

                int tagSCID;
                Long time;
                // special case for backfill values.
                if (value.getTimestampSource() == TimestampSource.System) {
                    tagSCID = scanclassId;
                    time = dataTime;
                } else {
                    // exempt tag.
                    tagSCID = getIdOfScanclassName(data.getProviderName(), EXEMPT_SC_NAME);
                    time = value.getTimestamp().getTime();
                }

                // see if its in the cache
                for (HistoricalTagInfo inf : info) {
                    if (inf.getProviderId() == provId ) // consider all matching records of this provider.
                    {
                        // The grouping reads as: either tryNotToMakeNewTag, or type, scan class
                        // and mode all match. Then, in both cases, time must be at or after
                        // created, and before retired unless retired is null or 0.
                        if ((tryNotToMakeNewTag || inf.getDType() == value.getTypeClass() && inf.getSCID() == tagSCID &&
                                inf.getQueryMode() == value.getInterpolationMode())
                                && (time >= inf.getCreatedTime())
                                && (inf.getRetiredTime() == null || inf.getRetiredTime() == 0 || time < inf.getRetiredTime())) {
                            // If several records qualify, the last one met in the loop is used.
                            match = inf;
                        } else if (time > inf.getCreatedTime()) {
                            // the record was created before this value: lock in this time as the end point of the record.
                            if (inf.getRetiredTime() == null || inf.getRetiredTime() == 0)
                                inf.setRetiredTime(time);

                            // Also reached by a record with the same attributes whose retired time
                            // is at or before this value. Its existing retired time is kept, and
                            // queuing it only removes it from the cache and rewrites that time.
                            toRetire.add(inf);
                        } else if (inf.getCreatedTime() > gapEnd) {
                            // the record starts after this value; remember the latest such creation time.
                            // a new record will then cover the range of the backfill up to that time.
                            gapEnd = inf.getCreatedTime();
                        }
                    }
                }

                // A new record is created only when nothing matched. addIds keeps a second new
                // record from being queued for the same cache key.
                if (match == null && !addIds.contains(pathId)) {
                    addIds.add(pathId);
                    match = new HistoricalTagInfo();
                    match.setTagPath(value.getSource().toStringPartial());
                    match.setDType(value.getTypeClass());
                    match.setQueryMode(value.getInterpolationMode());
                    match.setSCID(tagSCID);
                    match.setCreatedTime(time);
                    match.setProviderId(provId);

                    // Example: a backfill value at 1000 whose path has records created at 5000 and
                    // 8000 gets gapEnd 8000. The new record then covers 1000 up to 8000.
                    if (gapEnd > 0) {
                        // for a backfill gap, the new record is retired at the start of the following record.
                        match.setRetiredTime(gapEnd);
                        if (getLogger().isDebugEnabled()) {
                            getLogger().debug(String.format("Creating tag entry for backfill gap. Tag ['%s'], range [%s->%s].",
                                    match.getTagPath(), match.getCreatedTime(), match.getRetiredTime()));
                        }
                    }
                    toAdd.add(match);
                }
                ret.put(pathKey, match);
            }

            // retire the records we have.
            retireTags(toRetire);

            // and add the ones we have
            if (toAdd.size() > 0) {
                SRConnection conn = null;
                String query = getQueryCache().getQuery("ins_tag_info", STHTables.TAGRECORD.queryInsTag());
                long opStart = System.currentTimeMillis();
                try {
                    conn = getDatasource().getConnection();
                    for (HistoricalTagInfo t : toAdd) {
                        // Each new record gets its generated id from the insert, and only then
                        // enters the cache. An insert failure is logged, not thrown, which stops
                        // the remaining inserts.
                        t.setId(conn.runPrepInsertGetKey(query, "sqlth_te", "id", t.getTagPath().toLowerCase(), t.getSCID(),
                                t.getDType().getIntValue(), t.getQueryMode().getIntValue(), t.getCreatedTime(), t.getRetiredTime()));
                        tagIdCache.put(getKeyForTagIdCache(provId, t.getTagPath()), t);
                    }
                } catch (Exception e) {
                    getLogger().error("Error inserting tag information into the database.", e);
                } finally {
                    DBUtilities.close(conn);
                }
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("Added %d tags in %s", toAdd.size(), FormatUtil.formatDurationSince(opStart)));
                }
            }
        }

        return ret;
    }

    /**
     * For a set of tag paths, retire tag entries.
     */
    protected void retireTags(SRConnection conn, List<TagPath> paths) throws Exception {
        long start = System.currentTimeMillis();

        synchronized (tagIdCache) {

            if (!tagIdCacheInitialized) {
                loadTagIdCache();
            }

            List<HistoricalTagInfo> toRetire = new ArrayList<HistoricalTagInfo>();

            for (TagPath path : paths) {
                int provId = getProviderId(path.getSource(), false);
                String pathKey = path.toStringPartial();
                Collection<HistoricalTagInfo> info = tagIdCache.get(getKeyForTagIdCache(provId, pathKey));
                if (info != null && info.size() > 0) {
                    toRetire.addAll(info);
                }
            }

            if (toRetire.size() > 0) {
                String query = getQueryCache().getQuery("retire_tag", STHTables.TAGRECORD.queryRetireTag());

                PreparedStatement stmt = null;
                long time = System.currentTimeMillis();
                int batches = 0;
                try {
                    stmt = conn.prepareStatement(query);
                    for (HistoricalTagInfo t : toRetire) {
                        // A record is skipped when its retired time is already at or before now; a
                        // null retired time or one in the future is closed at now.
                        if (t.getRetiredTime() == null || time < t.getRetiredTime()) {
                            // records already retired by now are skipped.
                            int j = 1;
                            tagIdCache.remove(getKeyForTagIdCache(t.getProviderId(), t.getTagPath()), t);
                            stmt.setLong(j++, time);
                            stmt.setInt(j++, t.getId());
                            stmt.addBatch();
                            batches++;
                        }
                    }
                    // executeBatch runs only when at least one record was added, so an empty batch
                    // is never sent.
                    if (batches > 0)
                        stmt.executeBatch();
                } finally {
                    DBUtilities.close(stmt);
                }
            }
        }
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Retired %d tags in %s", paths.size(), FormatUtil.formatDurationSince(start)));
        }
    }

    /**
     * Writes each record's own retired time, not the current time, on a separate connection with
     * autocommit off, and commits once after the whole batch. Failures are logged and not thrown,
     * so callers carry on.
     */
    protected void retireTags(List<HistoricalTagInfo> toRetire) throws Exception {
        if (toRetire.size() > 0) {
            long opStart = System.currentTimeMillis();
            SRConnection conn = null;
            PreparedStatement stmt = null;
            String query = getQueryCache().getQuery("retire_tag", STHTables.TAGRECORD.queryRetireTag());
            try {
                conn = getDatasource().getConnection();
                conn.setAutoCommit(false);
                stmt = conn.prepareStatement(query);
                for (HistoricalTagInfo t : toRetire) {
                    int j = 1;
                    // The cache entry is removed as the record is batched, so later lookups no
                    // longer see it as open.
                    tagIdCache.remove(getKeyForTagIdCache(t.getProviderId(), t.getTagPath()), t);
                    stmt.setLong(j++, t.getRetiredTime());
                    stmt.setInt(j++, t.getId());
                    stmt.addBatch();
                }
                stmt.executeBatch();
                conn.commit();
            } catch (Exception e) {
                getLogger().error("Error marking tags as retired.", e);
            } finally {
                DBUtilities.close(conn, stmt);
            }
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Retired %d tags in %s", toRetire.size(), FormatUtil.formatDurationSince(opStart)));
            }
        }
    }

    protected void insertTagValues(SRConnection conn, ScanclassHistorySet theData) throws Exception {
        // The %s is filled with each partition's name by String.format below, giving one statement
        // per partition table.
        String query = getQueryCache().getQuery("ins_tagval",
                "INSERT INTO %s($tagid$, $intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$, $t_stamp$) VALUES(?,?,?,?,?,?,?)");

        // All tag records are resolved before any value is written, so one set never mixes record
        // lookups with inserts.
        Map<String, HistoricalTagInfo> tagInfoMap = getTagIds(theData);
        if (tagInfoMap == null) {
            throw new Exception("Could not store values, tag information could not be loaded for the data. Other errors likely occurred.");
        }

        // partition the data.
        Multimap<String, HistoricalTagValue> breakup = breakupByPartition(theData);

        for (String partition : breakup.keySet()) {
            String curQuery = String.format(query, partition);
            PreparedStatement stmt = conn.prepareStatement(curQuery);

            try {
                // Batches are sent every 1000 values, and the remainder after the loop. For
                // example, 2500 values go out as 1000, 1000 and then 500.
                int batchSize = 1000;
                int valCnt = 0;
                for (HistoricalTagValue value : breakup.get(partition)) {
                    valCnt++;
                    HistoricalTagInfo info = tagInfoMap.get(value.getSource().toStringPartial().toLowerCase());
                    // A missing record aborts the whole call; values already executed for earlier
                    // partitions stay written on the connection.
                    if (info == null) {
                        throw new Exception(String.format("Could not store data. Tag information was not found for the path '%s'", value.getSource()));
                    }
                    int tagid = info.getId();


                    int j = 1;
                    stmt.setInt(j++, tagid);
                    // A null value leaves all four value columns null. Otherwise only the column
                    // for the value's type class is set: integers as BIGINT, floats as DOUBLE,
                    // strings as VARCHAR, dates as TIMESTAMP.
                    if (value.getValue() == null) {
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                    } else {
                        switch (value.getTypeClass()) {
                            case Integer:
                                stmt.setObject(j++, value.getValue(), Types.BIGINT);
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setNull(j++, Types.DATE);
                                break;
                            case Float:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setObject(j++, value.getValue(), Types.DOUBLE);
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setNull(j++, Types.DATE);
                                break;
                            case String:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setObject(j++, value.getValue(), Types.VARCHAR);
                                stmt.setNull(j++, Types.DATE);
                                break;
                            case DateTime:
                                stmt.setNull(j++, Types.BIGINT);
                                stmt.setNull(j++, Types.DOUBLE);
                                stmt.setNull(j++, Types.VARCHAR);
                                stmt.setObject(j++, new Timestamp(TypeUtilities.toDate(value.getValue()).getTime()), Types.TIMESTAMP);
                                break;
                        }
                    }
                    // The quality is stored as its integer code, and the timestamp as epoch
                    // milliseconds, matching the Int8 time columns used elsewhere.
                    stmt.setInt(j++, DataQuality.getQualityFor(value.getQuality()).getIntValue());
                    long dataTimestamp = value.getTimestamp().getTime();

                    stmt.setLong(j++, dataTimestamp);

                    if (useBatching()) {
                        stmt.addBatch();
                    } else {
                        // Without batching, each row is executed immediately, so the batch-size
                        // checks below have no effect.
                        stmt.executeUpdate();
                    }

                    if (valCnt % batchSize == 0 && useBatching()) {
                        stmt.executeBatch();
                    }

                    // simultaneously write the value to optimized, if the optimized engine is enabled and accepting.
                    storeValueToOptimized(value, tagid, dataTimestamp);
                }
                if (valCnt % batchSize > 0 && useBatching()) {
                    stmt.executeBatch();
                }
            } finally {
                DBUtilities.close(stmt);
            }
        }
    }

    /**
     * Groups values by partition name. The last partition found is reused while consecutive values
     * still fall inside it, so values sorted by time cost one manager lookup per partition.
     */
    protected Multimap<String, HistoricalTagValue> breakupByPartition(ScanclassHistorySet theData) throws Exception {
        // Sized for one partition key holding every value of the set, the usual case.
        Multimap<String, HistoricalTagValue> ret = HashMultimap.create(1, theData.getDataCount());

        Partition curP = null;
        for (HistoricalData d : theData) {
            HistoricalTagValue htv = (HistoricalTagValue) d;
            long valueTime = htv.getTimestamp().getTime();
            if (curP == null || !curP.isMatch(valueTime, 0)) {
                curP = getPartitionManager().getPartition(valueTime, 0);
            }
            ret.put(curP.getName(), htv);
        }

        return ret;
    }

    /**
     * The engine gets a copy carrying the raw row's tag id and timestamp. Its errors are logged at
     * most once per minute and never stop the raw insert.
     */
    protected void storeValueToOptimized(HistoricalTagValue v, int tagid, long ts) {
        if (optimizedTableEngine != null && optimizedTableEngine.isAccepting()) {
            RawTagValue raw = new RawTagValue();
            raw.setDataType(v.getTypeClass());
            raw.setValue(v.getValue());
            raw.setQuality((DataQuality) v.getQuality());
            raw.setTimestamp(ts);
            raw.setTagID(tagid);
            try {
                optimizedTableEngine.putValue(raw);
            } catch (Exception e) {
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.TRACE, e.toString());
            }
        } else {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("Will not store value to optimized table engine: the engine is not configured, or is not accepting data.");
            }
        }
    }

    /**
     * Declares the five history tables with their required columns and verifies each over one
     * connection. The sqlth_te created and retired columns hold the millisecond times kept in
     * HistoricalTagInfo.
     */
    protected void checkTables() throws Exception {
        List<DBTableSchema> schemas = new ArrayList<DBTableSchema>();
        DBTranslator translator = getDatasource().getTranslator();

        DBTableSchema schema = new DBTableSchema("sqlth_drv", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("name", DataType.String, null); // system name
        schema.addRequiredColumn("provider", DataType.String, null); // provider name

        schema = new DBTableSchema("sqlth_scinfo", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("scname", DataType.String, null); // scan class name
        // Holds the provider id from sqlth_drv; getIdOfScanclassName stores it together with the
        // lower-cased scan class name.
        schema.addRequiredColumn("drvid", DataType.Int4, null);

        schema = new DBTableSchema("sqlth_sce", translator);
        schemas.add(schema);
        schema.addRequiredColumn("scid", DataType.Int4, null); // scan class id (matches sqlth_scinfo)
        schema.addRequiredColumn("start_time", DataType.Int8, EnumSet.of(ColumnProperty.Indexed)); // first execution time of the range
        schema.addRequiredColumn("end_time", DataType.Int8, EnumSet.of(ColumnProperty.Indexed)); // last execution time of the range
        schema.addRequiredColumn("rate", DataType.Int4, null);  // execution rate

        schema = new DBTableSchema("sqlth_te", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagpath", DataType.String, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("scid", DataType.Int4, null);
        schema.addRequiredColumn("datatype", DataType.Int4, null);
        schema.addRequiredColumn("querymode", DataType.Int4, null);
        schema.addRequiredColumn("created", DataType.Int8, null);
        schema.addRequiredColumn("retired", DataType.Int8, null);

        schema = new DBTableSchema("sqlth_partitions", translator);
        schemas.add(schema);
        schema.addRequiredColumn("pname", DataType.String, null); // partition name
        schema.addRequiredColumn("drvid", DataType.Int4, null); // driver id
        schema.addRequiredColumn("start_time", DataType.Int8, null);
        schema.addRequiredColumn("end_time", DataType.Int8, null);
        schema.addRequiredColumn("blocksize", DataType.Int4, null);
        schema.addRequiredColumn("flags", DataType.Int4, null);


        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            for (DBTableSchema s : schemas) {
                // Each schema is checked in the order declared; an exception stops the loop, and
                // initialize fails before the id caches are loaded.
                s.verifyAndUpdate(conn);
            }
            getLogger().info("Tag history tables verified successfully.");
        } finally {
            DBUtilities.close(conn);
        }
    }


}
