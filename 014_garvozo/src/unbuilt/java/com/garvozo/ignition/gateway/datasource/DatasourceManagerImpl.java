/*
 * Manages the gateway's named database connections. At startup it loads driver and datasource
 * records from the internal persistence layer, builds one live datasource object per record, and
 * keeps lookup maps by lower-cased name and by id. Record listeners reinstall, retune or remove
 * live datasources and driver jar files when configuration changes, and a per-datasource scheduled
 * task re-validates connections and refreshes status tags. Connection requests follow a failover
 * chain when a datasource is faulted or stuck, using the list of visited ids to stop at cycles.
 * Transactions are held by string id under an idle timeout, and setup must run before startup.
 */
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.DBTranslatorRecord;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.DatasourceMetaProviderImpl;
import com.garvozo.ignition.gateway.localdb.DDLSchemaFeature;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.logging.LogPropertyDescriptorImpl;
import com.garvozo.ignition.gateway.sqltags.system.AbstractGWSubStatusTagManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.slf4j.MDC;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class DatasourceManagerImpl implements DatasourceManagerInternal {

    /**
     * Logger names form a dotted hierarchy under this root; the manager and connection prefixes
     * below extend it.
     */
    public static final String LOGGER_ROOT = "gateway.Database";
    public static final String LOGGER_MANAGER_PREFIX = LOGGER_ROOT + ".ConnectionManager";
    public static final String CONNECTION_LOGGER_PREFIX = LOGGER_MANAGER_PREFIX +  ".Connections";

    /**
     * Owner and task names used both to register the transaction timeout daemon with the execution
     * manager and to unregister it; the two calls must use the same pair.
     */
    private static final String EXEC_TX_DAEMON_NAME = "TxTimoutDaemon";
    private static final String EXEC_OWNER_NAME = "DatabaseConnectionManager";

    /**
     * Period of the transaction timeout daemon in seconds; the same value is also passed when the
     * validator's execution manager is created.
     */
    public static final int TX_TIMEOUT_RATE = 2;   // seconds
    private IgnitionGateway context;
    /**
     * Logger for the manager itself; the retryer and timeout daemon shadow it with their own
     * loggers.
     */
    Logger log = Logger.getLogger(LOGGER_ROOT);
    DatasourceMetaProvider metaProvider;
    DatasourceStatusTagProvider statusTags;
    /**
     * Live datasources keyed by lower-cased name, which makes name lookups case-insensitive; it is
     * null before startup and after shutdown.
     */
    ConcurrentMap<String, DatasourceImpl> sourceMap;
    /**
     * Maps a record id to the datasource name as stored, not lower-cased; findForId lower-cases it
     * again through findForName.
     */
    ConcurrentMap<Long, String> datasourceIdCache;
    /**
     * Driver info by driver record id, holding each driver's jar file names and the ids of the
     * datasources that use it.
     */
    ConcurrentMap<Long, JdbcDriverInfo> drivers;
    ConcurrentMap<Long, Long> projectDatasourceCache;
    /**
     * Open transactions by id; a Transaction removes its own entry when it is closed.
     */
    ConcurrentMap<String, Transaction> transactions;
    /**
     * Schedules the periodic validation task of each installed datasource.
     */
    FaultedDatasourceRetryer retryer;


    /**
     * Only the two lookup maps are checked because getConnection needs them; startup creates them
     * and shutdown sets them back to null.
     */
    private void checkState() throws SQLException {
        if (sourceMap == null || datasourceIdCache == null) {
            throw new SQLException("DatasourceManager not available.");
        }
    }

    /**
     * Resolves the id through findForId, which falls back to scanning the name map, and leaves
     * acquiring the connection to the datasource itself.
     */
    public SRConnection getConnection(long id) throws SQLException {
        checkState();
        DatasourceImpl datasource = findForId(id);
        if (datasource == null) {
            throw new SQLException("Datasource #\"" + id + "\" does not exist in this Gateway.");
        }
        return datasource.getConnection();
    }

    /**
     * Name matching is case-insensitive, and a null or empty name throws IllegalArgumentException
     * from findForName rather than an SQLException.
     */
    public SRConnection getConnection(String name) throws SQLException {
        checkState();
        DatasourceImpl datasource = findForName(name);
        if (datasource == null) {
            throw new SQLException("Datasource \"" + name + "\" does not exist " +
                    "in this Gateway.");
        }
        return datasource.getConnection();
    }

    /**
     * Safely gets a connection from this datasource. This method will follow a failover
     * chain (if defined) should the datasource and/or decendents be faulted. If no
     * connection can be obtained, a FaultedDatabaseConnectionException is thrown.
     */
    SRConnection getConnectionImpl(DatasourceImpl datasource, List<Long> chain) throws SQLException {
        // A DISABLED datasource is refused before any failover is considered. With a connectable
        // status, a failed direct attempt marks the datasource FAULTED, records the problem,
        // updates its tags and tries the failover; only a successful failover puts it on lockout
        // with stick(), and an error from the failover propagates. A faulted, reconnecting or
        // stuck datasource goes straight to its failover. The chain list collects each visited id
        // so that shouldFailover can stop at a cycle.
        DatasourceStatus status = datasource.getStatus();
        if (status == DatasourceStatus.DISABLED) {
            throw new DisabledDatabaseConnectionException(datasource.getName());
        }
        try {
            // Tags log lines from this attempt with the database name; the finally block removes
            // the key on every exit path.
            MDC.put("database", datasource.getName());
            // A stuck datasource is handled like a faulted one here, so requests keep going to its
            // failover while stuck() holds.
            if (canConnect(status) && !datasource.stuck()) {
                try {
                    return datasource.getConnectionInternal();

                } catch (SQLException e) {
                    datasource.getLog().error("Database connection FAULTED.", e);
                    datasource.setStatus(DatasourceStatus.FAULTED);
                    datasource.setProblem(e);
                    statusTags.updateDS(datasource);

                    // Example: A fails and its failover is B, so the chain becomes [A] and B is
                    // tried with it. If B also fails and B's failover is A, the cycle check
                    // returns null and B's error propagates out through this call.
                    DatasourceImpl failover = shouldFailover(datasource, chain);
                    if (failover != null) {
                        if (chain == null) {
                            chain = new LinkedList<>();
                        }
                        chain.add(datasource.getDbId());
                        SRConnection con = getConnectionImpl(failover, chain);
                        //We got a failover connection, so put this one on lockout.
                        datasource.stick();
                        return con;
                    } else {
                        throw e;
                    }
                }
            } else {
                //Use failover if possible.
                DatasourceImpl failover = shouldFailover(datasource, chain);
                if (failover != null) {
                    if (chain == null) {
                        chain = new LinkedList<>();
                    }
                    chain.add(datasource.getDbId());
                    try {
                        return getConnectionImpl(failover, chain);

                    } catch (SQLException ex) {
                        //Failover connection failed; retry this datasource unless it is faulted.
                        datasource.unstick();

                        // The status was read on entry, so a datasource that was only stuck or
                        // RECONNECTING gets one direct attempt, while a FAULTED one rethrows the
                        // failover's error.
                        if (status != DatasourceStatus.FAULTED) {
                            return datasource.getConnectionInternal();
                        } else {
                            throw ex;
                        }
                    }
                } else {
                    //No failover available, so report the faulted datasource
                    datasource.unstick();
                    // Unsticking first lets a stuck datasource with no usable failover be tried
                    // directly on a later call if its status allows it.
                    throw new FaultedDatabaseConnectionException(datasource.getName());
                }
            }
        } finally {
            MDC.remove("database");
        }
    }

    /**
     * Only FAULTED and RECONNECTING block a direct attempt; DISABLED is rejected by the caller
     * before this check is reached.
     */
    private boolean canConnect(DatasourceStatus status) {
        return status != DatasourceStatus.FAULTED && status != DatasourceStatus.RECONNECTING;
    }

    /**
     * Returns the configured failover only if it is installed and not already in the chain; a null
     * chain means this is the first hop, so no cycle is possible yet.
     */
    private DatasourceImpl shouldFailover(DatasourceImpl datasource, List<Long> chain) {
        if (datasource.getFailoverId() == null) {
            return null;
        }

        DatasourceImpl failover = findForId(datasource.getFailoverId());
        if (failover != null) {
            if (chain != null && chain.contains(failover.getDbId())) {
                //Cycle detected in failover DB. No failover connection is available
                return null;
            } else {
                return failover;
            }
        } else {
            return null;
        }
    }

    /**
     * Status as seen through failover, starting with a fresh chain.
     */
    public DatasourceStatus getExtendedStatus(DatasourceImpl datasource) {
        return getExtendedStatus(datasource, null);
    }

    /**
     * A datasource that is neither FAULTED nor stuck reports its own status; otherwise the
     * failover's extended status is returned, recursively. The chain is checked before the lookup,
     * so a cycle or an uninstalled failover returns this datasource's own status. Example: A is
     * FAULTED with failover B, which is VALID, so the result is VALID; if B were FAULTED with
     * failover A, B finds A in the chain [A] and the result is FAULTED.
     */
    protected DatasourceStatus getExtendedStatus(DatasourceImpl datasource, List<Long> chain) {
        DatasourceStatus status = datasource.getStatus();

        if (status != DatasourceStatus.FAULTED && !datasource.stuck()) {
            return status;
        } else {
            if (datasource.getFailoverId() != null &&
                    (chain == null || !chain.contains(datasource.getFailoverId()))) {

                DatasourceImpl failover = findForId(datasource.getFailoverId());
                if (failover != null) {
                    if (chain == null) {
                        chain = new LinkedList<>();
                    }
                    chain.add(datasource.getDbId());

                    return getExtendedStatus(failover, chain);
                }
            }
            return status;
        }
    }

    /**
     * Generates a random UUID as the transaction id and returns it for use with the other
     * transaction calls.
     */
    public String beginTransaction(String datasource, int isolationLevel, long timeout)
                                                                            throws SQLException {
        String id = UUID.randomUUID().toString();
        beginTransaction(id, datasource, isolationLevel, timeout);
        return id;
    }

    /**
     * Timeouts below 100 are raised to 100, and they are compared with millisecond clock
     * differences, so a request of 30 becomes a 100 ms idle limit. The transaction is stored only
     * after its constructor has checked the isolation level and turned off auto-commit. A
     * duplicate id replaces the earlier entry in the map.
     */
    public void beginTransaction(String id, String datasource, int isolationLevel, long timeout)
                                                                             throws SQLException {
        SRConnection con = getConnection(datasource);
        timeout = Math.max(100, timeout);
        Transaction tx = new Transaction(id, con, isolationLevel, timeout);
        transactions.put(id, tx);
    }

    /**
     * Safely looks up a transaction.
     */
    private Transaction getTx(String id) throws SQLException {
        // A missing entry is reported as closed because close removes the transaction from the
        // map, so unknown ids and finished ids both get this SQLException.
        Transaction tx = transactions.get(id);
        if (tx == null) {
            throw new SQLException("Transaction \"" + id + "\" is closed.");
        } else {
            return tx;
        }
    }

    /**
     * Returns the transactional connection object for the given transaction id.
     * The retrieved connection has had setAutoCommit(false) called, but is otherwise
     * initialized.
     */
    public SRConnection getTransactionConnection(String txId) throws SQLException {
        // Goes through Transaction.getConnection, which also counts as activity for the idle
        // timeout.
        Transaction tx = getTx(txId);
        return tx.getConnection();
    }

    /**
     * The transaction stays open after a commit, so more statements can run on the same connection
     * until closeTransaction is called.
     */
    public void commitTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.commit();
    }

    /**
     * Like commit, a rollback leaves the transaction open and resets its idle clock.
     */
    public void rollbackTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.rollback();
    }

    /**
     * Closing releases the connection and removes the id, so any later call with this id throws.
     */
    public void closeTransaction(String txId) throws SQLException {
        Transaction tx = getTx(txId);
        tx.close();
    }

    /**
     * Registers a transaction as "in-use". If a transaction goes long enough
     * without an access, we will attempt to close it automatically.
     */
    public void touchTransaction(String txId) {
        // Blank or unknown ids are ignored silently, unlike the other transaction calls, which
        // throw.
        if (StringUtils.isNotBlank(txId)) {
            Transaction tx = transactions.get(txId);
            if (tx != null) {
                tx.touch();
            }
        }
    }

    /**
     * Must run before startup: it creates the meta provider and status tag provider that startup
     * uses, and updates the persistent record tables and the schema.
     */
    public void setup(IgnitionGateway context) throws Exception {
        this.context = context;
        metaProvider = new DatasourceMetaProviderImpl(context);
        statusTags = new DatasourceStatusTagProvider();

        // The three record types handled by this manager are updated before the schema features
        // below refer to their tables and columns.
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{
                DBTranslatorRecord.META,
                DatasourceRecord.META,
                JDBCDriverRecord.META});

        // Three named schema features follow: a DDL change to the translator table's
        // primary-key-definition column that applies only to the InternalDBFlavor.HSQL flavor, a
        // translator text-type feature, and a conversion of the stored password into its encoded
        // field.
        context.getSchemaUpdater().updateSchema("ignition", Arrays.<SchemaFeature>asList(
                new DDLSchemaFeature(
                    "dbtranslators-rem-pkdef-nullconst",
                    new String[]{"ALTER TABLE " + DBTranslatorRecord.META.getTableName() + " ALTER COLUMN "
                        + DBTranslatorRecord.PrimaryKeyDef.getColumnName() + " SET NULL"}) {

                    @Override
                    public InternalDBFlavor dbFlavor() {
                        return InternalDBFlavor.HSQL;
                    }
                },
                new DBTranslatorRecord.AddTextTypeSchemaFeature(),
                new EncodedStringField.ConvertStringToEncodedSchemaFeature("DatasourceRecord.UpdatePasswords",
                        DatasourceRecord.META, DatasourceRecord.Password, DatasourceRecord.PasswordE)
        ));
    }

    /**
     * Status tags start first so that installDatasource can configure them, and drivers are seeded
     * before records are loaded. addAll runs only after every map and the retryer exist, because
     * installDatasource writes to all of them.
     */
    public void startup() throws Exception {
        statusTags.start(context.getTagManager().getSystemTags());

        seedJdbcDrivers();

        DatasourceRecord.META.addRecordListener(new DatasourceRecordListener());
        DBTranslatorRecord.META.addRecordListener(new TranslatorRecordListener());

        DriverRecordListener driverListener = new DriverRecordListener();
        JDBCDriverRecord.META.addRecordListener(driverListener);
        // The same listener also receives driver jar file payloads from the redundancy manager
        // under the jar file protocol.
        context.getRedundancyManager().addMessageReceiver(JDBCDriverRecord.JARFILE_PROTOCOL, driverListener);

        sourceMap = new ConcurrentHashMap<>();
        datasourceIdCache = new ConcurrentHashMap<>();
        projectDatasourceCache = new ConcurrentHashMap<>();
        drivers = new ConcurrentHashMap<>();
        transactions = new ConcurrentHashMap<>();

        retryer = new FaultedDatasourceRetryer();

        // Loads the drivers, then installs every datasource with a delayed first validation.
        addAll();

        // Checks open transactions every TX_TIMEOUT_RATE seconds and closes the idle ones.
        context.getExecutionManager().register(EXEC_OWNER_NAME, EXEC_TX_DAEMON_NAME,
                new TransactionTimeoutDaemon(), TX_TIMEOUT_RATE, TimeUnit.SECONDS);

        // log property listing the datasource names
        context.getLoggingManager().getLogPropertyRegistry().register(new LogPropertyDescriptorImpl("database") {
            @Nonnull
            @Override
            public List<String> values() {
                // Names are read from sourceMap on each call, so the property values follow
                // installs and removals.
                return sourceMap.values().stream().map(DatasourceImpl::getName).collect(Collectors.toList());
            }
        });
    }

    /**
     * Closes open transactions first, then unregisters the log property, the timeout daemon and
     * the retryer, and finally nulls every map. After that, checkState throws and name lookups
     * return null.
     */
    public void shutdown() {
        log.info("Datasource manager shutting down...");

        if (transactions != null && transactions.size() > 0) {
            log.info("Closing " + transactions.size() + " open transactions...");
            // Each close removes its own entry, which the concurrent map's values view tolerates,
            // and an SQLException from one close does not stop the loop.
            for (Transaction t : transactions.values()) {
                try {
                    t.close();
                } catch (SQLException e) {

                }
            }
        }
        transactions = null;

        // Everything tied to the context is released only when a context was set, and the retryer
        // is shut down only inside this block.
        if (context != null) {
            // remove the database log property
            if (context.getLoggingManager() != null) {
                context.getLoggingManager().getLogPropertyRegistry().remove("database");
            }
            context.getExecutionManager().unRegister(EXEC_OWNER_NAME, EXEC_TX_DAEMON_NAME);

            retryer.shutdown();
            retryer = null;
        }

        sourceMap = null;
        datasourceIdCache = null;
        projectDatasourceCache = null;
        drivers = null;
        context = null;
    }

    public IgnitionGateway getContext() {
        return context;
    }

    /*****************************************
     * Private methods
     *******************************************/

    private void addAll() {
        // Drivers are loaded before datasources so that installDatasource can find each
        // datasource's driver info and record the datasource's id there.
        List<JDBCDriverRecord> driverRecords =
                context.getPersistenceInterface().query(new SQuery<>(JDBCDriverRecord.META));
        for (JDBCDriverRecord driver : driverRecords) {
            drivers.put(driver.getId(), new JdbcDriverInfo(driver));
        }

        // Datasource records are read in read-only mode joined with their driver, and each is
        // installed with doRetry false, which delays its first validation.
        List<DatasourceRecord> records = context.getPersistenceInterface().query(new SQuery<>(DatasourceRecord.META,
                SQueryMode.SREAD_ONLY).join(DatasourceRecord.Driver));
        for (DatasourceRecord record : records) {
            installDatasource(record, false);
        }
    }

    /**
     * Builds a new live datasource from the record and swaps it into the maps. Callers that
     * replace an existing datasource shut the old one down and unregister it first. With doRetry
     * true the validation task starts without delay; with false its first run is delayed by 10000.
     */
    private void installDatasource(DatasourceRecord ds, boolean doRetry) {
        try {
            MDC.put("database", ds.getName());
            DBTranslator translator;
            // The driver and translator references are read while a persistence session over the
            // record's data set is open, and then the data set is committed and detached.
            try (PersistenceSession session = context.getPersistenceInterface().getSession(ds.getDataSet())) {
                ds.getDriver();
                translator = ds.getTranslator();
                session.commitAndDetachDataSet();
            }

            // Looked up before the new instance is stored, so that a rename can be detected below.
            DatasourceImpl oldDatasource = findForId(ds.getId());

            DatasourceImpl newDatasource = new DatasourceImpl(DatasourceManagerImpl.this, ds,
                    translator);
            log.debug("Installing Datasource \"" + newDatasource.getName() + "\"");

            // The driver is matched by the raw driver id column; a missing driver only logs a
            // warning, and the datasource is still installed.
            JdbcDriverInfo driver = drivers.get(ds.getLong(DatasourceRecord.DriverId));
            if (driver != null) {
                driver.datasources.add(newDatasource.getDbId());
            } else {
                log.warn("No driver for datasource: \"" + newDatasource.getName() + "\", driver: " + ds.getLong(
                        DatasourceRecord.DriverId));
            }

            // Storing under the new lower-cased name replaces the old instance when the name is
            // unchanged, while the id cache keeps the name in its original case.
            sourceMap.put(newDatasource.getName().toLowerCase(), newDatasource);
            datasourceIdCache.put(ds.getId(), newDatasource.getName());
            statusTags.setupDS(newDatasource);

            // On a rename the old key would otherwise stay, so it and its status tags are removed.
            // Example: renaming Main to Prod stores prod and then removes main; renaming Main to
            // MAIN only overwrites main.
            if (oldDatasource != null && !oldDatasource.getName()
                    .equalsIgnoreCase(newDatasource.getName())) {
                String oldName = oldDatasource.getName().toLowerCase();
                sourceMap.remove(oldName);
                statusTags.removeDS(oldName);
            }

            retryer.register(newDatasource, doRetry ? 0 : 10000);
        } finally {
            MDC.remove("database");
        }
    }

    /*************************************************
     * Datasource API Methods
     ***************************************************/

    public Datasource getDatasource(String name) {
        // Case-insensitive; a null or empty name throws IllegalArgumentException.
        return findForName(name);
    }

    public Datasource getDatasource(long id) {
        // Returns null when no installed datasource has this id.
        return findForId(id);
    }

    /**
     * Returns a copy sorted by name ignoring case, so callers can reorder or change it without
     * touching the live map.
     */
    public List<Datasource> getDatasources() {
        List<Datasource> ret = new ArrayList<>(sourceMap.values());
        ret.sort((o1, o2) -> o1.getName().compareToIgnoreCase(o2.getName()));
        return ret;
    }

    /**
     * Rejects null and empty names, then looks up the lower-cased name; after shutdown the map is
     * null and the result is null.
     */
    private DatasourceImpl findForName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("Cannot find database connection - name cannot be null.");
        }
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Cannot find database connection - name cannot be empty string.");
        }
        return sourceMap == null ? null : sourceMap.get(name.toLowerCase());
    }

    /**
     * Tries the id-to-name cache first; a hit whose name is no longer in sourceMap returns null
     * without scanning. On a miss it scans every installed datasource for a matching id, repairs
     * the cache and logs a warning. Expects startup to have created both maps.
     */
    protected DatasourceImpl findForId(long id) {
        String name = datasourceIdCache.get(id);
        if (name != null) {
            return findForName(name);
        } else {
            for (Map.Entry<String, DatasourceImpl> entry : sourceMap.entrySet()) {
                if (entry.getValue().getDbId() == id) {
                    log.warn("Datasource \"" + entry.getValue().getName() +
                            "\" was absent from the id cache.");
                    datasourceIdCache.put(id, entry.getValue().getName());
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public DatasourceMetaProvider getMetaProvider() {
        return metaProvider;
    }

    /**
     * Each seeded driver has its own try block, so one failure is logged and the remaining drivers
     * are still seeded.
     */
    private void seedJdbcDrivers() {
        try {
            context.getSchemaUpdater().ensureRecordExists(createMariaDbJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding MariaDB JDBC Driver.", e);
        }

        try {
            context.getSchemaUpdater().ensureRecordExists(createMySqlJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding MySQL JDBC Driver.", e);
        }

        try {
            context.getSchemaUpdater().ensureRecordExists(createOracleJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding Oracle JDBC Driver.", e);
        }

        try {
            context.getSchemaUpdater().ensureRecordExists(createPostgreSqlJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding PostgreSQL JDBC Driver.", e);
        }

        try {
            context.getSchemaUpdater().ensureRecordExists(createSqlServerJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding SQLServer JDBC Driver.", e);
        }

        try {
            context.getSchemaUpdater().ensureRecordExists(createSqliteJdbcDriver(context));
        } catch (Exception e) {
            log.error("Error seeding SQLite JDBC Driver.", e);
        }
    }

    /**
     * Builds the driver record seeded with fixed id 0, using the same vendor type and translator
     * as the record with id 1.
     */
    private JDBCDriverRecord createMariaDbJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, 0L);
        o.setString(JDBCDriverRecord.Name, "MariaDB");
        o.setString(JDBCDriverRecord.Description, "The MariaDB (a community-owned fork " +
                "of MySQL) JDBC Driver - compatible with all MariaDB servers, MySQL 5.x (>= 5.5.3) and MySQL 8.0.");
        o.setString(JDBCDriverRecord.Classname, "org.mariadb.jdbc.Driver");
        o.setString(JDBCDriverRecord.JarFile, "mariadb-java-client-2.7.1.jar");
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:mariadb://localhost:3306/test");
        o.setString(JDBCDriverRecord.URLInstructions,
                "<br/>The format of the MariaDB connect URL is:<br>" +
                        "<code>jdbc:mariadb://<b>host</b>:<b>port</b>/<b>database</b></code><br>" +
                        "With the three parameters (in bold) " +
                        "<ul style=\"list-style-type:none;margin-left:10px;\">" +
                        "<li><b>host</b>: The host name or IP address of the database server.</li>" +
                        "<li><b>port</b>: The port that the database server is running on. " +
                        "MariaDB default port is <b>3306</b>.</li>" +
                        "<li><b>database</b>: The name of the logical database that you are " +
                        "connecting to on the MariaDB server.</li>" +
                        "</ul>");
        // Default properties are stored as one semicolon-separated string of key=value pairs.
        o.setString(JDBCDriverRecord.DefaultProps,
                "connectTimeout=120000;" +
                "socketTimeout=120000;" +
                "rewriteBatchedStatements=true;");
        o.setString(JDBCDriverRecord.DefaultPropInstructions,
                "There is an extensive list of extra connection properties available for MariaDB Connector/J. See " +
                        "<a href='https://mariadb.com/kb/en/library/about-mariadb-connector-j/#optional-url-parameters'>the " +
                        "documentation</a> for a table describing all connection properties.<br>A default <tt>serverTimezone</tt> " +
                        "value (taken from the gateway) will be appended to the connection string if one is not specified.");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.MYSQL);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1");

        // Fetches or creates the translator record for the vendor, then references it from the
        // driver record.
        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.MYSQL);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /**
     * Seeded with fixed id 1 and an empty jar file name; it shares its vendor type and translator
     * with id 0.
     */
    private JDBCDriverRecord createMySqlJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, 1L);
        o.setString(JDBCDriverRecord.Name, "MySQL");
        o.setString(JDBCDriverRecord.Description, "The official MySQL JDBC Driver, Connector/J.");
        o.setString(JDBCDriverRecord.Classname, "com.mysql.cj.jdbc.Driver");
        o.setString(JDBCDriverRecord.JarFile, "");
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:mysql://localhost:3306/test");
        o.setString(JDBCDriverRecord.URLInstructions, "<br/>The format of the MySQL connect URL is:<br>" +
                "<code>jdbc:mysql://<b>host</b>:<b>port</b>/<b>database</b></code><br>" +
                "With the three parameters (in bold) " +
                "<ul style=\"list-style-type:none;margin-left:10px;\">" +
                "<li><b>host</b>: The host name or IP address of the database server.</li>" +
                "<li><b>port</b>: The port that the database server is running on. " +
                "MySQL default port is <b>3306</b>.</li>" +
                "<li><b>database</b>: The name of the logical database that you are " +
                "connecting to on the MySQL server.</li>" +
                "</ul>");
        o.setString(JDBCDriverRecord.DefaultProps,
                "zeroDateTimeBehavior=CONVERT_TO_NULL;" +
                "connectTimeout=120000;" +
                "socketTimeout=120000;" +
                "useSSL=false;" +
                "allowPublicKeyRetrieval=true;" +
                "rewriteBatchedStatements=true;" +
                "disableMariaDbDriver");
        o.setString(JDBCDriverRecord.DefaultPropInstructions, "There is an extensive list of extra connection " +
                "properties available for MySQL Connector/J. See " +
                "<a href='http://dev.mysql.com/doc/connectors/en/connector-j-reference-configuration-properties.html'>the " +
                "documentation</a> for a table describing all connection properties.<br>A default <tt>serverTimezone</tt> " +
                "value (taken from the gateway) will be appended to the connection string if one is not specified.");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.MYSQL);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1");

        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.MYSQL);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /**
     * Seeded with fixed id 2 with empty default properties and instructions; its validation query
     * selects from the DUAL table instead of the plain SELECT 1 used by the other seeds.
     */
    private JDBCDriverRecord createOracleJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, 2L);
        o.setString(JDBCDriverRecord.Name, "Oracle Database");
        o.setString(JDBCDriverRecord.Description, "The Oracle Database JDBC driver.");
        o.setString(JDBCDriverRecord.Classname, "oracle.jdbc.driver.OracleDriver");
        o.setString(JDBCDriverRecord.JarFile, "");
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:oracle:thin:@localhost:1521:test");
        o.setString(JDBCDriverRecord.URLInstructions, "<br/>The format of the Oracle connect URL is:<br/>" +
                "<code>jdbc:oracle:thin:@<b>host</b>:<b>port</b>:<b>SID</b></code><br/>" +
                "With the three parameters (in bold) " +
                "<ul style=\"list-style-type:none;margin-left:10px;\">" +
                "<li><b>host</b>: The host name or IP address of the database server.</li>" +
                "<li><b>port</b>: The port that the database server is running on. " +
                "Oracle's default port is <b>1521</b>.</li>" +
                "<li><b>SID</b>: the system ID that identifies the database to connect to.</li>" +
                "</ul>");
        o.setString(JDBCDriverRecord.DefaultProps, "");
        o.setString(JDBCDriverRecord.DefaultPropInstructions, "");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.ORACLE);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1 FROM DUAL");

        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.ORACLE);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /**
     * Seeded with fixed id 3 with no default properties.
     */
    private JDBCDriverRecord createPostgreSqlJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, 3L);
        o.setString(JDBCDriverRecord.Name, "PostgreSQL");
        o.setString(JDBCDriverRecord.Description, "The official PostgreSQL JDBC Driver.");
        o.setString(JDBCDriverRecord.Classname, "org.postgresql.Driver");
        o.setString(JDBCDriverRecord.JarFile, "postgresql-42.2.18.jar");
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:postgresql://localhost:5432/postgres");
        o.setString(JDBCDriverRecord.URLInstructions,
                "<br/>The format of the PostgreSQL connect URL is:<br/>" +
                "<code>jdbc:postgresql://<b>host</b>:<b>port</b>/<b>database</b></code><br/>" +
                "With the three parameters (in bold) " +
                "<ul style=\"list-style-type:none;margin-left:10px;\">" +
                "<li><b>host</b>: The host name or IP address of the database server.</li>" +
                "<li><b>port</b>: The port that the database server is running on. " +
                "PostgreSQL default port is <b>5432</b>.</li>" +
                "<li><b>database</b>: The name of the logical database that you are " +
                "connecting to on the PostgreSQL server.</li>" +
                "</ul>");
        o.setString(JDBCDriverRecord.DefaultProps, "");
        o.setString(JDBCDriverRecord.DefaultPropInstructions,
                "No extra connection parameters are recommended for PostgreSQL. " +
                "For possible parameter values, see the documentation at " +
                "<a href='http://jdbc.postgresql.org'>the PostgreSQL JDBC driver website</a>.");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.POSTGRES);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1");

        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.POSTGRES);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /**
     * Seeded with fixed id 4; the database is named through the databaseName default property
     * rather than in the URL format.
     */
    private JDBCDriverRecord createSqlServerJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, 4L);
        o.setString(JDBCDriverRecord.Name, "Microsoft SQLServer");
        o.setString(JDBCDriverRecord.Description, "The Microsoft SQL Server JDBC Driver " +
                "is a Java Database Connectivity (JDBC) 4.2 compliant driver.");
        o.setString(JDBCDriverRecord.Classname, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        o.setString(JDBCDriverRecord.JarFile, "mssql-jdbc-7.2.1.jre11.jar");
        // The doubled backslash is a Java escape, so the stored URL holds one backslash before the
        // instance name.
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:sqlserver://localhost\\MSSQLSERVER");
        o.setString(JDBCDriverRecord.URLInstructions,
                "<br/>The format of the SQL Server connect URL is:<br/>" +
                "<code>jdbc:sqlserver://<b>host</b>\\<b>instanceName</b>[:<b>port</b>]</code><br/>" +
                "With the three parameters (in bold) " +
                "<ul style=\"list-style-type:none;margin-left:10px;\">" +
                "<li><b>host</b>: The host name or IP address of the database server.</li>" +
                "<li><b>instanceName</b>: (optional) the instance to connect to on the host. " +
                "If not specified, a connection to the default instance is made.</li>" +
                "<li><b>port</b>: (optional) the port to connect to. " +
                "The default is <b>1433</b>. " +
                "If you are using the default, you can omit the port and the preceding ':'.</li>" +
                "</ul><br/>" +
                "For SQL Server, you specify the <i>database name</i> to connect to using the " +
                "<code>databaseName</code> property in the <i>Extra Connection Properties</i>.");
        o.setString(JDBCDriverRecord.DefaultProps, "databaseName=test");
        o.setString(JDBCDriverRecord.DefaultPropInstructions,
                "Use <i>databaseName=YOUR_DATABASE</i> " +
                "to specify the database to connect to.");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.MSSQL);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1");

        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.MSSQL);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /**
     * Unlike the other seeds, this one is first looked up by driver class name and returned as
     * found if it exists; only a newly built record takes its id from the local sequence instead
     * of a fixed value.
     */
    private JDBCDriverRecord createSqliteJdbcDriver(IgnitionGateway context) throws Exception {
        JDBCDriverRecord o = context.getPersistenceInterface().queryOne(
                new SQuery<>(JDBCDriverRecord.META)
                        .eq(JDBCDriverRecord.Classname, "org.sqlite.JDBC"));
        if (o != null) {
            return o;
        }

        o = context.getPersistenceInterface().createNew(JDBCDriverRecord.META);
        Long id = context.getLocalDBInterface().getSeq(JDBCDriverRecord.Id.getSeqName());

        o.setLong(JDBCDriverRecord.Id, id);
        o.setString(JDBCDriverRecord.Name, "SQLite");
        o.setString(JDBCDriverRecord.Description, "Driver for the popular embedded database system.");
        o.setString(JDBCDriverRecord.Classname, "org.sqlite.JDBC");
        o.setString(JDBCDriverRecord.JarFile, "");
        o.setString(JDBCDriverRecord.URLFormat, "jdbc:sqlite:C:/Path/To/File.db");
        o.setString(JDBCDriverRecord.URLInstructions,
                "<br/>The format of the SQLite connect URL is:<br/>" +
                "<code>jdbc:sqlite:C:/Path/To/File.db</code><br/><br/>" +
                "<code>jdbc:sqlite:/path/on/linux/File.db</code><br/><br/>" +
                "Or use <code>jdbc:sqlite::memory:</code> for a temporary database.<br/> " +
                "Use <code>${data}</code> as a placeholder for the Ignition Gateway's data directory, regardless of operating system.");
        o.setString(JDBCDriverRecord.DefaultProps, "");
        o.setString(JDBCDriverRecord.DefaultPropInstructions,
                "No extra connection parameters are recommended for SQLite");

        o.setEnum(JDBCDriverRecord.DBType, DatabaseVendor.SQLITE);
        o.setString(JDBCDriverRecord.DefaultValidationQuery, "SELECT 1");

        DBTranslatorRecord dbt = DBTranslatorRecord.getOrCreate(context, DatabaseVendor.SQLITE);
        o.setReference(JDBCDriverRecord.DefaultTranslator, dbt);
        return o;
    }

    /*********************************************
     * Private inner classes
     ********************************************/

    private class TranslatorRecordListener implements IRecordListener<DBTranslatorRecord> {
        /**
         * Only updates to translator records matter; additions and deletions are ignored.
         */
        @Override
        public void recordAdded(DBTranslatorRecord record) {
        }

        @Override
        public void recordDeleted(KeyValue key) {
        }

        @Override
        public void recordUpdated(DBTranslatorRecord record) {
            // Finds every datasource record that points at the changed translator and hands the
            // rebuilt translator to each installed datasource in place, without reinstalling it;
            // records with no live datasource are skipped.
            List<DatasourceRecord> dsRecords = context.getPersistenceInterface().query(
                    new SQuery<>(DatasourceRecord.META).eq(DatasourceRecord.TranslatorId, record.getId()));
            if (dsRecords != null) {
                DBTranslator newTranslator = record.getTranslator();
                for (DatasourceRecord rec : dsRecords) {
                    DatasourceImpl ds = findForId(rec.getId());
                    if (ds != null) {
                        ds.setTranslator(newTranslator);
                    }
                }
            }
        }
    }

    private class DatasourceRecordListener implements IRecordListener<DatasourceRecord> {

        @Override
        public void recordAdded(DatasourceRecord record) {
            log.debug("New datasource added: " + record.getName());
            // Datasources added at runtime are installed with doRetry true, so their validation
            // starts without delay.
            installDatasource(record, true);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            // The id cache entry is removed first and yields the name needed to clear the name
            // map, the driver's id set, the retryer task and the tags. An id that was absent from
            // the cache removes nothing more. The datasource is shut down last, after it can no
            // longer be looked up.
            try {
                long id = key.getAsLong();
                String name = datasourceIdCache.remove(id);
                MDC.put("database", name);
                log.debug("Deleted datasource id: " + key);
                if (name != null) {
                    DatasourceImpl ds = sourceMap.remove(name.toLowerCase());
                    if (ds != null) {
                        JdbcDriverInfo driver = drivers.get(ds.getDriverId());
                        if (driver != null) {
                            driver.datasources.remove(id);
                        }
                        retryer.unregister(ds);
                        statusTags.removeDS(ds.getName());
                        ds.shutdown();
                    }
                    log.debug("Removed datasource " + name);
                }
            } finally {
                MDC.remove("database");
            }
        }

        @Override
        public void recordUpdated(DatasourceRecord record) {
            // Replaces the live datasource: the old one is shut down and its validation task
            // removed under its old name, then the record is installed again with immediate
            // validation.
            try {
                MDC.put("database", record.getName());
                log.debug("Datasource edited: " + record.getName());
                DatasourceImpl oldDatasource = findForId(record.getId());
                if (oldDatasource != null) {
                    oldDatasource.shutdown();
                    retryer.unregister(oldDatasource);
                }
                installDatasource(record, true);
            } finally {
                MDC.remove("database");
            }
        }
    }

    /**
     * Keeps driver info in step with driver records and also receives jar file payloads from the
     * redundancy manager, writing them under the user library jdbc folder.
     */
    private class DriverRecordListener implements IRecordListener<JDBCDriverRecord>, MessageReceiver {

        @Override
        public void recordAdded(JDBCDriverRecord record) {
            // Replaces any existing info for the id with a new one whose set of datasource ids
            // starts empty.
            drivers.put(record.getId(), new JdbcDriverInfo(record));
        }

        @Override
        public void recordDeleted(KeyValue key) {
            log.debug("Deleted JDBC Driver id: " + key);
            // Order of removal: the driver info leaves the map, its jars are deleted, the JDBC
            // class loader is reloaded, and then its datasources are reinstalled. Since the info
            // is gone, any datasource whose record still exists is reinstalled without driver info
            // and logs a warning.
            long id = key.getAsLong();
            JdbcDriverInfo driver = drivers.remove(id);
            if (driver != null) {
                deleteFiles(driver);
                context.reloadJDBCClassLoader();
                recreateAllDatasources(driver);
            } else {
                log.warn("Deleted JDBC driver with id: " + key + ", but no such JDBC driver exists.");
            }
        }

        @Override
        public void recordUpdated(JDBCDriverRecord record) {
            log.debug("JDBC Driver updated: " + record.getName());
            // An update for an unknown id is handled as an addition, which reinstalls nothing;
            // otherwise the jar list is refreshed and every datasource using the driver is
            // reinstalled.
            JdbcDriverInfo driver = drivers.get(record.getId());
            if (driver == null) {
                log.warn("Updated driver \"" + record.getName() + "\", but no previous " +
                        "driver found.");
                recordAdded(record);
            } else {
                driver.update(record);
                recreateAllDatasources(driver);
            }
        }

        @Override
        public Serializable receiveCall(Serializable call) throws Exception {
            JDBCDriverRecord.JarFilesMessage msg
                    = (JDBCDriverRecord.JarFilesMessage) call;
            Map<String, byte[]> files = msg.getJarFiles();

            if (files != null && files.size() > 0) {
                // Hold the config lock while we swap jar files out from under the jdbc
                // drivers.
                synchronized (context.getRedundancyManager().getConfigLock()) {
                    switch (msg.getEditMode()) {
                        case ADD:
                            log.debug("Adding " + files.size() + " jar files for new " +
                                    "JDBC Driver: \"" + msg.getDriverName() + "\"");
                            addFiles(files);
                            context.reloadJDBCClassLoader();
                            break;
                        case EDIT:
                            JdbcDriverInfo existing = drivers.get(msg.getId());
                            if (existing != null) {
                                deleteFiles(existing);
                            }
                            addFiles(files);
                            context.reloadJDBCClassLoader();
                            break;
                        default:
                            throw new IllegalArgumentException("unhandled EditMode: " + msg.getEditMode());
                    }
                }
            }
            return Boolean.TRUE;
        }

        /**
         * Deletes each listed jar from the user library jdbc folder, logging instead of failing
         * when a delete does not succeed.
         */
        void deleteFiles(JdbcDriverInfo driver) {
            if (driver.jarFiles != null) {
                for (String filename : driver.jarFiles) {
                    boolean success = GatewayUtils.removeFile(
                            context.getSystemManager().getUserLibDir(), "jdbc/" + filename);
                    log.debug("Removing existing JDBC jar file: " + filename +
                            (success ? " [success]" : " [failed]"));
                }
            }
        }

        /**
         * Writes each jar into the user library jdbc folder; a failed write is logged and the
         * remaining files are still written.
         */
        void addFiles(Map<String, byte[]> files) {
            for (Map.Entry<String, byte[]> entry : files.entrySet()) {
                log.debug("Adding jar file: " + entry.getKey());
                try {
                    GatewayUtils.createFile(context.getSystemManager().getUserLibDir(),
                            "jdbc/" + entry.getKey(), entry.getValue());
                } catch (IOException ex) {
                    log.error("Error creating jar file \"" + entry.getKey() +
                            "\"for JDBC driver.", ex);
                }
            }
        }

        /**
         * Iterating a synchronized set requires holding its lock. Reinstalling adds the id back
         * into this same set from the same thread; the lock is reentrant, and when the record
         * still points at this driver the id is already present, so the set does not change during
         * iteration. Ids whose record no longer exists are skipped.
         */
        void recreateAllDatasources(JdbcDriverInfo driver) {
            int count = 0;
            synchronized (driver.datasources) {
                //Hack: To reload datasource with new driver, we just have to reinstall
                // the datasource. The driver info still holds the datasources per driver, so
                // this works...
                for (Long id : driver.datasources) {
                    DatasourceRecord ds =
                            context.getPersistenceInterface().find(DatasourceRecord.META, id);
                    if (ds != null) {
                        DatasourceImpl oldDatasource = findForId(id);
                        if (oldDatasource != null) {
                            oldDatasource.shutdown();
                            retryer.unregister(oldDatasource);
                        }
                        installDatasource(ds, true);
                        count++;
                    }
                }
            }
        }
    }

    /**
     * Runs each installed datasource's connection test on its own schedule, keyed by datasource
     * name under one owner name, on a dedicated execution manager created from the context.
     */
    private class FaultedDatasourceRetryer {
        private static final String OWNER = "Connection Validation";
        private final ExecutionManager execution;
        private final LoggerEx log = LogUtil.getLogger(LOGGER_MANAGER_PREFIX + ".FaultedRetryDaemon");

        public FaultedDatasourceRetryer() {
            // The validator's tasks run on threads from a factory named for database connection
            // validation.
            execution = context.createExecutionManager(
                "Database Connection Validator",
                TX_TIMEOUT_RATE,
                TPC.newThreadFactory("gateway-db-connection-validator", "Database"));
        }

        public void shutdown() {
            execution.shutdown();
        }

        /**
         * The rate comes from the datasource's validation sleep time, logged in ms and cast to
         * int; an initial delay of zero or less schedules the task without delay.
         */
        public void register(DatasourceImpl datasource, int initialDelay) {
            log.debugf("Registering datasource \"%s\" at validation interval: %dms", datasource.getName(), datasource.getValidationSleepTime());
            Runnable command = newRetryRunnable(datasource);

            int rate = (int) datasource.getValidationSleepTime();
            if (initialDelay <= 0) {
                execution.register(OWNER, datasource.getName(), command, rate);
            } else {
                execution.registerWithInitialDelay(OWNER, datasource.getName(), command, rate, initialDelay);
            }
        }

        /**
         * Tasks are keyed by name, so this removes the task registered under the datasource's
         * current name.
         */
        public void unregister(DatasourceImpl datasource) {
            log.debugf("Un-registering datasource \"%s\"", datasource.getName());
            execution.unRegister(OWNER, datasource.getName());
        }

        private Runnable newRetryRunnable(final DatasourceImpl datasource) {
            return () -> {
                // A DISABLED datasource skips the test, but its status tags are still refreshed on
                // every run.
                if (datasource.getStatus() != DatasourceStatus.DISABLED) {
                    try {
                        MDC.put("database", datasource.getName());
                        long start = System.currentTimeMillis();

                        log.debugf("Running test for datasource \"%s\" (Current status = %s)",
                                datasource.getName(), datasource.getStatus());
                        datasource.runTest();
                        log.debugf("Completed test for datasource \"%s\" in %s, status is now: %s",
                                datasource.getName(), FormatUtil.formatDurationSince(start), datasource.getStatus());

                    } finally {
                        MDC.remove("database");
                    }
                }
                statusTags.refresh(datasource);
            };
        }
    }

    /**
     * Per-driver state: the jar file names parsed from the record and the ids of installed
     * datasources that use the driver, so they can be reinstalled when it changes.
     */
    private class JdbcDriverInfo {

        private String[] jarFiles;
        /**
         * Wrapped as a synchronized set; iterating it requires holding its lock, as
         * recreateAllDatasources does.
         */
        private final Set<Long> datasources = Collections.synchronizedSet(new HashSet<>());

        JdbcDriverInfo(JDBCDriverRecord rec) {
            // Parses the jar list at construction through the same path that later updates use.
            update(rec);
        }

        /**
         * The JarFile column holds names separated by semicolons. Null gives an empty array, and
         * an empty string gives one empty name; for example, a;b becomes the two names a and b.
         */
        void update(JDBCDriverRecord rec) {
            String jarFilesStr = rec.getString(JDBCDriverRecord.JarFile);
            if (jarFilesStr == null) {
                jarFiles = new String[0];
            } else {
                jarFiles = jarFilesStr.split(";");
            }
        }
    }

    /**
     * Periodic task that closes transactions idle for longer than their timeout.
     */
    private class TransactionTimeoutDaemon implements Runnable {

        Logger log = Logger.getLogger("gateway.Database.ConnectionManager.TxTimeoutDaemon");

        public void run() {
            // The map is null after shutdown, so a late run does nothing.
            if (transactions == null) {
                return;
            }

            for (Transaction t : transactions.values()) {
                log.debug("Checking transaction \"" + t.getId() + "\" for timeout...");
                if (t.isTimeoutExpired()) {
                    try {
                        log.warn("Transaction \"" + t.getId() + "\" being closed due to " +
                                "inactivity timeout. Make sure you close your transactions.");
                        // Rolls back before closing so uncommitted work is discarded explicitly; a
                        // rollback error is swallowed and the close still runs.
                        rollbackTransaction(t);
                        // close removes the entry during iteration, which the concurrent map's
                        // values view tolerates.
                        t.close();
                    } catch (SQLException e) {
                        log.warn("Transaction \"" + t.getId() + "\" threw an error" +
                                " while being closed.", e);
                    }
                }
            }
        }

        private void rollbackTransaction(Transaction t) {
            try {
                t.rollback();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The four standard JDBC isolation levels; TRANSACTION_NONE and any other value are rejected.
     */
    private static final List<Integer> ALLOWED_TX_ISOLATION_LEVELS = Arrays
            .asList(Connection.TRANSACTION_READ_COMMITTED,
                    Connection.TRANSACTION_READ_UNCOMMITTED,
                    Connection.TRANSACTION_REPEATABLE_READ,
                    Connection.TRANSACTION_SERIALIZABLE);

    /**
     * One open transaction: its connection in manual-commit mode, an idle timeout in ms and the
     * time of last use. The methods that use the connection are synchronized on the instance, so
     * commit, rollback, close and getConnection never overlap.
     */
    private class Transaction {

        private final String id;
        private SRConnection connection;
        /**
         * Volatile because touch and the timeout check read and write it without the instance
         * lock, and the check runs on the daemon's thread.
         */
        private volatile long lastUsed = System.currentTimeMillis();
        private final long timeout;

        Transaction(String id, SRConnection connection, int isolationLevel, long timeout)
                                                                             throws SQLException {
            this.id = id;
            this.connection = connection;
            this.timeout = timeout;

            // The level is checked before the connection is changed, so a bad level leaves
            // auto-commit untouched.
            if (!ALLOWED_TX_ISOLATION_LEVELS.contains(isolationLevel)) {
                throw new SQLException("Illegal value for isolationLevel: " + isolationLevel);
            }
            connection.setAutoCommit(false);
            connection.setTransactionIsolation(isolationLevel);
        }

        /**
         * Each access resets the idle timer; after close it throws instead of returning null.
         */
        public synchronized SRConnection getConnection() throws SQLException {
            if (connection != null) {
                touch();
                return connection;
            } else {
                throw new SQLException("Transaction is closed.");
            }
        }

        public void touch() {
            lastUsed = System.currentTimeMillis();
        }

        public String getId() {
            return id;
        }

        /**
         * The finally block clears the connection and removes the id even when closing throws, so
         * the transaction is gone either way and later calls report it as closed.
         */
        public synchronized void close() throws SQLException {
            try {
                if (connection != null) {
                    connection.close();
                }
            } finally {
                connection = null;
                transactions.remove(id);
            }
        }

        /**
         * Touches before and after, so the idle time is measured from the end of the commit.
         */
        public synchronized void commit() throws SQLException {
            if (connection != null) {
                touch();
                connection.commit();
                touch();
            } else {
                throw new SQLException("Transaction is closed.");
            }
        }

        /**
         * Same timing rule as commit: the idle clock restarts when the rollback finishes.
         */
        public synchronized void rollback() throws SQLException {
            if (connection != null) {
                touch();
                connection.rollback();
                touch();
            } else {
                throw new SQLException("Transaction is closed.");
            }
        }

        /**
         * Example: with a timeout of 100 and last use at 5000 ms, the transaction expires once the
         * clock passes 5100.
         */
        public boolean isTimeoutExpired() {
            return System.currentTimeMillis() - lastUsed > timeout;
        }
    }

    /**
     * Publishes per-datasource system tags under Database/<name>/: active connections, saturation,
     * queries per second, average query time, and availability both directly and through failover.
     */
    protected class DatasourceStatusTagProvider extends AbstractGWSubStatusTagManager {
        protected static final String BASE = "Database/%s/";
        protected static final String CONNS = BASE + "ActiveConnections";
        protected static final String CONN_SAT = BASE + "ConnectionSaturation";
        protected static final String QUERY_THRU = BASE + "QueriesPerSecond";
        protected static final String QUERY_AVGTIME = BASE + "AvgQueryTime";

        protected static final String STAT_AVAILABLE = BASE + "Available";
        protected static final String STAT_AVAILABLE_FAILOVER = BASE + "AvailableThroughFailover";
        /**
         * Lower-cased names whose tags have already been configured, so cfg runs once per name.
         */
        private Set<String> configuredDS = new HashSet<>();

        @Override
        protected void setupTags() {
        }

        /**
         * Fills the name into a path format; for example, the Available format with Main gives
         * Database/Main/Available.
         */
        private String path(String base, String name) {
            return String.format(base, name);
        }

        /**
         * Errors are logged here, and updateDS also catches its own, so one bad datasource does
         * not stop the loop.
         */
        @Override
        public void refresh() {
            try {
                if (sourceMap != null) {
                    for (DatasourceImpl datasource : sourceMap.values()) {
                        updateDS(datasource);
                    }
                }
            } catch (Exception e) {
                getLogger().error("Error updating datasource status tags.", e);
            }
        }

        public void refresh(Datasource ds) {
            updateDS(ds);
        }

        /**
         * Tags are created only while the underlying tag manager runs; a datasource installed
         * while it is not running gets its tags on the first later updateDS.
         */
        public void setupDS(Datasource ds) {
            try {
                if (mgr().isRunning()) {
                    String n = ds.getName();
                    String key = StringUtils.lowerCase(n);
                    if (!configuredDS.contains(key)) {
                        configuredDS.add(key);

                        // Counts and query figures are configured as Int4, saturation as Float8
                        // and availability as Boolean.
                        cfg(path(CONNS, n), DataType.Int4);
                        cfg(path(CONN_SAT, n), DataType.Float8);
                        cfg(path(QUERY_THRU, n), DataType.Int4);
                        cfg(path(QUERY_AVGTIME, n), DataType.Int4);
                        cfg(path(STAT_AVAILABLE, n), DataType.Boolean);
                        cfg(path(STAT_AVAILABLE_FAILOVER, n), DataType.Boolean);
                    }
                }
            } catch (Exception e) {
                getLogger().error("Error configuring datasource status tags.", e);
            }
        }

        /**
         * Removes the whole Database/<name>/ folder in one call.
         */
        public void removeDS(String name) {
            try {
                MDC.put("database", name);
                mgr().removeTag(path(BASE, name));
            } catch (Exception e) {
                getLogger().error("Error removing datasource status tags.", e);
            } finally {
                MDC.remove("database");
            }
        }

        /**
         * Calls setupDS first so the tags exist before values are written. Saturation is active
         * over maximum connections as a double, so 5 of 20 gives 0.25. Negative throughput or
         * average values are clamped to 0. Available is true only for VALID, and the failover flag
         * uses the datasource's extended status.
         */
        protected void updateDS(Datasource datasource) {
            try {
                String n = datasource.getName();
                if (mgr().isRunning()) {
                    setupDS(datasource);

                    int active = datasource.getActiveConnections();
                    StatMetric sm = datasource.getStatistics();

                    DatasourceStatus stat = datasource.getStatus();
                    DatasourceStatus extendedStat = datasource.getExtendedStatus();

                    val(path(CONNS, n), active);
                    // Double division, so a zero maximum yields Infinity or NaN instead of
                    // throwing.
                    val(path(CONN_SAT, n), (double) active/datasource.getMaxConnections());
                    val(path(QUERY_THRU, n), Math.max(0.0, sm.getThroughput()));
                    val(path(QUERY_AVGTIME, n), Math.max(0.0, sm.getAvg()));
                    val(path(STAT_AVAILABLE, n), stat == DatasourceStatus.VALID);
                    val(path(STAT_AVAILABLE_FAILOVER, n), extendedStat == DatasourceStatus.VALID);
                } else {
                    getLogger().trace(
                            "Won't update system tags- underlying tag provider not running.");
                }
            } catch (Exception e) {
                getLogger().error("Error updating datasource status tag values.", e);
            }
        }

        @Override
        protected Logger getLogger() {
            return LogManager.getLogger(LOGGER_ROOT + "StatusTagProvider");
        }
    }

}
