/*
 * Turns an AlarmFilter into a SQL query on the alarm journal tables and converts the returned rows
 * into alarm events. execute adds where clauses to a DBQuery: an event UUID condition on its own,
 * or else a time range combined with the filter clauses and the active-event flag. The converter
 * fills an ordered map from row id to EventData. When needed, queryEventData runs the same where
 * clauses against the joined event data table and fills those entries. Event data notes then
 * replace event notes, and every non-system event must also pass filter.passes in memory before it
 * is returned.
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
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.DBQuery.AndClause;
import com.garvozo.ignition.gateway.datasource.query.DBQuery.Clause;
import com.garvozo.ignition.gateway.datasource.query.DBQuery.OrClause;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Query of certain alarms.
 */
public class EdgeJournalQuery {

    /**
     * Alias of alarm_event_data in the event data query; it is used both as the current table
     * alias and in the join condition.
     */
    private static final String EVENT_DATA_ALIAS = "d";

    /**
     * The filter drives both the SQL clauses and the final in-memory passes check in execute.
     */
    private AlarmFilter filter;

    /**
     * Shared by execute and queryEventData; getConnection replaces it when null, and
     * queryEventData sets it to null after its query.
     */
    private Connection conn;

    /**
     * Hex string of the creation time in milliseconds, cut to its low 32 bits by intValue; it only
     * tags log lines so one query's messages can be matched.
     */
    private String qid;
    /**
     * JDBC URL passed to DriverManager by getConnection when conn is null.
     */
    private String url;

    private static final LoggerEx log = AlarmLoggers.JournalQuery;

    EdgeJournalQuery(AlarmFilter searchFilter, Connection conn, @NonNull String url) {
        this.filter = searchFilter;
        this.conn = conn;
        qid = HexUtils.toHexString(Long.valueOf(System.currentTimeMillis()).intValue());
        this.url = url;
    }

    /**
     * Executes this query and returns the result comprised of {@link AlarmEvent}s.
     *
     * @return the result of this query
     */
    public AlarmQueryResult execute() throws Exception {
        // Starts from a fresh event query built by LocalAlarmJournal and passes no row consumer.
        return execute(LocalAlarmJournal.newEventQuery(), null);
    }

    /**
     * Executes this query and returns the result comprised of {@link AlarmEvent}s.
     *
     * @param eventQuery the event query to add the filter conditions to and execute
     * @param rowConsumer a handle for the resulting data
     * @return the result of this query
     */
    public @NonNull AlarmQueryResult execute(@NonNull DBQuery eventQuery, @Nullable Consumer<Long> rowConsumer)
        throws Exception {
        final AlarmQueryResult ret = new AlarmQueryResultImpl(true);
        long start = System.currentTimeMillis();
        // LinkedHashMap keeps the converter's row order and is keyed by row id, so queryEventData
        // can attach properties by id.
        final Map<Long, EventData> eventDataMap = new LinkedHashMap<>();

        boolean addEventData = false;

        if (log.isDebugEnabled()) {
            log.debugf(
                "(id=%s) Starting query for edge datasource with filter: %s",
                qid, filter.toString()
            );
        }

        try {
            // Event data is loaded when flag 256 is set or the filter has a PROPS condition; a
            // usable EVENTUUID condition also turns it on below.
            if (filter.getFlags().hasFlag(256) ||
                filter.getConditionFor(AlarmFilter.PROPS) != null) {
                addEventData = true;
            }

            StringCondition uuidCond = filter.getConditionFor(AlarmFilter.EVENTUUID);

            // A UUID condition replaces every other SQL clause: no time range or filter clause is
            // added in this branch. Operators other than Equal, NotEqual and Like add no clause
            // and leave addEventData unchanged.
            if (uuidCond != null) {
                Clause op = null;
                switch (uuidCond.getOperator()) {
                    case Equal -> op = eventQuery.equal("eventid", uuidCond.getValue());
                    case NotEqual -> op = eventQuery.notequal("eventid", uuidCond.getValue());
                    case Like -> op = eventQuery.like("eventid", uuidCond.getValue());
                    default -> {
                    }
                }

                if (op != null) {
                    eventQuery.addWhereClause(op);
                    addEventData = true;
                }
            } else {
                // The time range applies in all three flag cases below.
                addDateTimeCondition(eventQuery);

                // Flag 1 marks active events
                Clause flagClause = eventQuery.hasFlag("eventflags", 1);

                // With flag 1024, only active events are selected and no filter clauses go into
                // SQL. Otherwise inactive events must meet every clause group; flag 512 keeps only
                // those. With neither flag set and one priority condition, the result is flag 1
                // set OR (priority = value AND flag 1 not set).
                if (filter.getFlags().hasFlag(1024)) {
                    eventQuery.addWhereClause(flagClause);
                } else {
                    List<Clause> conditionClauses = getFilterClauses(eventQuery);
                    conditionClauses.add(eventQuery.notFlag("eventflags", 1));
                    Clause conditionsClause = new AndClause(conditionClauses.toArray(new Clause[0]));
                    if (filter.getFlags().hasFlag(512)) {
                        eventQuery.addWhereClause(conditionsClause);
                    } else {
                        eventQuery.addWhereClause(new OrClause(new Clause[]{flagClause, conditionsClause}));
                    }
                }
            }

            if (log.isTraceEnabled()) {
                log.trace(
                    String.format(
                        "(id=%s) Executing query: %s [%s]",
                        qid, eventQuery.getSql(), Arrays.toString(eventQuery.getParams())
                    )
                );
            }

            // Query the DB.
            List<List<Object>> rawQuery = eventQuery.execute(conn, false);

            // Convert result to AlarmEvents.
            AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent converter =
                new AbstractDatabaseAlarmJournal.JournalDataToAlarmEvent(
                    ((BiConsumer<Long, EventData>) eventDataMap::put)
                        .andThen((rowId, eventData) -> {
                            // Runs after eventDataMap::put, so the consumer sees each row id once
                            // its entry is stored.
                            if (rowConsumer != null) {
                                rowConsumer.accept(rowId);
                            }
                        })
                );
            // apply fills eventDataMap as a side effect while it builds the event list.
            List<AlarmEvent> tempList = converter.apply(rawQuery);


            if (addEventData) {
                if (log.isTraceEnabled()) {
                    log.trace(
                        String.format(
                            "(id=%s) Will query associated event data as part of event query.",
                            qid
                        )
                    );
                }
                // Must follow conversion, because only entries already in the map receive data.
                queryEventData(eventDataMap, eventQuery);
            }

            // Pairs map entries with list positions by index. The LinkedHashMap keeps insertion
            // order, which matches the row order of tempList.
            int index = 0;
            for (EventData ed : eventDataMap.values()) {
                String notes = ed.get(CommonAlarmProperties.Notes);
                if (notes != null) {
                    // Using event_data notes over event notes
                    tempList.set(index, new BasicAlarmEvent(tempList.get(index), notes));
                }

                index += 1;
            }

            for (AlarmEvent ae : tempList) {
                // System events skip filter.passes and are always kept. Other events are checked
                // again in memory, so the SQL only narrows the rows and the filter decides the
                // final list.
                if (!ae.getNonNull(CommonAlarmProperties.IsSystemEvent, false) &&
                    !filter.passes(ae)) {
                    if (log.isTraceEnabled()) {
                        log.trace(
                            String.format(
                                "(id=%s) Event did not pass filter: %s",
                                qid, ae
                            )
                        );
                    }
                    continue;
                }

                ret.add(ae);

                if (log.isTraceEnabled()) {
                    log.trace(
                        String.format(
                            "(id=%s) Adding event: %s",
                            qid, ae
                        )
                    );
                }
            }

        } catch (Exception e) {
            // The exception is logged at error level only when debug is on, and is always
            // rethrown.
            if (log.isDebugEnabled()) {
                log.error(
                    "(id=" + qid + ") Error executing query.",
                    e
                );
            }
            throw e;
        } finally {
            // Closes the conn field however execute ends; after queryEventData has run, that field
            // is null.
            DBUtilities.close(conn);
        }

        if (log.isDebugEnabled()) {
            log.debugf(
                "%sFinished alarm query with %d results in %s",
                log.isTraceEnabled() ? "(id=" + qid + ") " : "",
                ret.size(),
                FormatUtil.formatDurationSince(start)
            );
        }

        return ret;
    }

    /**
     * Gets a connection for this query
     *
     * @return a database connection
     */
    protected Connection getConnection() throws SQLException {
        // Called only from queryEventData, and only when conn is null.
        return DriverManager.getConnection(url);
    }

    /**
     * With isNotIn the bounds are mirrored: start becomes an upper limit and end a lower one. When
     * both are given they are ORed, so a range with start 10 and end 20 becomes eventtime <= 10 OR
     * eventtime >= 20, an exclusion.
     */
    private void addDateTimeCondition(DBQuery query) {
        DateTimeCondition dtCond = filter.getConditionFor(AlarmFilter.EVENTTIME);
        if (dtCond == null)
            return;

        Clause start;
        // Without isNotIn, start is a lower bound, using >= when inclusive and > otherwise.
        if (dtCond.isNotIn()) {
            start = dtCond.isInclusive() ? query.le("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) :
                query.lt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
        } else {
            start = dtCond.isInclusive() ? query.ge("eventtime", dtCond.getStart(), SQLType.TIMESTAMP) :
                query.gt("eventtime", dtCond.getStart(), SQLType.TIMESTAMP);
        }

        // Example with start 10, end 20, inclusive, not isNotIn: eventtime >= 10 and eventtime <=
        // 20 are added as two separate where clauses. With isNotIn and an end, start is held back
        // for the OR below. With isNotIn and no end, only eventtime <= 10 is added.
        if (dtCond.getEnd() == null || !dtCond.isNotIn()) {
            query.addWhereClause(start);
        }

        if (dtCond.getEnd() != null) {
            Clause end;

            if (dtCond.isNotIn()) {
                end = dtCond.isInclusive() ? query.ge("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) :
                    query.gt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
            } else {
                end = dtCond.isInclusive() ? query.le("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP) :
                    query.lt("eventtime", dtCond.getEnd(), SQLType.TIMESTAMP);
            }
            query.addWhereClause(dtCond.isNotIn() ? new OrClause(new Clause[]{start, end}) : end);
        }
    }

    /**
     * Builds one OR group per filter condition that is present, and the caller ANDs the groups
     * with the not-active flag. A missing condition, or one with no paths or values, adds nothing,
     * so an empty filter gives an empty list.
     */
    private List<Clause> getFilterClauses(DBQuery query) {
        List<Clause> clauses = new ArrayList<>();

        // Priority
        EnumCondition<AlarmPriority> prioCond = filter.getConditionFor(AlarmFilter.PRIORITY);
        List<Clause> subClauses = new ArrayList<>();
        if (prioCond != null && prioCond.getValues() != null) {
            for (AlarmPriority p : prioCond.getValues()) {
                subClauses.add(query.equal("priority", p.getIntValue()));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new OrClause(subClauses.toArray(new Clause[0])));
            }
        }

        // toArray copied the entries into the OrClause, so clearing the reused list leaves the
        // groups already built unchanged.
        subClauses.clear();

        // Display Path
        PathCondition<StringPath> dispPathCond = filter.getConditionFor(AlarmFilter.DISPPATH);
        if (dispPathCond != null) {
            for (PathCondition.SubPathCondition<StringPath> p : dispPathCond.getPaths()) {
                String spStr = p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new OrClause(subClauses.toArray(new Clause[0])));
            }
        }

        subClauses.clear();

        // Source
        PathCondition<QualifiedPath> igPathCond = filter.getConditionFor(AlarmFilter.SOURCE);
        if (igPathCond != null) {
            for (PathCondition.SubPathCondition<QualifiedPath> p : igPathCond.getPaths()) {
                // Source patterns get a leading "%", so any prefix before the path matches;
                // "tank*" becomes "%tank%".
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new OrClause(subClauses.toArray(new Clause[0])));
            }
        }

        subClauses.clear();

        // Source or Display Path
        SourceOrDisplayCondition sourceOrDispCond = filter.getConditionFor(AlarmFilter.SOURCE_OR_DISPPATH);
        if (sourceOrDispCond != null) {
            // Each path adds a LIKE on both source and display path, and all of them sit in one OR
            // group.
            for (PathCondition.SubPathCondition<Path> p : sourceOrDispCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
            }
            if (!subClauses.isEmpty()) {
                clauses.add(new OrClause(subClauses.toArray(new Clause[0])));
            }
        }

        subClauses.clear();

        // Display Path then Source
        DisplayThenSourceCondition dispThenSourceCond = filter.getConditionFor(AlarmFilter.DISPPATH_THEN_SOURCE);
        if (dispThenSourceCond != null) {
            // The clauses are the same as the group above with display path first; order inside an
            // OR does not change which rows match.
            for (PathCondition.SubPathCondition<Path> p : dispThenSourceCond.getPathCondition().getPaths()) {
                String spStr = "%" + p.getPath().toString().replace("*", "%");
                subClauses.add(query.like("displaypath", spStr, SQLType.VARCHAR));
                subClauses.add(query.like("source", spStr, SQLType.VARCHAR));
            }

            if (!subClauses.isEmpty()) {
                clauses.add(new OrClause(subClauses.toArray(new Clause[0])));
            }
        }

        subClauses.clear();

        return clauses;
    }

    /**
     * Loads properties for the events in eventDataMap with a second query that reuses eventQuery's
     * where clauses, so it reads data for the same events. Each row gives id, property name, data
     * type and three value columns.
     */
    private void queryEventData(
        Map<Long, EventData> eventDataMap,
        DBQuery eventQuery
    ) throws Exception {

        long start = System.currentTimeMillis();

        try {
            if (conn == null) {
                conn = getConnection();
            }

            // The join condition formats to d."id" = e."id".
            DBQuery query = new DBQuery("\"", DatabaseVendor.MYSQL)
                .setCurrentTableAlias(EVENT_DATA_ALIAS)
                .addReturnColumn("id", SQLType.INTEGER)
                .addReturnColumn("propname", SQLType.VARCHAR)
                .addReturnColumn("dtype", SQLType.INTEGER)
                .addReturnColumn("intvalue", SQLType.BIGINT)
                .addReturnColumn("floatvalue", SQLType.DOUBLE)
                .addReturnColumn("strvalue", SQLType.VARCHAR)
                .addTableJoin(
                    "alarm_event_data", "d",
                    "alarm_events", "e",
                    String.format(
                        "%s.%sid%s = %s.%sid%s",
                        EVENT_DATA_ALIAS, "\"", "\"", "e", "\"", "\""
                    )
                );

            // Reusing the where clauses makes the join keep only data rows of events the main
            // query selected.
            for (Clause clause : eventQuery.getWhereClauses()) {
                query.addWhereClause(clause);
            }

            if (log.isTraceEnabled()) {
                log.trace(
                    String.format(
                        "(id=%s) Executing event data query: %s [%s]",
                        qid, query.getSql(), Arrays.toString(query.getParams())
                    )
                );
            }


            List<List<Object>> data = query.execute(conn);

            int cnt = 0;

            // Don't want it to close
            conn = null;

            for (List<Object> row : data) {

                int col = 0;

                Long id = TypeUtilities.toLong(row.get(col++));
                String name = TypeUtilities.toString(row.get(col++));
                // col is 3 here, so data type 0 reads intvalue, 1 reads floatvalue and 2 reads
                // strvalue; any higher type gives null.
                DataTypeClass dtype = TypeUtilities.coerceGeneric(row.get(col++), DataTypeClass.class);
                // The data type selects which of the value columns holds the value
                Object value = (dtype.getIntValue() <= 2) ? row.get(col + dtype.getIntValue()) : null;

                // Names not in the well-known directory become a BasicProperty typed by the data
                // type's Java type.
                Property<?> prop = WellKnownAlarmPropertyDirectory.get(name);

                if (prop == null) {
                    prop = new BasicProperty(name, dtype.getJavaType());
                }

                // Rows whose id is not in the map are dropped, but cnt still counts them.
                EventData ed = eventDataMap.get(id);

                if (ed != null) {
                    ed.set(new PropertyValue((Property) prop, value));
                }
                cnt += 1;
            }
            if (log.isDebugEnabled()) {
                log.debug(
                    String.format(
                        "(id=%s) Loaded %d event data objects in %s",
                        qid, cnt, FormatUtil.formatDurationSince(start)
                    )
                );
            }
        } finally {
            // After a successful query conn is already null here; if an exception is thrown before
            // that, this closes the open connection.
            DBUtilities.close(conn);
        }
    }
}
