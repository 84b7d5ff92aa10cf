/*
 * Script functions that create and change database connection records in the gateway's persistence
 * store, and that queue update queries through the history manager for store and forward. Each
 * record change opens a persistence session and loads the record by name for update. It sets
 * fields, commits and detaches, and closes the session before it notifies the persistence
 * interface of the change. The query functions wrap the query in one QuerySFData per named
 * datasource and pass it to storeHistory. That object later runs the query on a connection, as a
 * prepared update when values were given.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.google.common.base.MoreObjects;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.history.DatasourceData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.python.core.PyObject;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class IALabsDatasourceFunctions extends AbstractIALabsDatasourceFunctions {

    @Override
    protected void addDatasourceImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Matches positional and keyword script arguments against the parameter names registered
        // for "addDatasource".
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsDatasourceFunctions.class, "addDatasource");

        String jdbcDriver = args.getStringArg("jdbcDriver");
        // A missing or empty driver fails before any session is opened.
        if (jdbcDriver == null || jdbcDriver.equals("")) {
            throw new Exception("JDBC driver not specified");
        }

        // An absent name defaults to "NewConnection", but an explicitly blank one is still
        // rejected on the next line.
        String name = args.getStringArg("name", "NewConnection");
        if (StringUtils.isBlank(name))
            throw new Exception("Connection name can not be blank.");

        String username = args.getStringArg("username", "");
        String password = args.getStringArg("password", "");

        // description, connectUrl, props and validationQuery may stay null. addDatasource replaces
        // a null connectUrl, props or validationQuery with the driver's defaults.
        String description = args.getStringArg("description");

        String connectUrl = args.getStringArg("connectUrl");

        String props = args.getStringArg("props");
        String validationQuery = args.getStringArg("validationQuery");

        // Defaults to 8 and is used for both the maximum active and the maximum idle pool sizes.
        int maxConnections = args.getIntArg("maxConnections", 8);

        addDatasource(jdbcDriver, name, description, connectUrl, username, password, props, validationQuery, maxConnections);
    }

    @Override
    protected void removeDatasourceImpl(String name) throws Exception {

        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        try {
            DatasourceRecord record = getDatasourceRecord(name, session);
            // The key is captured before deleteRecord, while the record still holds its key
            // values, so that it can be passed to notifyRecordDeleted afterwards.
            final KeyValue key = new KeyValue(record);

            try {
                record.deleteRecord();
                session.commitAndDetachDataSet();
            } finally {
                session.close();
            }
            // Runs only after a successful commit, once the session is closed.
            IgnitionGateway.get().getPersistenceInterface().notifyRecordDeleted(record.getMeta(), key);
        } catch (RecordNotFoundException e) {
            session.close();
            throw e;
        }
    }

    @Override
    protected void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        try {
            DatasourceRecord record = getDatasourceRecord(name, session);
            try {
                record.setBoolean(DatasourceRecord.Enabled, enabled);
                session.commitAndDetachDataSet();
            } finally {
                session.close();
            }
            IgnitionGateway.get().getPersistenceInterface().notifyRecordUpdated(record);
        } catch (RecordNotFoundException e) {
            session.close();
            throw e;
        }
    }

    @Override
    protected void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        try {
            DatasourceRecord record = getDatasourceRecord(name, session);
            try {
                // Active and idle pool limits are kept equal, as addDatasource sets them.
                record.setInt(DatasourceRecord.PoolMaxActive, maxConnections);
                record.setInt(DatasourceRecord.PoolMaxIdle, maxConnections);

                session.commitAndDetachDataSet();
            } finally {
                session.close();
            }
            IgnitionGateway.get().getPersistenceInterface().notifyRecordUpdated(record);
        } catch (RecordNotFoundException e) {
            session.close();
            throw e;
        }
    }

    @Override
    protected void setDatasourceConnectURLImpl(String name, String connectUrl) throws Exception {
        PersistenceSession session = IgnitionGateway.get().getPersistenceInterface().getSession();
        try {
            DatasourceRecord record = getDatasourceRecord(name, session);
            try {
                record.setString(DatasourceRecord.ConnectURL, connectUrl);
                session.commitAndDetachDataSet();
            } finally {
                session.close();
            }
            IgnitionGateway.get().getPersistenceInterface().notifyRecordUpdated(record);
        } catch (RecordNotFoundException e) {
            session.close();
            throw e;
        }
    }

    @Override
    protected boolean runSFUpdateQueryImpl(String query, String[] datasources) throws Exception {
        boolean success = true;

        // Each datasource is tried on its own. For example, with ["a","b"] where "b" throws, "a"
        // is still queued, the failure is logged, and false is returned. An empty array returns
        // true.
        for (String datasource : datasources) {
            try {
                IgnitionGateway.get().getHistoryManager().storeHistory(datasource, new QuerySFData(query, datasource));
            } catch (Exception e) {
                success = false;
                Logger.getLogger(this.getClass().getSimpleName()).error("Could not store history for datasource '" + datasource + "' for query " + query + ".", e);
            }
        }
        return success;
    }

    @Override
    protected boolean runSFPrepUpdateImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
        final PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, IALabsDatasourceFunctions.class, "runSFPrepUpdate");

        String query = args.getStringArg("query");
        // When this is null, QuerySFData runs a plain update instead of a prepared one.
        Object[] values = (Object[])args.getArg("args");
        String[] datasources = args.getStringArray("datasources");
        if (datasources == null) {
            // Without a datasources argument, the query is still queued once, under a single
            // empty-string entry.
            datasources = new String[] { "" };
        }

        boolean success = true;

        for (String datasource : datasources) {
            try {
                IgnitionGateway.get().getHistoryManager().storeHistory(datasource, new QuerySFData(query, values, datasource));
            } catch (Exception e) {
                success = false;
                Logger.getLogger(this.getClass().getSimpleName()).error("Could not store history for datasource '" + datasource + "' for query " + query + ".", e);
            }
        }
        return success;
    }


    private static void addDatasource(String jdbcDriver, String name, String description, String connectUrl, String username, String password, String props, String validationQuery, int maxConnections) throws Exception {

        IgnitionGateway    context = IgnitionGateway.get();
        PersistenceSession session = context.getPersistenceInterface().getSession();
		DatasourceRecord   record  = null;

		try {
			JDBCDriverRecord              jdbcRecord  = null;
			// Reads every driver record and picks the first whose name equals jdbcDriver exactly
			// and case-sensitively.
			List<JDBCDriverRecord>        jdbcRecords = session.query (new SQuery (JDBCDriverRecord.META, SQueryMode.SREAD_ONLY));
			Iterator<JDBCDriverRecord>    iter        = jdbcRecords.iterator();
			JDBCDriverRecord              tmp;

			while (iter.hasNext()) {
				tmp = (JDBCDriverRecord)iter.next();
				if (jdbcDriver.equals (tmp.getName())) {
					jdbcRecord = tmp;
					break;
				}
			}

			if (jdbcRecord == null)
				throw new Exception ("JDBC driver '" + jdbcDriver + "' not found");

			// Rejects the new connection when any record already uses the same name.
			SQuery<DatasourceRecord> query = new SQuery(DatasourceRecord.META, SQueryMode.SREAD_ONLY).eq(DatasourceRecord.Name, name);
			
			record = session.queryOne(query);

			if (record != null)
				throw new Exception ("Datasource name '" + name + "' already in use");

			// Default values are installed before the explicit setters, so columns not set below
			// keep their defaults.
			record = session.createWithGeneratedKey (DatasourceRecord.META);
			record.installDefaultValues();

			record.setString (DatasourceRecord.Name,        name);
			record.setString (DatasourceRecord.Description, description);
			record.setLong   (DatasourceRecord.DriverId,    jdbcRecord.getId());
			record.setLong   (DatasourceRecord.TranslatorId, jdbcRecord.getLong(JDBCDriverRecord.DefaultTranslatorId));
			// firstNonNull prefers the caller's value and falls back to the driver's. For example,
			// a null connectUrl takes the driver's URL format. Guava's firstNonNull throws
			// NullPointerException when both are null.
			record.setString (DatasourceRecord.ConnectURL,  MoreObjects.firstNonNull(connectUrl, jdbcRecord.getString(JDBCDriverRecord.URLFormat)));
			record.setString (DatasourceRecord.ConnectionProps, MoreObjects.firstNonNull(props, jdbcRecord.getString(JDBCDriverRecord.DefaultProps)));
			record.setString (DatasourceRecord.ValidationQuery, MoreObjects.firstNonNull(validationQuery, jdbcRecord.getString(JDBCDriverRecord.DefaultValidationQuery)));
			
			record.setInt    (DatasourceRecord.PoolMaxActive, maxConnections);
			record.setInt    (DatasourceRecord.PoolMaxIdle,   maxConnections);
			record.setString (DatasourceRecord.Username, username);
			record.setString (DatasourceRecord.PasswordE, password);

			session.commitAndDetachDataSet();
		} finally {
			session.close();
		}

        // Reached only when no exception occurred, after the session has been closed.
        if(record != null)
            context.getPersistenceInterface().notifyRecordAdded (record);
    }

    private static DatasourceRecord getDatasourceRecord(String name, PersistenceSession session) throws Exception {
        // Locks the row for update by name. A missing name becomes a RecordNotFoundException,
        // which callers use to close the session and rethrow.
        SQuery<DatasourceRecord> query = new SQuery(DatasourceRecord.META, SQueryMode.SFOR_UPDATE).eq(DatasourceRecord.Name, name);
        DatasourceRecord record = session.queryOne(query);
        if (record == null) {
            throw new RecordNotFoundException("Datasource name '" + name + "' not found");
        }
        return record;
    }

    // Exception to be thrown when a datasource could not be found.
    private final static class RecordNotFoundException extends Exception {
        public RecordNotFoundException(String message) {
            super(message);
        }
    }


    /**
     * One queued update query for one datasource. The history manager holds it until
     * storeToConnection runs it, and values that are null select a plain update.
     */
    public static class QuerySFData implements DatasourceData {
        private static final long serialVersionUID = 1L;

        String     query;
        String     datasource;
		Object[]  values;

        public QuerySFData (String query, String datasource) {
            this(query, null, datasource);
        }

        public QuerySFData (String query, Object[] values, String datasource) {
            this.query = query;
            this.values = values;
            this.datasource = datasource;
        }

        @Override
        public int getDataCount () {
            // Each instance counts as a single data item to the history system.
            return 1;
        }

        @Override
        public HistoryFlavor getFlavor () {
            return DatasourceData.FLAVOR;
        }

        @Override
        public String getLoggerName () {
            // A fixed logger name and signature identify every scripted query in the history
            // system.
            return "Client Store & Forward";
        }

        @Override
        public String getSignature () {
            return "Scripted SF Query";
        }

        @Override
        public void storeToConnection (SRConnection conn) throws Exception {
            // With values present, the query is sent as a prepared update with those parameters;
            // otherwise it runs as plain SQL.
            if (values != null) {
                conn.runPrepUpdate(query, values);
            } else {
                conn.runUpdateQuery(query);
            }
        }
    }
}
