/*
 * Runs an alarm journal query over JDBC against an edge database and returns the matching alarm
 * events. execute turns the AlarmFilter into where clauses on a DBQuery: an event id test, or else
 * time bounds, priority and path groups, and eventflags tests. It then runs the query and converts
 * the rows to events, storing each event's EventData in a map keyed by row id. When properties are
 * needed, queryEventData runs a second query that joins the property table to the events table
 * under the same where clauses and fills those EventData objects. Last, filter.passes is applied
 * in memory. execute passes its connection to DBUtilities.close in a finally block.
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
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EdgeJournalQuery {

    private static final String EVENT_DATA_ALIAS = "d";

    private static final LoggerEx log = AlarmLoggers.JournalQuery;

    /**
     * Read by every clause builder and again in memory by execute.
     */
    private AlarmFilter filter;

    /**
     * Replaced through getConnection by queryEventData when null.
     */
    private Connection conn;

    private String qid; //query id used for log messages

    /**
     * JDBC URL used only by getConnection.
     */
    private String url;

    //JDBC query to Edge database
    EdgeJournalQuery(AlarmFilter filter, Connection conn, @Nonnull String url) {
        // qid is the low 32 bits of the current millisecond time in hex, so queries built in the
        // same millisecond share a log id.
        this.filter = filter;
        this.conn = conn;

        //Id used for log messages
        this.qid = HexUtils.toHexString( Long.valueOf(System.currentTimeMillis()).intValue());

        this.url = url;
    }
    
    /**
     * Uses the standard event query from LocalAlarmJournal and no row callback.
     */
    public AlarmQueryResult execute() throws Exception {
        return execute(LocalAlarmJournal.newEventQuery(), null);
    }

    /**
     * SQL clauses narrow the rows first; the filter is then applied again in memory, so a clause
     * that is too broad only costs rows read, never wrong results, except for system events, which
     * are kept regardless.
     */
    @Nonnull
    public AlarmQueryResult execute(@Nonnull DBQuery query, @Nullable final Consumer<Long> rowConsumer) throws Exception {
        AlarmQueryResult ret = new AlarmQueryResultImpl(true);

        long start = System.currentTimeMillis();

        // Filled during row conversion; queryEventData can only attach properties to ids already
        // in this map, so the events must be converted first.
        final Map<Long, EventData> eventDataMap = new HashMap<>();
        boolean addEventData = false;

        if (log.isDebugEnabled()) {
            log.debugf("(id=%s) Starting query for edge datasource with filter: %s", qid, filter.toString());
        }

        try {

            // No SQL clause below covers a PROPS condition, so its event data must be loaded for
            // the in-memory check.
            if (filter.getFlags().hasFlag(256) ||
                filter.getConditionFor(AlarmFilter.PROPS) != null) {
                addEventData = true;
            }

            // Add filters to the query
            StringCondition uuidCond = (StringCondition) filter.getConditionFor(AlarmFilter.EVENTUUID);
            // With an event id condition, the time, priority, path and flag clauses are all
            // skipped; only Equal, NotEqual and Like produce a clause, and any other operator
            // leaves the SQL unfiltered.
            if (uuidCond != null) {
                // Filtering on uuid, use no other filters
                DBQuery.Clause op = null;
                switch (uuidCond.getOperator()) {
                    case Equal:
                        op = query.equal("eventid", uuidCond.getValue());
                        break;

                    case NotEqual:
                        op = query.notequal("eventid", uuidCond.getValue());
                        break;

                    case Like:
                        op = query.like("eventid", uuidCond.getValue());
                        break;

                    default:
                        break;
                }

                if (op != null) {
                    query.addWhereClause(op);
                    addEventData = true;
                }

            } else {
                // These conditions don't apply when looking for a particular id

                //datetime conditions
                addDateTimeCondition(query);

                // Matches rows whose eventflags has bit 1 set. Flag 1024 keeps only those rows;
                // otherwise rows pass when they match flagClause, or every filter clause together
                // with bit 1 clear, and flag 512 drops the flagClause alternative. Example: a
                // priority condition without 512 still admits bit-1 rows of any priority.
                DBQuery.Clause flagClause =
                        query.hasFlag("eventflags", 1);
                if (filter.getFlags().hasFlag(1024)) {
                    query.addWhereClause(flagClause);
                } else {
                    List<DBQuery.Clause> conditionClauses = getFilterClauses(query);

                    //flag clauses
                    conditionClauses.add(query.notFlag("eventflags", 1));

                    // With no filter conditions the AND holds only the notFlag test.
                    DBQuery.AndClause andClause = new DBQuery.AndClause(conditionClauses.toArray(new DBQuery.Clause[0]));

                    if (filter.getFlags().hasFlag(512)) {
                        query.addWhereClause(andClause);
                    } else {
                        query.addWhereClause(new DBQuery.OrClause(flagClause, andClause));
                    }
                }
            }

            if (log.isTraceEnabled()) {
                log.trace(String.format("(id=%s) Executing query: %s [%s]", qid, query.getSql(),
                        java.util.Arrays.toString(query.getParams())));
            }

            List<List<Object>> rawQuery = query.execute(conn, false);

            // Each converted row is first stored in eventDataMap, then its id goes to rowConsumer
            // when one was given.
            BiConsumer<Long, EventData> sideEffect = ((BiConsumer<Long, EventData>) eventDataMap::put)
                    .andThen((l,ed) -> {
                        if (rowConsumer != null) {
                            rowConsumer.accept(l);
                        }
                    });

            // The converter receives sideEffect typed as a Long and EventData consumer and
            // produces the event list.
            List<AlarmEvent> tempList = new AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent(sideEffect).apply(rawQuery);

            // Event data is loaded with a separate query that reuses the event query's where clauses
            if (addEventData) {
                if (log.isTraceEnabled()) {
                    log.trace(String.format("(id=%s) Will query associated event data as part of event query.", qid));
                }
                // Runs before the in-memory filter so that filter.passes sees the loaded
                // properties.
                queryEventData(eventDataMap, query);
            }

            //process each event, keeping system events and those that pass the filter
            for (AlarmEvent ae : tempList) {

                // System events bypass filter.passes entirely.
                if (ae.getNonNull(CommonAlarmProperties.IsSystemEvent, false) || filter.passes(ae)) {
                    ret.add(ae);

                    if (log.isTraceEnabled()) {
                        log.trace(String.format("(id=%s) Adding event: %s", qid, ae));
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(String.format("(id=%s) Event did not pass filter: %s", qid, ae));
                    }
                }
            }

        } catch (Exception e) {
            // The error is logged only when debug is enabled, and is always rethrown.
            if (log.isDebugEnabled()) {
                log.error("(id=" + qid + ") Error executing query.", e);
            }
            throw e;
        } finally {
            DBUtilities.close(conn);
        }

        if (log.isDebugEnabled()) {
            // The qid prefix appears only at trace level, where the per-query messages it links to
            // are logged.
            log.debugf("%sFinished alarm query with %d results in %s", log.isTraceEnabled() ? "(id=" + qid + ") " : "",
                ret.size(), FormatUtil.formatDurationSince(start));
        }

        return ret;
    }

    /**
     * Called only by queryEventData when the connection field is null.
     */
    protected Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /**
     * Adds eventtime bounds. With isNotIn the comparisons are reversed. Example: start 10:00, end
     * 11:00, inclusive and not notIn gives eventtime >= 10:00 AND eventtime <= 11:00. The same
     * settings with notIn gives eventtime <= 10:00 OR eventtime >= 11:00.
     */
    private void addDateTimeCondition(DBQuery query) {
        DateTimeCondition dtCond = (DateTimeCondition) filter.getConditionFor(AlarmFilter.EVENTTIME);
        if (dtCond != null) {
            DBQuery.Clause start;
            if (dtCond.isNotIn()) {
                start = dtCond.isInclusive() ?
                        query.le("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) :
                        query.lt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
            } else {
                start = dtCond.isInclusive() ?
                        query.ge("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) :
                        query.gt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
            }

            // For notIn with an end, start is not added alone but ORed with end below; for notIn
            // without an end, only start applies, e.g. eventtime <= 10:00.
            if (dtCond.getEnd() == null || !dtCond.isNotIn()) {
                query.addWhereClause(start);
            }

            if (dtCond.getEnd() != null) {
                DBQuery.Clause end;
                if (dtCond.isNotIn()) {
                    end = dtCond.isInclusive() ?
                            query.ge("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) :
                            query.gt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
                } else {
                    end = dtCond.isInclusive() ?
                            query.le("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) :
                            query.lt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
                }
                query.addWhereClause(dtCond.isNotIn() ? new DBQuery.OrClause(start, end) : end);
            }
        }
    }

    /**
     * Builds one OR clause for each priority and path condition of the filter.
     */
    private List<DBQuery.Clause> getFilterClauses(DBQuery query) {
        // The caller ANDs the returned groups, so an event must match at least one entry of every
        // condition present. Example: priorities High and Low with display path Area* gives
        // (priority = High OR priority = Low) AND displaypath LIKE 'Area%'.
        List<DBQuery.Clause> clauses = new ArrayList<>();
        EnumCondition<AlarmPriority> prioCond = (EnumCondition<AlarmPriority>) filter.getConditionFor(AlarmFilter.PRIORITY);
        List<DBQuery.Clause> subClauses = new ArrayList<>();
        // A null or empty value list adds no priority group.
        if (prioCond != null && prioCond.getValues() != null) {
            for (AlarmPriority p : prioCond.getValues()) {
                subClauses.add(query.equal("priority", p.getIntValue()));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        // subClauses is reused for each group; its contents were already copied into the OR clause
        // by toArray, so clearing is needed to keep groups apart.
        subClauses.clear();
        PathCondition<StringPath> dispPathCond = (PathCondition<StringPath>) filter.getConditionFor(AlarmFilter.DISPPATH);
        if (dispPathCond != null) {
            for (PathCondition.SubPathCondition<StringPath> p : dispPathCond.getPaths()) {
                String spStr = p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
            }

            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        PathCondition<QualifiedPath> igPathCond = (PathCondition<QualifiedPath>) filter.getConditionFor(AlarmFilter.SOURCE);
        if (igPathCond != null) {
            for (PathCondition.SubPathCondition<QualifiedPath> p : igPathCond.getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
            }

            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        SourceOrDisplayCondition sourceOrDispCond =
            (SourceOrDisplayCondition) filter.getConditionFor(AlarmFilter.SOURCE_OR_DISPPATH);
        if (sourceOrDispCond != null) {
            // Each path tests both columns, so a match in either one is enough.
            for (PathCondition.SubPathCondition<Path> p : sourceOrDispCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
            }

            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        DisplayThenSourceCondition dispThenSourceCond =
            (DisplayThenSourceCondition) filter.getConditionFor(AlarmFilter.DISPPATH_THEN_SOURCE);
        if (dispThenSourceCond != null) {
            // Produces the same SQL as the source-or-display group; only the order of the two LIKE
            // tests differs.
            for (PathCondition.SubPathCondition<Path> p : dispThenSourceCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
            }

            if (!subClauses.isEmpty()) {
                clauses.add(new DBQuery.OrClause(subClauses.toArray(new DBQuery.Clause[0])));
            }
        }

        subClauses.clear();
        return clauses;
    }
    
    /**
     * Builds a join of the property table to the events table, copies in the event query's where
     * clauses, and attaches each resulting value to the EventData already stored under that id.
     */
    private void queryEventData(final Map<Long, EventData> eventDataMap, final DBQuery eventQuery) throws Exception {
        long start = System.currentTimeMillis();

        try {
            if (conn == null) {
                conn = getConnection();
            }

            // The join condition renders as d."id" = e."id"; the copied clauses name eventid,
            // eventtime, priority, displaypath, source and eventflags, columns that only the
            // events table has.
            DBQuery query = new DBQuery("\"", DatabaseVendor.MYSQL)
                    .setCurrentTableAlias(EVENT_DATA_ALIAS)
                    .addReturnColumn("id", SQLType.INTEGER)
                    .addReturnColumn("propname", SQLType.VARCHAR)
                    .addReturnColumn("dtype", SQLType.INTEGER)
                    .addReturnColumn("intvalue", SQLType.BIGINT)
                    .addReturnColumn("floatvalue", SQLType.DOUBLE)
                    .addReturnColumn("strvalue", SQLType.VARCHAR)
                    .addTableJoin("alarm_event_data", EVENT_DATA_ALIAS, "alarm_events", "e",
                        String.format("%s.%s%s%s = %s.%s%s%s",
                        EVENT_DATA_ALIAS, "\"", "id", "\"", "e", "\"", "id", "\""));

            for (DBQuery.Clause c : eventQuery.getWhereClauses()) {
                query.addWhereClause(c);
            }

            if (log.isTraceEnabled()) {
                log.trace(String.format("(id=%s) Executing event data query: %s [%s]", qid, query.getSql(),
                        java.util.Arrays.toString(query.getParams())));
            }

            List<List<Object>> data = query.execute(conn);

            int cnt = 0;

            conn = null; //Connection is no longer needed at this point

            for (List<Object> l : data) {
                // Columns come in return-column order: id, propname, dtype, then intvalue,
                // floatvalue and strvalue at indexes 3 to 5. Example: a dtype with int value 1
                // reads index 3 + 1 = 4, floatvalue; int values above 2 give a null value.
                int i = 0;
                Long id = TypeUtilities.toLong(l.get(i++));
                String name = TypeUtilities.toString(l.get(i++));
                DataTypeClass dtype = (DataTypeClass) TypeUtilities.coerceGeneric(l.get(i++), DataTypeClass.class);
                // The int, float and string value columns follow dtype, in the order of the type's int value
                Object value = dtype.getIntValue() <= 2 ? l.get(i + dtype.getIntValue()) : null;

                // Unknown names become a BasicProperty typed by the dtype's Java type.
                Property<?> prop = WellKnownAlarmPropertyDirectory.get(name);
                if (prop == null) {
                    prop = new BasicProperty(name, dtype.getJavaType()); //custom prop
                }

                // A row whose id has no EventData is skipped but still counted in cnt.
                EventData ed = eventDataMap.get(id);
                if (ed != null) {
                    ed.set(new PropertyValue(prop, value));
                }
                cnt++;
            }

            if (log.isDebugEnabled()) {
                log.debug(String.format("(id=%s) Loaded %d event data objects in %s", qid, cnt, FormatUtil.formatDurationSince(start)));
            }
        } finally {
            DBUtilities.close(conn);
        }
    }
}
