package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.settings.DatabaseAuditProfileSettings;
import com.garvozo.ignition.gateway.audit.storeforward.DatabaseAuditProfileSink;
import com.garvozo.ignition.gateway.audit.storeforward.PersistentAuditRecord;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Supports auditing to an arbitrary database.
 */
public class DatabaseAuditProfile implements AuditProfile {

    /**
     * Minimum gap between initialization attempts in startup(), so a missing or disabled
     * datasource is re-checked (and logged) at most once a minute even when audit() keeps calling
     * startup().
     */
    private static final int INIT_RETRY = 60 * 1000; // 1 minute;
    private final GatewayContext context;
    private final DatabaseAuditProfileSink auditSink;

    private final DatabaseAuditProfileSettings settings;
    private final LoggerEx log;
    private boolean initialized = false;
    private long lastInitTry = 0L;

    public DatabaseAuditProfile(GatewayContext context,
                                String name,
                                AuditProfileConfig config,
                                DatabaseAuditProfileSettings settings) {
        this.context = context;
        this.settings = settings;
        this.auditSink = new DatabaseAuditProfileSink(
            context,
            StorageKey.of(
                settings.databaseName(),
                name
            ),
            config.retentionDays(),
            settings
        );

        log = LoggerEx.newBuilder()
            .mdcContext("profile-name", name)
            .build("audit.DatasourceAuditProfile");
    }

    @Override
    public synchronized void startup() throws Exception {
        this.context.getStoreAndForwardManager().registerSink(auditSink, false);

        // The sink is registered on every call, but the datasource check runs only when a minute
        // has passed since the last attempt; a call inside that window returns leaving initialized
        // unchanged.
        if (System.currentTimeMillis() - lastInitTry >= INIT_RETRY) {
            lastInitTry = System.currentTimeMillis();
        } else {
            return;
        }

        Datasource ds = getDatasource();
        if (ds == null || ds.getStatus() == DatasourceStatus.DISABLED) {
            log.errorf(
                "Datasource '%s' %s. Audit profile will be unavailable until targeted to valid database.",
                settings.databaseName(), ((ds == null) ? "doesn't exist" : "is disabled")
            );
            return;
        }
        // Only reached when the datasource exists and isn't disabled; until then audit() and
        // query() call startup() again on each use.
        initialized = true;
    }


    @Override
    public synchronized void shutdown() {
        this.context.getStoreAndForwardManager().unregisterSink(auditSink);
    }

    @Override
    public boolean handleNameChange(String newName) {
        if (this.auditSink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(
                SinkLifecycleEvent.sinkRenamed(this.auditSink, newName));
        }

        // Always false, even after the rename event has been sent to the store and forward
        // manager.
        return false;
    }

    @Override
    public void handleResourceDeleted() {
        if (this.auditSink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(
                SinkLifecycleEvent.sinkDeleted(this.auditSink));
        }
    }

    @Override
    public void audit(AuditRecord record) {
        // Any failure, including one from startup(), is logged and swallowed, so auditing never
        // throws to the caller.
        try {
            if (!initialized) {
                startup();
            }
            if (log.isDebugEnabled()) {
                log.debugf("Storing audit record \"%s\" to store and forward system.", record);
            }

            // Copies every field into a DefaultAuditRecord before wrapping it, so the store and
            // forward system gets that type whatever AuditRecord implementation came in.
            DefaultAuditRecord auditRecord = DefaultAuditRecord.newBuilder()
                .action(record.getAction())
                .actionTarget(record.getActionTarget())
                .actionValue(record.getActionValue())
                .actor(record.getActor())
                .actorHost(record.getActorHost())
                .originatingContext(record.getOriginatingContext())
                .originatingSystem(record.getOriginatingSystem())
                .statusCode(record.getStatusCode())
                .timestamp(record.getTimestamp())
                .build();

            PersistentAuditRecord persistentRecord = PersistentAuditRecord.wrap(auditRecord);

            // Records are only queued here; the sink writes them to the database later, so a
            // record may not show up in query() right away.
            this.context.getStoreAndForwardManager().storeData(this.auditSink.getStorageKey(), persistentRecord);
        } catch (Exception ex) {
            log.errorf("Error auditing [%s], due to underlying exception.", record, ex);
        }
    }

    @Override
    public List<AuditRecord> query(String actorFilter,
                                   String actionFilter,
                                   String actionTargetFilter,
                                   String actionValueFilter,
                                   Date startTime,
                                   Date endTime,
                                   String systemFilter,
                                   Integer contextFilter) throws Exception {

        QueryRequest.Builder builder = QueryRequest.builder()
                                                   .setActionFilter(actionFilter)
                                                   .setActorFilter(actorFilter)
                                                   .setActionTargetFilter(actionTargetFilter)
                                                   .setActionValueFilter(actionValueFilter)
                                                   .setStartTime(startTime)
                                                   .setEndTime(endTime)
                                                   .setSystemFilter(systemFilter)
                                                   .setContextFilter(contextFilter);


        // A value of zero or less leaves the request without a limit, so every matching row is
        // returned.
        int limit = SystemProps.AUDIT_PROFILE_MAX_RECORDS_PER_REQUEST.getValue();
        if (limit > 0) {
            builder.setLimit(limit);
        }

        List<AuditRecord> records = new ArrayList<>();
        QueryStreamHandler streamHandler = new QueryStreamHandler() {
            @Override
            public void handleRecord(AuditRecord record) {
                records.add(record);
            }

            @Override
            public void onAfterRecords(int totalRecords, int matchingRecords) {
            }
        };

        // The handler runs synchronously inside query(), so records is complete when this returns.
        query(builder.build(), streamHandler);

        return records;
    }

    @Override
    public void query(QueryRequest request, QueryStreamHandler handler) throws Exception {
        // query() goes ahead even if startup() still couldn't initialize; a missing datasource
        // then fails below on getDatasource() returning null.
        if (!initialized) {
            startup();
        }

        // this query is built using the columns configured in DatabaseAuditProfileSettings; when a limit is set,
        // it becomes the inner query of an outer "SELECT ... FROM (SELECT ...) AS sub" query
        DBQuery query = new DBQuery(
            getDatasource().getTranslator().getColumnQuoteChar(),
            getDatasource().getVendor()
        );

        // The column order here fixes the ResultSet indexes 1 to 9 read by
        // DatasourceAuditRecordBuilder; reordering these calls means changing that builder too.
        query.addReturnColumn(settings.timestampColumn(), SQLType.TIMESTAMP);
        query.addReturnColumn(settings.actorColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.actorHostColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.actionColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.actionTargetColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.actionValueColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.statusCodeColumn(), SQLType.INTEGER);
        query.addReturnColumn(settings.originatingSystemColumn(), SQLType.VARCHAR);
        query.addReturnColumn(settings.originatingContextColumn(), SQLType.INTEGER);
        query.addTable(settings.tableName());

        if (request.startTime() != null) {
            query.addWhereClause(query.ge(settings.timestampColumn(), request.startTime()));
        }
        if (request.endTime() != null) {
            query.addWhereClause(query.le(settings.timestampColumn(), request.endTime()));
        }
        if (StringUtils.isNotBlank(request.systemFilter())) {
            query.addWhereClause(query.like(settings.originatingSystemColumn(), request.systemFilter()));
        }

        // the context filter is a bit mask; each set bit matches that originating context value
        Integer contextFilter = request.contextFilter();
        // Only bits 4, 2 and 1 are tested, so other set bits add no condition. For example a
        // filter of 6 gives "context = 4 OR context = 2", and a filter of 8 adds an empty OR
        // clause.
        if (contextFilter != null && contextFilter != 0) {
            DBQuery.OrClause or = new DBQuery.OrClause();
            if ((contextFilter & 4) == 4) {
                or.add(query.equal(settings.originatingContextColumn(), 4));
            }
            if ((contextFilter & 2) == 2) {
                or.add(query.equal(settings.originatingContextColumn(), 2));
            }
            if ((contextFilter & 1) == 1) {
                or.add(query.equal(settings.originatingContextColumn(), 1));
            }
            query.addWhereClause(or);
        }
        if (StringUtils.isNotBlank(request.actorFilter())) {
            query.addWhereClause(query.like(settings.actorColumn(), request.actorFilter()));
        }
        if (StringUtils.isNotBlank(request.actionFilter())) {
            query.addWhereClause(query.like(settings.actionColumn(), request.actionFilter()));
        }
        if (StringUtils.isNotBlank(request.actionTargetFilter())) {
            query.addWhereClause(query.like(settings.actionTargetColumn(), request.actionTargetFilter()));
        }
        if (StringUtils.isNotBlank(request.actionValueFilter())) {
            query.addWhereClause(query.like(settings.actionValueColumn(), request.actionValueFilter()));
        }

        // when a limit is set, only a subset of the results is returned, using the ORDER BY clause
        AtomicBoolean returnSubset = new AtomicBoolean(false);
        Integer limit = request.limit();
        if (limit != null) {
            // An AtomicBoolean so the row lambda below can read it.
            returnSubset.set(true);
            query.setRowLimit(limit);
        }

        // collect the WHERE clauses we've built so far to use for counting the matching rows (since the code
        // below will move them to use them for a subquery, and we'll need access to them later)
        List<DBQuery.Clause> whereClauses = query.getWhereClauses();

        if (returnSubset.get()) {
            // this version of the query (where the user wants only *a subset* of query results rather than all
            // of them) uses a subquery to open the paging "window" and then orders the results from there
            DBQuery outerQuery = new DBQuery(
                getDatasource().getTranslator().getColumnQuoteChar(),
                getDatasource().getVendor()
            );
            // The outer query selects the same columns in the same order, so the record builder's
            // column indexes still hold.
            query.getReturnColumns().forEach(col -> outerQuery.addReturnColumn(col.getName(), col.getType()));

            // inner query:
            // this ORDER BY should always be DESC so that we can paginate from the end (the newest item) of the list
            query.addOrderBy(settings.timestampColumn(), false);

            // outer query that flips the ORDER BY:
            outerQuery.setFromSubQuery(query, "sub");
            outerQuery.addOrderBy(settings.timestampColumn(), true);

            // From here on query is the outer query and has no WHERE clauses of its own.
            query = outerQuery;
        } else {

            // always sort oldest to newest
            query.addOrderBy(settings.timestampColumn(), true);
        }

        if (log.isDebugEnabled()) {
            log.debugf("Issuing database audit query: %s", query.getSql());
        }

        AtomicInteger totalRecords = new AtomicInteger(0);
        AtomicInteger matchingRecords = new AtomicInteger(0);
        // getDatasource() is looked up again for each use, so a datasource removed between calls
        // shows up as a null dereference.
        try (SRConnection con = getDatasource().getConnection()) {
            DatasourceAuditRecordBuilder recordBuilder = new DatasourceAuditRecordBuilder(getDatasource().getVendor());

            // fires the DB query on the given Connection and gives us a cursor to page through the results as our
            // StreamingHandler, then we'll build the object and feed it to the QueryStreamHandler implementation
            // while our Connection/Cursor is still open
            query.execute(con, false, (row, rs) -> {
                handler.handleRecord(recordBuilder.createObject(row, rs));
                // if we've paged, we'll do a separate query to get the total
                // otherwise we can increment the total rows here
                if (!returnSubset.get()) {
                    // if we built the query without WHERE clauses, this initial set of data is all our
                    // total row count
                    if (whereClauses.isEmpty()) {
                        totalRecords.incrementAndGet();
                    }
                    matchingRecords.incrementAndGet();
                }
            });

            // if we applied any filters to the query, then run a separate query to get the total number of results
            // that are in the DB... otherwise, at this point we already know the total number of results
            // but we do this here since we want to do it while we still have the Connection / Cursor open
            if (!whereClauses.isEmpty() || returnSubset.get()) {
                DBQuery countQuery = new DBQuery(
                    getDatasource().getTranslator().getColumnQuoteChar(),
                    getDatasource().getVendor()
                );
                // This count has no WHERE clauses, so it is the table's total row count whatever
                // filters were applied.
                countQuery.addCount("*");
                countQuery.addTable(settings.tableName());

                if (log.isDebugEnabled()) {
                    log.debugf("Issuing database audit total row count query: %s", countQuery.getSql());
                }

                // we only have one row ever returned in this query
                countQuery.execute(con, false, (DBQuery.StreamingHandler) (i, rs) -> totalRecords.set(rs.getInt(1)));
            }

            if (returnSubset.get()) {
                // the totalCount == matchingCount branch above was an optimization to avoid doing the COUNT(*) query
                // in the case where there were no filters applied, but if the user provided a limit then we still
                // need to determine the "matching" count and that's also why we needed to collect the WHERE clauses
                // before entering the DBQuery that wrappers (select * ... ) as sub in (select * from (select * ) ...)
                //
                // when returnSubset is true, the `query` object that we're holding here is now the outer query, so it
                // doesn't have the WHERE clauses anymore
                if (whereClauses.isEmpty()) {
                    // With no filters every row matches, so the unfiltered total above is reused
                    // instead of running the same COUNT(*) twice.
                    matchingRecords.set(totalRecords.get());
                } else {
                    DBQuery countQuery = new DBQuery(
                        getDatasource().getTranslator().getColumnQuoteChar(),
                        getDatasource().getVendor()
                    );
                    countQuery.addCount("*");
                    countQuery.addTable(settings.tableName());
                    whereClauses.forEach(countQuery::addWhereClause);

                    if (log.isDebugEnabled()) {
                        log.debugf("Issuing database audit filtered row count query: %s", countQuery.getSql());
                    }

                    // we only have one row ever returned in this query
                    countQuery.execute(con, false, (DBQuery.StreamingHandler) (i, rs) -> matchingRecords.set(rs.getInt(1)));
                }
            }
        }

        // this always runs, but the implementor might have implemented this method to signal completion rather
        // than for collecting records
        handler.onAfterRecords(totalRecords.get(), matchingRecords.get());
    }

    private Datasource getDatasource() {
        return context.getDatasourceManager().getDatasource(settings.databaseName());
    }

    public String getDatasourceName() {
        return settings.databaseName();
    }

    /**
     * Reads the columns by position in the order query() adds them: timestamp, actor, actor host,
     * action, target, value, status, system, context.
     */
    private static class DatasourceAuditRecordBuilder extends QueryAuditRecordBuilder {
        final DatabaseVendor vendor;

        private DatasourceAuditRecordBuilder(DatabaseVendor vendor) {
            this.vendor = vendor;
        }

        @Override
        public AuditRecord createObject(int rowIndex, ResultSet rs) throws SQLException {

            Date timestamp;
            if (vendor == DatabaseVendor.SQLITE) {
                String ts = rs.getString(1);
                // SQLite timestamps are read as a numeric string of epoch milliseconds; text that
                // isn't a number turns into 0 (the epoch) through NumberUtils.toLong instead of
                // throwing.
                timestamp = ts == null ? null : new Timestamp(NumberUtils.toLong(ts));
            } else {
                timestamp = rs.getTimestamp(1);
            }
            String actor = rs.getString(2);
            String actorHost = rs.getString(3);
            String action = rs.getString(4);
            String actionTarget = rs.getString(5);
            String actionValue = rs.getString(6);
            // getInt returns 0 for a SQL NULL, so a missing status code or context can't be told
            // apart from 0.
            int statusCode = rs.getInt(7);
            String originatingSystem = rs.getString(8);
            int originatingContext = rs.getInt(9);

            return new DefaultAuditRecord(
                action,
                actionTarget,
                actionValue,
                actor,
                actorHost,
                originatingContext,
                originatingSystem,
                statusCode,
                timestamp
            );
        }
    }
}
