/*
 * Runs an alarm journal query against a database datasource and returns the matching alarm events.
 * execute builds one SELECT on the event table from the AlarmFilter: either an event id match, or
 * time bounds plus priority and path conditions combined with the eventflags bit 1 test, sorted by
 * event time. The rows are turned into AlarmEvent objects while an EventData map keyed by row id
 * is filled. When property data is needed, queryEventData runs a second query on the data table
 * joined to the event table, reusing the event query's where clauses, and adds values to that map.
 * Notes from the data are then merged into events, and each event is checked against the filter in
 * memory before it is added to the result.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.alarming.query.conditions.DateTimeCondition;
import com.garvozo.ignition.common.alarming.query.conditions.DisplayThenSourceCondition;
import com.garvozo.ignition.common.alarming.query.conditions.EnumCondition;
import com.garvozo.ignition.common.alarming.query.conditions.PathCondition;
import com.garvozo.ignition.common.alarming.query.conditions.SourceOrDisplayCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.journal.JournalTables.EventDataTable;
import com.garvozo.ignition.gateway.alarming.journal.JournalTables.EventTable;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one filter, datasource and pair of table names; execute can be called more than once, and
 * every run shares the same qid tag in the logs.
 */
public class JournalQuery {

    /**
     * Alias given to the event table in both queries; the join condition built in queryEventData
     * names it explicitly alongside the data table alias.
     */
    private static final String EVENT_ALIAS = "e";
    private static final String EVENT_DATA_ALIAS = "d";
    private static final LoggerEx log = AlarmLoggers.JournalQuery;

    private final AlarmFilter filter;
    private final Datasource ds;
    private final String qid;

    /**
     * Table names as configured; checkCase may upper-case them per connection just before use.
     */
    private final String mainTable;
    private final String dataTable;

    public JournalQuery(AlarmFilter filter, Datasource ds, String mainTable, String dataTable) {
        this.filter = filter;
        this.ds = ds;
        // Hex of the low 32 bits of the current time in milliseconds; it is only used to tag log
        // lines so the lines of one run can be grouped.
        this.qid = HexUtils.toHexString(Long.valueOf(System.currentTimeMillis()).intValue());
        this.mainTable = mainTable;
        this.dataTable = dataTable;
    }

    /**
     * Holds one connection open for the whole run, and queryEventData opens a second connection
     * from the same datasource while this one is still open. Any exception is rethrown after
     * logging, so no partial result is returned.
     */
    public AlarmQueryResult execute() throws Exception {
        AlarmQueryResult ret = new AlarmQueryResultImpl(true);
        long start = System.currentTimeMillis();
        // A LinkedHashMap keeps iteration in the order the row converter inserts entries, which
        // the notes loop below depends on.
        Map<Long, EventData> eventDataMap = new LinkedHashMap<>();

        boolean addEventData = false;

        if (log.isDebugEnabled()) {
            log.debugf("(id=%s) Starting query for datasource '%s' with filter: %s", qid, ds.getName(), filter.toString());
        }

        try(SRConnection conn = ds.getConnection()) {

            DBQuery query = newEventQuery(conn.getParentDatasource().getTranslator().getColumnQuoteChar(),
                conn);

            // Determine if we will need to query event data.
            if (filter.getFlags().hasFlag(256)
                || filter.getConditionFor(AlarmFilter.PROPS) != null) {
                addEventData = true;
            }

            // A somewhat quick way to determine if the alternate "select" mechanism should be used.
            StringCondition uuidCond = filter.getConditionFor(AlarmFilter.EVENTUUID);

            // With an event id condition, no time, priority, path or flag clauses are added; the
            // id clause alone limits the rows. Only Equal, NotEqual and Like map to SQL, and any
            // other operator leaves op null so no where clause is added here.
            if (uuidCond != null) {
                DBQuery.Clause op = null;
                switch (uuidCond.getOperator()) {
                    case Equal -> op = query.equal(EventTable.EVENT_ID, uuidCond.getValue());
                    case NotEqual -> op = query.notequal(EventTable.EVENT_ID, uuidCond.getValue());
                    case Like -> op = query.like(EventTable.EVENT_ID, uuidCond.getValue());
                }
                if (op != null) {
                    query.addWhereClause(op);
                    // Event data is loaded whenever an id clause was applied, even without flag
                    // 256 or a PROPS condition.
                    addEventData = true;
                }
            } else {
                addDateTimeCondition(query);
                // Matches rows whose eventflags have bit 1 set; it is built once and reused by
                // either branch below.
                DBQuery.Clause flagClause = query.hasFlag(EventTable.EVENT_FLAGS, 1);
                // Flag 1024 keeps only rows with bit 1 set, ignoring the priority and path
                // conditions.
                if (filter.getFlags().hasFlag(1024)) {
                    query.addWhereClause(flagClause);
                } else {
                    // Each entry is an OR group for one condition type, and the AND below requires
                    // every group; with no conditions the list holds only the notFlag clause.
                    List<DBQuery.Clause> conditionClauses = getFilterClauses(query);
                    // Exclude active events from the condition clauses.
                    conditionClauses.add(query.notFlag(EventTable.EVENT_FLAGS, Integer.valueOf(1)));
                    DBQuery.Clause filterClause = new DBQuery.AndClause(conditionClauses.toArray(new DBQuery.Clause[0]));

                    // Flag 512 keeps only rows that pass the conditions and have bit 1 clear.
                    // Otherwise, with a priority and a display path condition, the clause reads
                    // (bit 1 set) OR (priority = p AND displaypath LIKE 'Area/%' AND bit 1 clear).
                    if (filter.getFlags().hasFlag(512)) {
                        query.addWhereClause(filterClause);
                    } else {
                        // Match active events as well as those passing the filter conditions.
                        query.addWhereClause(new DBQuery.OrClause(flagClause, filterClause));
                    }
                }
            }

            // Rows are sorted by eventtime, and flag 16384 supplies addOrderBy's boolean argument.
            query.addOrderBy(EventTable.EVENT_TIME, filter.getFlags().hasFlag(16384));

            if (log.isTraceEnabled()) {
                log.tracef("(id=%s) Executing query: %s [%s]", qid, query.getSql(), Arrays.toString(query.getParams()));
            }

            List<List<Object>> rawQuery = query.execute(conn, false);
            // The converter turns the rows into AlarmEvents and reports EventData through
            // eventDataMap::put, so the map is filled here, before any data query runs.
            List<AlarmEvent> tempList = new AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent(eventDataMap::put).apply(rawQuery);

            if (addEventData) {
                if (log.isTraceEnabled()) {
                    log.tracef("(id=%s) Will query associated event data as part of event query.", qid);
                }
                // Adds property values to the EventData entries already in the map; data rows
                // whose id is not in the map are dropped.
                queryEventData(eventDataMap, query);
            }

            // This walks eventDataMap in insertion order and indexes tempList by position. The
            // pairing therefore relies on that order matching the row order of tempList.
            int index = 0;
            for (EventData ed : eventDataMap.values()) {
                String notes = ed.get(CommonAlarmProperties.Notes);
                if (notes != null) {
                    // The notes value is carried into a new BasicAlarmEvent that replaces the
                    // event at the same position.
                    tempList.set(index, new BasicAlarmEvent(tempList.get(index), notes));
                }
                index ++;
            }

            // System events skip filter.passes unless flag 8192 is set, since && binds before ||.
            // For example, a system event that fails the filter is kept without flag 8192 and
            // dropped with it, while a non-system event is kept only if it passes.
            boolean filterSys = filter.getFlags().hasFlag(8192);
            for (AlarmEvent ae : tempList) {
                boolean isSysEvent = ae.getNonNull(CommonAlarmProperties.IsSystemEvent, false);
                if (!filterSys && isSysEvent || filter.passes(ae)) {
                    ret.add(ae);
                    if (log.isTraceEnabled()) {
                        log.tracef("(id=%s) Adding event: %s", qid, ae);
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.tracef("(id=%s) Event did not pass filter: %s", qid, ae);
                    }
                }
            }
        } catch(Exception e) {
            // The error is logged only when debug logging is on, and the exception is rethrown
            // unchanged either way.
            if (log.isDebugEnabled()) {
                log.error("(id=" + qid + ") Error executing query.", e);
            }
            throw e;
        }

        if (log.isDebugEnabled()) {
            // The qid prefix appears only at trace level, where the per-event lines carry it too.
            log.debugf("%sFinished alarm query with %d results in %s",
                log.isTraceEnabled() ? "(id=" + qid + ") " : "", ret.size(),
                FormatUtil.formatDurationSince(start));
        }
        return ret;
    }


    /**
     * Adds bounds on event time. When isNotIn is set, the operators are reversed. For example, an
     * inclusive not-in with start 10 and end 20 gives time <= 10 OR time >= 20. Both clauses are
     * ORed, so that pair matches the times outside the range. A null end leaves the range open.
     */
    private void addDateTimeCondition(DBQuery query) {
        DateTimeCondition dtCond = filter.getConditionFor(AlarmFilter.EVENTTIME);
        if (dtCond != null) {
            DBQuery.Clause start;
            if (dtCond.isNotIn()) {
                start = dtCond.isInclusive() ?
                    query.le(EventTable.EVENT_TIME, dtCond.getStart(), SQLType.TIMESTAMP) :
                    query.lt(EventTable.EVENT_TIME, dtCond.getStart(), SQLType.TIMESTAMP);
            } else {
                start = dtCond.isInclusive() ?
                    query.ge(EventTable.EVENT_TIME, dtCond.getStart(), SQLType.TIMESTAMP) :
                    query.gt(EventTable.EVENT_TIME, dtCond.getStart(), SQLType.TIMESTAMP);
            }
            // Start is added alone for an in-range condition, or for not-in with no end. For
            // not-in with an end it waits to be ORed with end below; for example, not-in,
            // exclusive, start 10 and no end gives only time < 10.
            if (dtCond.getEnd() == null || !dtCond.isNotIn()) {
                query.addWhereClause(start);
            }
            if (dtCond.getEnd() != null) {
                DBQuery.Clause end;
                if (dtCond.isNotIn()) {
                    end = dtCond.isInclusive() ?
                        query.ge(EventTable.EVENT_TIME, dtCond.getEnd(), SQLType.TIMESTAMP) :
                        query.gt(EventTable.EVENT_TIME, dtCond.getEnd(), SQLType.TIMESTAMP);
                } else {
                    end = dtCond.isInclusive() ?
                        query.le(EventTable.EVENT_TIME, dtCond.getEnd(), SQLType.TIMESTAMP) :
                        query.lt(EventTable.EVENT_TIME, dtCond.getEnd(), SQLType.TIMESTAMP);
                }
                // For an in-range condition start and end are added as separate where clauses, for
                // example inclusive 10 to 20 gives time >= 10 and time <= 20.
                query.addWhereClause(dtCond.isNotIn() ? new DBQuery.OrClause(start, end) : end);
            }
        }
    }

    /**
     * Builds one OR group for each condition type present: priority, display path, source,
     * source-or-display and display-then-source. A condition whose value or path list is empty
     * adds no group, and a '*' in a path becomes the SQL '%' wildcard.
     */
    private List<DBQuery.Clause> getFilterClauses(DBQuery query) {
        List<DBQuery.Clause> clauses = new ArrayList<>();
        EnumCondition<AlarmPriority> prioCond = filter.getConditionFor(AlarmFilter.PRIORITY);
        List<DBQuery.Clause> subClauses = new ArrayList<>();

        // Each priority becomes an equality on its integer value; a null value list adds nothing.
        if (prioCond != null && prioCond.getValues() != null) {
            for (AlarmPriority p : prioCond.getValues()) {
                subClauses.add(query.equal(EventTable.PRIORITY, p.getIntValue()));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        PathCondition<StringPath> dispPathCond = filter.getConditionFor(AlarmFilter.DISPPATH);
        if (dispPathCond != null) {
            for (PathCondition.SubPathCondition<StringPath> p : dispPathCond.getPaths()) {
                String spStr = p.getPath().toString().replace("*", "%");
                subClauses.add(query.like(EventTable.DISP_PATH, spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        @SuppressWarnings("unchecked")
        PathCondition<QualifiedPath> igPathCond = filter.getConditionFor(AlarmFilter.SOURCE);
        if (igPathCond != null) {
            for (PathCondition.SubPathCondition<QualifiedPath> p : igPathCond.getPaths()) {
                // Source paths get a leading '%', so the pattern may match the end of the stored
                // source text: 'tag*' becomes LIKE '%tag%'.
                String spStr = '%' + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like(EventTable.SOURCE, spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        @SuppressWarnings("unchecked")
        SourceOrDisplayCondition sourceOrDispCond = filter.getConditionFor(AlarmFilter.SOURCE_OR_DISPPATH);
        if (sourceOrDispCond != null) {
            // Each path yields a source LIKE and a display path LIKE in one OR group, so a match
            // on either column is enough.
            for (PathCondition.SubPathCondition<Path> p : sourceOrDispCond.getPathCondition().getPaths()) {
                String spStr = '%' + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like(EventTable.SOURCE, spStr, SQLType.VARCHAR));
                subClauses.add(query.like(EventTable.DISP_PATH, spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        @SuppressWarnings("unchecked")
        DisplayThenSourceCondition dispThenSourceCond = filter.getConditionFor(AlarmFilter.DISPPATH_THEN_SOURCE);
        if (dispThenSourceCond != null) {
            // Gives the same clauses as the source-or-display case in display-first order; inside
            // one OR group the order does not change which rows match.
            for (PathCondition.SubPathCondition<Path> p : dispThenSourceCond.getPathCondition().getPaths()) {
                String spStr = '%' + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like(EventTable.DISP_PATH, spStr, SQLType.VARCHAR));
                subClauses.add(query.like(EventTable.SOURCE, spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        return clauses;
    }


    /**
     * Builds the SELECT on the event table under alias e; rows come back in the column order
     * listed here, and that is the row layout handed to the converter in execute.
     */
    private DBQuery newEventQuery(String quoteChar, SRConnection conn) throws Exception {
        DBQuery query = new DBQuery(quoteChar, conn.getParentDatasource().getVendor());
        query.setCurrentTableAlias(EVENT_ALIAS);
        // The name may be upper-cased when the database stores identifiers that way.
        String casedMainTable = checkCase(mainTable, EventTable.DEFAULT_TABLE_NAME, conn);
        query.addTable(casedMainTable);
        query.addReturnColumn(EventTable.ID, SQLType.BIGINT);
        query.addReturnColumn(EventTable.EVENT_ID, SQLType.VARCHAR);
        query.addReturnColumn(EventTable.SOURCE, SQLType.VARCHAR);
        query.addReturnColumn(EventTable.DISP_PATH, SQLType.VARCHAR);
        query.addReturnColumn(EventTable.PRIORITY, SQLType.INTEGER);
        query.addReturnColumn(EventTable.EVENT_TIME, SQLType.DATE);
        query.addReturnColumn(EventTable.EVENT_TYPE, SQLType.INTEGER);
        query.addReturnColumn(EventTable.EVENT_FLAGS, SQLType.INTEGER);
        return query;
    }


    /**
     * Runs a second SELECT on the data table joined to the event table on id, reusing every where
     * clause of the event query so only data for the selected events is read. It uses its own
     * connection, closes it once the rows are fetched, then decodes each row into a PropertyValue
     * on the matching EventData.
     */
    private void queryEventData(Map<Long, EventData> eventDataMap, DBQuery eventQuery) throws Exception {
        SRConnection conn = null;
        long start = System.currentTimeMillis();
        try {
            conn = ds.getConnection();
            DBQuery query = new DBQuery(
                conn.getParentDatasource().getTranslator().getColumnQuoteChar(),
                conn.getParentDatasource().getVendor());
            query.setCurrentTableAlias(EVENT_DATA_ALIAS);
            query.addReturnColumn(EventDataTable.EVENT_ID, SQLType.BIGINT);
            query.addReturnColumn(EventDataTable.PROP_NAME, SQLType.VARCHAR);
            query.addReturnColumn(EventDataTable.DATA_TYPE, SQLType.INTEGER);
            query.addReturnColumn(EventDataTable.INT_VALUE, SQLType.BIGINT);
            query.addReturnColumn(EventDataTable.FLOAT_VALUE, SQLType.DOUBLE);
            query.addReturnColumn(EventDataTable.STR_VALUE, SQLType.VARCHAR);
            String casedDataTable = checkCase(dataTable, EventDataTable.DEFAULT_TABLE_NAME, conn);
            String casedMainTable = checkCase(mainTable, EventTable.DEFAULT_TABLE_NAME, conn);
            // The join quotes id on both aliases, e.g. d."id" = e."id" with a double-quote
            // character; it relies on EventDataTable.EVENT_ID and EventTable.ID both naming the
            // column id.
            query.addTableJoin(casedDataTable, EVENT_DATA_ALIAS, casedMainTable, EVENT_ALIAS,
                String.format("%s.%s%s%s = %s.%s%s%s",
                EVENT_DATA_ALIAS, query.getQuoteChar(), EventTable.ID, query.getQuoteChar(),
                    EVENT_ALIAS, query.getQuoteChar(), EventTable.ID, query.getQuoteChar()));

            // The copied clauses limit data rows by the same time, path, priority, flag or id
            // conditions as the events; the order by is not copied.
            for (DBQuery.Clause c : eventQuery.getWhereClauses()) {
                query.addWhereClause(c);
            }

            if (log.isTraceEnabled()) {
                log.tracef("(id=%s) Executing event data query: %s [%s]", qid, query.getSql(), Arrays.toString(query.getParams()));
            }

            List<List<Object>> data = query.execute(conn);

            int cnt = 0;
            // The connection is closed before decoding, and setting it to null hands the finally
            // block null instead of the closed connection.
            conn.close();
            conn = null;

            for (List<Object> l : data) {
                int i = 0;
                Long id = TypeUtilities.toLong(l.get(i ++));
                String name = TypeUtilities.toString(l.get(i ++));
                DataTypeClass dtype = TypeUtilities.coerceGeneric(l.get(i ++), DataTypeClass.class);
                // Columns 3 to 5 hold intvalue, floatvalue and strvalue, and the type value picks
                // one by offset: 0 reads intvalue, 1 floatvalue, 2 strvalue, and any larger value
                // gives null.
                Object value = dtype.getIntValue() <= 2 ? l.get(i + dtype.getIntValue()) : null;

                // Names known to the property directory reuse that Property, and any other name
                // gets a BasicProperty typed from dtype.
                Property<?> prop = WellKnownAlarmPropertyDirectory.get(name);
                if (prop == null) {
                    prop = new BasicProperty(name, dtype.getJavaType());
                }
                EventData ed = eventDataMap.get(id);
                // Rows whose id has no entry in the map are counted but not stored.
                if (ed != null) {
                    ed.set(new PropertyValue(prop, value));
                }
                cnt ++;
            }

            if (log.isDebugEnabled()) {
                log.debugf("(id=%s) Loaded %d event data objects in %s",
                    qid, cnt, FormatUtil.formatDurationSince(start));
            }
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Upper-cases the name only when the database stores identifiers in upper case and the
     * configured name is exactly the default; for example alarm_events becomes ALARM_EVENTS, while
     * a custom name is returned unchanged.
     */
    private static String checkCase(String tableName, String defaultTableName, SRConnection conn) throws Exception {
        if (conn.getMetaData().storesUpperCaseIdentifiers()) {
            if (defaultTableName.equals(tableName)) {
                if (defaultTableName.equalsIgnoreCase(tableName)) {
                    tableName = tableName.toUpperCase();
                }
            }
        }
        return tableName;
    }

}
