/*
 * Runs an alarm journal query against a database datasource and returns the matching events.
 * execute builds one SQL query over the event table from the AlarmFilter and turns its rows into
 * AlarmEvents. Each event's EventData is recorded in a map keyed by row id. When properties are
 * needed, a second query joins the data table to the event table under the same WHERE clauses and
 * fills those EventData objects. Finally each event is checked in memory against the filter.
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
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JournalQuery {
    
    /**
     * Table aliases shared by both queries; the data query's join condition refers to the event
     * table through EVENT_ALIAS.
     */
    private static final String EVENT_ALIAS = "e";
    private static final String EVENT_DATA_ALIAS = "d";
    private static final LoggerEx log =  AlarmLoggers.JournalQuery;
    
    private AlarmFilter filter;
    private Datasource ds;
    /**
     * Hex form of the low 32 bits of the construction time in milliseconds; used only to tag this
     * query's log lines.
     */
    private String qid;
    private String mainTable;
    private String dataTable;
    
    public JournalQuery(AlarmFilter filter, Datasource ds, String mainTable, String dataTable) {
        this.filter = filter;
        this.ds = ds;
        // intValue truncates the millisecond count to an int before hex conversion, so the tag is
        // at most eight hex digits.
        this.qid = HexUtils.toHexString(Long.valueOf(System.currentTimeMillis()).intValue());
        this.mainTable = mainTable;
        this.dataTable = dataTable;
    }
    
    @SuppressWarnings("unchecked")
    public AlarmQueryResult execute() throws Exception {
        // Filled only after the SQL results pass the in-memory filter check below.
        AlarmQueryResult ret = new AlarmQueryResultImpl(true);
        List<AlarmEvent> tempList = null;
        List<List<Object>> rawQuery;
        long start = System.currentTimeMillis();
        // Populated while rows are converted, keyed by event row id; queryEventData later attaches
        // properties to these same objects.
        Map<Long,EventData> eventDataMap = new HashMap<>();
        boolean addEventData = false;
        if (log.isDebugEnabled())
            log.debugf("(id=%s) Starting query for datasource '%s' with filter: %s", qid, ds.getName(), filter.toString());
        try (SRConnection conn = ds.getConnection()) {
            DBQuery query = newEventQuery(conn.getParentDatasource().getTranslator().getColumnQuoteChar(), conn);
            // Event data is loaded when filter flag 256 is set or the filter carries a PROPS
            // condition.
            if (filter.getFlags().hasFlag(256) || filter.getConditionFor(AlarmFilter.PROPS) != null)
                addEventData = true;
            
            StringCondition uuidCond = (StringCondition)filter.getConditionFor(AlarmFilter.EVENTUUID);
            // A UUID condition replaces all other SQL criteria, including the time bounds; only
            // Equal, NotEqual and Like become clauses. Any other operator adds no WHERE clause, so
            // every event row is read and left to the in-memory filter.
            if (uuidCond != null) {
                DBQuery.Clause op = null;
                switch (uuidCond.getOperator()) {
                    case Equal: op = query.equal("eventid", uuidCond.getValue()); break;
                    case NotEqual: op = query.notequal("eventid", uuidCond.getValue()); break;
                    case Like: op = query.like("eventid", uuidCond.getValue()); break;
                    default: break;
                }
                if (op != null) {
                    query.addWhereClause(op);
                    addEventData = true;
                }
            }
            else {
                // Time bounds apply to every row, including those matched by the flag clause
                // below.
                addDateTimeCondition(query);
                DBQuery.Clause flagClause = query.hasFlag("eventflags", 1);
                // With flag 1024 only rows carrying eventflags bit 1 are selected and the
                // condition clauses are never built.
                if (filter.getFlags().hasFlag(1024))
                    query.addWhereClause(flagClause);
                else {
                    // Each filter kind yields one OR group; the groups and the not-flag test are
                    // ANDed together.
                    List<DBQuery.Clause> conditionClauses = getFilterClauses(query);
                    // add inactive event clause
                    conditionClauses.add(query.notFlag("eventflags", Integer.valueOf(1)));
                    DBQuery.Clause conditionsClause = new DBQuery.AndClause(conditionClauses.toArray(new DBQuery.Clause[conditionClauses.size()]));
                    // With flag 512, rows with eventflags bit 1 are excluded by the not-flag test;
                    // otherwise they are admitted through the OR regardless of the other
                    // conditions.
                    if (filter.getFlags().hasFlag(512))
                        query.addWhereClause(conditionsClause);
                    else
                        query.addWhereClause(new DBQuery.OrClause(new DBQuery.Clause[] { flagClause, conditionsClause }));
                }

            }
            
            if (log.isTraceEnabled())
                log.tracef("(id=%s) Executing query: %s [%s]", qid, query.getSql(), Arrays.toString(query.getParams()));
            // Rows come back in the column order set by newEventQuery, which the
            // JournalDataToAlarmEvent conversion reads.
            rawQuery = query.execute(conn, false);
            tempList = new AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent(eventDataMap::put).apply(rawQuery);
            if (addEventData) {
                if (log.isTraceEnabled())
                    log.tracef("(id=%s) Will query associated event data as part of event query.", qid);
                // Runs after conversion because it only attaches values to EventData objects
                // already in the map.
                queryEventData(eventDataMap, query);
            }
            for (AlarmEvent ae : tempList) {
                // System events skip filter.passes; every other event must pass the full filter
                // even though SQL already narrowed the rows.
                if (ae.getNonNull(CommonAlarmProperties.IsSystemEvent, false) || filter.passes(ae)) {
                    ret.add(ae);
                    if (log.isTraceEnabled())
                        log.tracef("(id=%s) Adding event: %s", qid, ae);
                }
                else if (log.isTraceEnabled())
                    log.tracef("(id=%s) Event did not pass filter: %s", qid, ae);
            }
        }
        catch (Exception e) {
            // The error is logged only when debug logging is on, but the exception is always
            // rethrown; the connection has already been closed by try-with-resources.
            if (log.isDebugEnabled())
                log.error("(id=" + qid + ") Error executing query." , e);
            throw e;
        }
        if (log.isDebugEnabled())
            log.debugf("%sFinished alarm query with %d results in %s", (log.isTraceEnabled() ? "(id=" + qid + ") " : ""), ret.size(), FormatUtil.formatDurationSince(start));
        return ret;
    }
    
    /**
     * Adds the time bounds as WHERE clauses. Inclusive uses <= and >=; exclusive uses < and >. For
     * not-in the operators are reversed and the two bounds are ORed. With no end, only the start
     * bound is added.
     */
    private void addDateTimeCondition(DBQuery query) {
        // No time condition means no time clause, so all times are read.
        DateTimeCondition dtCond = (DateTimeCondition)filter.getConditionFor(AlarmFilter.EVENTTIME);
        if (dtCond != null) {
            DBQuery.Clause start;
            // handle start first, in the case of a not-in condition
            if (dtCond.isNotIn())
                start = dtCond.isInclusive() ? query.le("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) : query.lt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
            else
                start = dtCond.isInclusive() ? query.ge("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) : query.gt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
            // For not-in with an end, start is held back and only added inside the OR below;
            // not-in with no end leaves just the single start bound. Example: exclusive not-in
            // from 10:00 to 11:00 gives eventtime < 10:00 OR eventtime > 11:00.
            if (dtCond.getEnd() == null || !dtCond.isNotIn())
                query.addWhereClause(start);
            if (dtCond.getEnd() != null) {
                DBQuery.Clause end;
                if (dtCond.isNotIn())
                    end = dtCond.isInclusive() ? query.ge("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) : query.gt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
                else
                    end = dtCond.isInclusive() ? query.le("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) : query.lt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
                query.addWhereClause(dtCond.isNotIn() ? new DBQuery.OrClause(new DBQuery.Clause[] { start, end }) : end);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private List<DBQuery.Clause> getFilterClauses(DBQuery query) {
        List<DBQuery.Clause> clauses = new ArrayList<>();
        // priority
        EnumCondition<AlarmPriority> prioCond = (EnumCondition<AlarmPriority>)filter.getConditionFor(AlarmFilter.PRIORITY);
        List<DBQuery.Clause> subClauses = new ArrayList<>();
        // One equality per selected priority, ORed; a null value list adds no group.
        if (prioCond != null && prioCond.getValues() != null) {
            for (AlarmPriority p : prioCond.getValues())
                subClauses.add(query.equal("priority", p.getIntValue()));
            if (!subClauses.isEmpty())
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[subClauses.size()])));
        }
        
        // toArray fills a new array, so clearing the shared list leaves the groups already added
        // intact.
        subClauses.clear();
        // displaypath
        PathCondition<StringPath> dispPathCond = (PathCondition<StringPath>)filter.getConditionFor(AlarmFilter.DISPPATH);
        if (dispPathCond != null) {
            for (PathCondition.SubPathCondition<StringPath> p : dispPathCond.getPaths()) {
                // Display paths are matched from the start of the column: "Area*" becomes the
                // pattern "Area%".
                String spStr = p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));    
            }
            if (!subClauses.isEmpty())
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[subClauses.size()])));
        }
        
        subClauses.clear();
        // source
        PathCondition<QualifiedPath> igPathCond = (PathCondition<QualifiedPath>)filter.getConditionFor(AlarmFilter.SOURCE);
        if (igPathCond != null) {
            for (PathCondition.SubPathCondition<QualifiedPath> p : igPathCond.getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));    
            }
            if (!subClauses.isEmpty())
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[subClauses.size()])));
        }
        
        subClauses.clear();
        // source or displaypath
        SourceOrDisplayCondition sourceOrDispCond = (SourceOrDisplayCondition)filter.getConditionFor(AlarmFilter.SOURCE_OR_DISPPATH);
        if (sourceOrDispCond != null) {
            // Every path is tested against both columns and all tests are ORed, so one match in
            // either column satisfies this group.
            for (PathCondition.SubPathCondition<Path> p : sourceOrDispCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));   
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty())
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[subClauses.size()])));
        }
        
        subClauses.clear();
        // displaypath or source
        DisplayThenSourceCondition dispThenSourceCond = (DisplayThenSourceCondition)filter.getConditionFor(AlarmFilter.DISPPATH_THEN_SOURCE);
        if (dispThenSourceCond != null) {
            // At SQL level this produces the same LIKE tests as the source-or-display case, only
            // in the reverse order.
            for (PathCondition.SubPathCondition<Path> p : dispThenSourceCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));   
            }
            if (!subClauses.isEmpty())
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[subClauses.size()])));
        }
        
        subClauses.clear();
        return clauses;
    }
    
    private DBQuery newEventQuery(String quoteChar, SRConnection conn) throws Exception {
        // Vendor and quote character come from the connection's datasource so generated SQL
        // matches that database.
        DBQuery query = new DBQuery(quoteChar, conn.getParentDatasource().getVendor());
        query.setCurrentTableAlias(EVENT_ALIAS);
        // Uses the same case rule as queryEventData, so both queries name the event table
        // identically.
        String casedMainTable = checkCase(mainTable, JournalTables.EventTable.DEFAULT_TABLE_NAME, conn);
        query.addTable(casedMainTable);
        // Adds the return columns in the fixed order that the row conversion in execute reads.
        query.addReturnColumn(JournalTables.EventTable.ID, SQLType.BIGINT);
        query.addReturnColumn(JournalTables.EventTable.EVENT_ID, SQLType.VARCHAR);
        query.addReturnColumn(JournalTables.EventTable.SOURCE, SQLType.VARCHAR);
        query.addReturnColumn(JournalTables.EventTable.DISP_PATH, SQLType.VARCHAR);
        query.addReturnColumn(JournalTables.EventTable.PRIORITY, SQLType.INTEGER);
        query.addReturnColumn(JournalTables.EventTable.EVENT_TIME, SQLType.DATE);
        query.addReturnColumn(JournalTables.EventTable.EVENT_TYPE, SQLType.INTEGER);
        query.addReturnColumn(JournalTables.EventTable.EVENT_FLAGS, SQLType.INTEGER);
        return query;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void queryEventData(Map<Long,EventData> eventDataMap, DBQuery eventQuery) throws Exception {
        SRConnection conn = null;
        long start = System.currentTimeMillis();
        try {
            conn = ds.getConnection();
            DBQuery query = new DBQuery(conn.getParentDatasource().getTranslator().getColumnQuoteChar(), conn.getParentDatasource().getVendor());
            query.setCurrentTableAlias(EVENT_DATA_ALIAS);
            query.addReturnColumn(JournalTables.EventDataTable.EVENT_ID, SQLType.BIGINT);
            query.addReturnColumn(JournalTables.EventDataTable.PROP_NAME, SQLType.VARCHAR);
            query.addReturnColumn(JournalTables.EventDataTable.DATA_TYPE, SQLType.INTEGER);
            query.addReturnColumn(JournalTables.EventDataTable.INT_VALUE, SQLType.BIGINT);
            query.addReturnColumn(JournalTables.EventDataTable.FLOAT_VALUE, SQLType.DOUBLE);
            query.addReturnColumn(JournalTables.EventDataTable.STR_VALUE, SQLType.VARCHAR);
            // Both table names go through checkCase because the join names both tables.
            String casedDataTable = checkCase(dataTable, JournalTables.EventDataTable.DEFAULT_TABLE_NAME, conn);
            String casedMainTable = checkCase(mainTable, JournalTables.EventTable.DEFAULT_TABLE_NAME, conn);
            // The join condition ties the data table's event id to the event table's id, each
            // column wrapped in the quote character.
            query.addTableJoin(casedDataTable, EVENT_DATA_ALIAS, casedMainTable, EVENT_ALIAS, 
                    String.format("%s.%s%s%s = %s.%s%s%s", 
                    EVENT_DATA_ALIAS, query.getQuoteChar(), JournalTables.EventDataTable.EVENT_ID, query.getQuoteChar(),
                    EVENT_ALIAS, query.getQuoteChar(), JournalTables.EventTable.ID, query.getQuoteChar()));
            // add where clauses
            for (DBQuery.Clause c : eventQuery.getWhereClauses())
                query.addWhereClause(c);
            if (log.isTraceEnabled()) {
                log.tracef("(id=%s) Executing event data query: %s [%s]", qid, query.getSql(), Arrays.toString(query.getParams()));
            }
            // Executed on this method's own connection, separate from the one execute used for the
            // event query.
            List<List<Object>> data = query.execute(conn);
            Long id;
            String name;
            DataTypeClass dtype;
            Object value;
            // Counts every data row read, including rows whose id has no entry in the map.
            int cnt = 0;
            conn = null;
            for (List<Object> row : data) {
                /* 
                 * d.id, d.propname, d.dtype, d.intvalue, d.floatvalue, d.strvalue
                 */
                int i = 0;
                id = TypeUtilities.toLong(row.get(i++));
                name = TypeUtilities.toString(row.get(i++));
                // Coerces the raw type code so its int value can pick a value column below.
                dtype = (DataTypeClass)TypeUtilities.coerceGeneric(row.get(i++), DataTypeClass.class);
                // the data type selects which of the value columns holds the value
                value = (dtype.getIntValue() <= 2) ? row.get(i + dtype.getIntValue()) : null;

                Property<?> prop = WellKnownAlarmPropertyDirectory.get(name);
                // Names not in the well-known directory get a new property typed by the row's data
                // type.
                if (prop == null) {
                    prop = new BasicProperty<>(name, dtype.getJavaType());
                }
                
                EventData eventData = eventDataMap.get(id);
                // Rows for events absent from the map are read but not attached.
                if (eventData != null) {
                    eventData.set(new PropertyValue((Property) prop, value));    
                }
                cnt++;
            }
            if (log.isDebugEnabled())
                log.debugf("(id=%s) Loaded %d event data objects in %s", qid, cnt, FormatUtil.formatDurationSince(start));
        } finally {
            DBUtilities.close(conn);
        }
    }
    
    /**
     * Changes a table name only when it equals the default name exactly and the database reports
     * storing identifiers in upper case; any other name is returned unchanged.
     */
    private static String checkCase(String tableName, String defaultTableName, SRConnection conn) throws Exception {
        // default table used. Must be uppercase if database only stores uppercase.
        if (conn.getMetaData().storesUpperCaseIdentifiers() && defaultTableName.equals(tableName) && defaultTableName.equalsIgnoreCase(tableName)) {
            return tableName.toUpperCase();
        } else {
            return tableName;
        }
    }
}
