/*
 * Defines an audit store: records go in one at a time through audit and are read back with a
 * filtered query. The startup, shutdown, rename and delete hooks all have defaults that do nothing
 * or return false. The streaming query takes a QueryRequest made by its builder and passes each
 * match to a QueryStreamHandler. By default it runs the list query and replays the result.
 * QueryAuditRecordBuilder turns one database row into an AuditRecord.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface AuditProfile {

    default void startup() throws Exception {}

    default void shutdown() {}

    /**
     * Each call takes one finished record, such as one built by AuditRecordBuilder.
     */
    void audit(AuditRecord auditRecord);

    /**
     * Every filter may be null. How a null filter or a null time bound limits the search is left
     * to each implementation.
     */
    List<AuditRecord> query(
        @Nullable String actorFilter,
        @Nullable String actionFilter,
        @Nullable String actionTargetFilter,
        @Nullable String actionValueFilter,
        @Nullable Date startTime,
        @Nullable Date endTime,
        @Nullable String systemFilter,
        @Nullable Integer contextFilter) throws Exception;

    /**
     * Building off {@link #query}, this allows for large search results to be streamed via
     * a {@link QueryStreamHandler} to allow us to request individual entries and append them to
     * an outputstream as opposed to keeping a ton of entries in mem.
     */
    default void query(QueryRequest request, QueryStreamHandler stream) throws Exception {
        // Unpacks the request into the eight filter arguments of the list query, so every match is
        // loaded into memory before the first one reaches the stream.
        var records = query(
            request.actorFilter(),
            request.actionFilter(),
            request.actionTargetFilter(),
            request.actionValueFilter(),
            request.startTime(),
            request.endTime(),
            request.systemFilter(),
            request.contextFilter());
        // The handler gets the records one call at a time, in the order the list query returned
        // them.
        records.forEach(stream::handleRecord);
        // Both counts are the list size because the whole result is already loaded. For example,
        // 25 matches report (25, 25).
        stream.onAfterRecords(records.size(), records.size());
    }

    /**
     * Returns false unless an implementation overrides it. It is marked for removal.
     */
    @Deprecated(since = "8.3.5", forRemoval = true)
    default boolean supportsStreaming() {
        return false;
    }

    /**
     * Returns false unless an implementation overrides it. The caller decides what a false result
     * means.
     */
    default boolean handleNameChange(String newName) {
        return false;
    }

    /**
     * Does nothing by default.
     */
    default void handleResourceDeleted() {}


    /*----------------------------------------*/
    /* Streaming Query API */

    class QueryRequest {
        /**
         * Every field is final and may be null. A field the builder never set stays null.
         */
        private final @Nullable String actorFilter;
        private final @Nullable String actionFilter;
        private final @Nullable String actionTargetFilter;
        private final @Nullable String actionValueFilter;
        private final @Nullable Date startTime;
        private final @Nullable Date endTime;
        private final @Nullable String systemFilter;
        private final @Nullable Integer contextFilter;
        private final @Nullable Integer limit;

        /**
         * Private, so a request can only be made through Builder.build.
         */
        private QueryRequest(
            @Nullable String actorFilter,
            @Nullable String actionFilter,
            @Nullable String actionTargetFilter,
            @Nullable String actionValueFilter,
            @Nullable Date startTime,
            @Nullable Date endTime,
            @Nullable String systemFilter,
            @Nullable Integer contextFilter,
            @Nullable Integer limit) {
            this.actorFilter = actorFilter;
            this.actionFilter = actionFilter;
            this.actionTargetFilter = actionTargetFilter;
            this.actionValueFilter = actionValueFilter;
            this.startTime = startTime;
            this.endTime = endTime;
            this.systemFilter = systemFilter;
            this.contextFilter = contextFilter;
            this.limit = limit;
        }

        /**
         * Each call returns a new builder with every field unset.
         */
        public static Builder builder() {
            return new Builder();
        }

        public @Nullable String actorFilter() {
            return actorFilter;
        }

        public @Nullable String actionFilter() {
            return actionFilter;
        }

        public @Nullable String actionTargetFilter() {
            return actionTargetFilter;
        }

        public @Nullable String actionValueFilter() {
            return actionValueFilter;
        }

        public @Nullable Date startTime() {
            return startTime;
        }

        public @Nullable Date endTime() {
            return endTime;
        }

        public @Nullable String systemFilter() {
            return systemFilter;
        }

        public @Nullable Integer contextFilter() {
            return contextFilter;
        }

        public @Nullable Integer limit() {
            return limit;
        }

        /**
         * Each setter replaces the earlier value, so the last call wins. build can be called again
         * to make another request with the same values.
         */
        public static class Builder {
            private @Nullable String actorFilter = null;
            private @Nullable String actionFilter = null;
            private @Nullable String actionTargetFilter = null;
            private @Nullable String actionValueFilter = null;
            private @Nullable Date startTime = null;
            private @Nullable Date endTime = null;
            private @Nullable String systemFilter = null;
            private @Nullable Integer contextFilter = null;
            private @Nullable Integer limit = null;

            private Builder() {}

            public Builder setActorFilter(@Nullable String actorFilter) {
                this.actorFilter = actorFilter;
                return this;
            }

            public Builder setActionFilter(@Nullable String actionFilter) {
                this.actionFilter = actionFilter;
                return this;
            }

            public Builder setActionTargetFilter(@Nullable String actionTargetFilter) {
                this.actionTargetFilter = actionTargetFilter;
                return this;
            }

            public Builder setActionValueFilter(@Nullable String actionValueFilter) {
                this.actionValueFilter = actionValueFilter;
                return this;
            }

            public Builder setStartTime(@Nullable Date startTime) {
                this.startTime = startTime;
                return this;
            }

            public Builder setEndTime(@Nullable Date endTime) {
                this.endTime = endTime;
                return this;
            }

            public Builder setSystemFilter(@Nullable String systemFilter) {
                this.systemFilter = systemFilter;
                return this;
            }

            public Builder setContextFilter(@Nullable Integer contextFilter) {
                this.contextFilter = contextFilter;
                return this;
            }

            public Builder setLimit(@Nullable Integer limit) {
                this.limit = limit;
                return this;
            }

            public QueryRequest build() {
                return new QueryRequest(
                    actorFilter,
                    actionFilter,
                    actionTargetFilter,
                    actionValueFilter,
                    startTime,
                    endTime,
                    systemFilter,
                    contextFilter,
                    limit);
            }
        }
    }

    /**
     * In the default streaming query, handleRecord runs once for each record, and onAfterRecords
     * then runs once.
     */
    interface QueryStreamHandler {
        void handleRecord(AuditRecord record);

        void onAfterRecords(int recordCount, int totalCount);
    }

    /**
     * Reads columns by position, so the SQL query must select, in this order: time, actor, actor
     * host, action, action target, action value, status code, system and originating context.
     */
    class QueryAuditRecordBuilder implements DBQuery.RowToObject<AuditRecord> {
        @Override
        public AuditRecord createObject(int rowIndex, ResultSet rs) throws SQLException {
            // JDBC returns a java.sql.Timestamp here, which is a subclass of Date.
            Date occurredAt = rs.getTimestamp(1);
            String actor = rs.getString(2);
            String actorHost = rs.getString(3);
            String handler = rs.getString(4); //What Type of Action
            String auditAction = rs.getString(5); //Action Target
            String auditValue = rs.getString(6); //Action Value
            // For a SQL NULL, getInt returns 0, so a missing status code or context becomes 0.
            int statusCode = rs.getInt(7);
            String system = rs.getString(8);
            int originatingContext = rs.getInt(9);

            // The constructor takes its arguments in a different order from the columns: action
            // first and time last, the same order that AuditRecordBuilder.build uses.
            return new DefaultAuditRecord(
                handler,
                auditAction,
                auditValue,
                actor,
                actorHost,
                originatingContext,
                system,
                statusCode,
                occurredAt);
        }
    }
}
