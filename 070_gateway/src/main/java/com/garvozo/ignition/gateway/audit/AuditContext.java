package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.AuditStatus;

import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;

/**
 * A concrete implementation that provides additional insight into the context
 * of an "auditable action" - namely: <br/>
 * Who performed the action <br/>
 * What system was targeted by the action <br/>
 * What time did the action occur <br/>
 * Did the action succeed or fail
 * <p>
 * <p>
 * This class should only be thought of being used in a thread-local context. An audit action should be associated
 * with one "event" and as OS threads can be reused, it is important to clear the context from the thread when
 * an audit "event" completes <br/>
 * This can be done by calling {@link AuditManager#clearAuditContext()}
 *
 */
public final class AuditContext {
    public static final String UNKNOWN_ACTOR = "Unknown";

    /**
     * Returns a supplier rather than an instance so each call gets a fresh context stamped with
     * the time it is actually used, not the time the supplier was made. Actor and host are both
     * the "Unknown" marker and the status is GOOD.
     */
    public static Supplier<AuditContext> unknown(int scope) {
        return () -> new AuditContext(
            UNKNOWN_ACTOR,
            UNKNOWN_ACTOR,
            scope,
            new QualifiedPath(),
            new Date(),
            AuditStatus.GOOD.getRawValue());
    }

    private final String actor;
    private final String host;
    private final int scope;
    private final QualifiedPath path;
    private final Date timestamp;
    private final int statusCode;

    /**
     * Private so instances come only from unknown() or the Builder, which rejects a null actor,
     * host, path or timestamp.
     */
    private AuditContext(
        String actor,
        String host,
        int scope,
        QualifiedPath path,
        Date timestamp,
        int statusCode) {
        this.actor = actor;
        this.host = host;
        this.scope = scope;
        this.path = path;
        this.timestamp = timestamp;
        this.statusCode = statusCode;
    }

    public @NonNull String getActor() {
        return actor;
    }

    public @NonNull String getHost() {
        return host;
    }

    public int getScope() {
        return scope;
    }

    public @NonNull QualifiedPath getPath() {
        return path;
    }

    public @NonNull Date getTimestamp() {
        return timestamp;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Copies every field into a record builder; action, target and value stay unset for the caller
     * to fill. A null path becomes an empty system string instead of "null".
     */
    public AuditRecordBuilder toRecordBuilder() {
        return new AuditRecordBuilder()
            .setActor(actor)
            .setActorHost(host)
            .setOriginatingContext(scope)
            .setOriginatingSystem(Objects.toString(path, ""))
            .setTimestamp(timestamp)
            .setStatusCode(statusCode);
    }

    /**
     * Returns a builder seeded with this context's values so a caller can change a field, such as
     * the path or status, without touching this instance.
     */
    public AuditContext.Builder toContextBuilder() {
        return new AuditContext.Builder()
            .setActor(actor)
            .setHost(host)
            .setScope(scope)
            .setPath(path)
            .setTimestamp(timestamp)
            .setStatusCode(statusCode);
    }

    public static class Builder {
        private String actor;
        private String host;
        private int scope;
        private QualifiedPath path;
        private Date timestamp;
        private int status;

        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setScope(int scope) {
            this.scope = scope;
            return this;
        }

        public Builder setPath(QualifiedPath path) {
            this.path = path;
            return this;
        }

        /**
         * Passes an empty QualifiedPath to the function when no path has been set yet, so the
         * function never receives null.
         */
        public Builder extendPath(Function<QualifiedPath, QualifiedPath> pathFunction) {
            this.path = pathFunction.apply(this.path != null ? this.path : new QualifiedPath());
            return this;
        }

        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            this.status = statusCode;
            return this;
        }

        /**
         * Scope and status are ints and default to 0 if never set; only the four reference fields
         * are checked for null.
         */
        public AuditContext build() {
            Objects.requireNonNull(actor, "Null actor is not valid for an AuditContext");
            Objects.requireNonNull(host, "Null host is not valid for an AuditContext");
            Objects.requireNonNull(path, "Null path is not valid for an AuditContext");
            Objects.requireNonNull(timestamp, "Null timestamp is not valid for an AuditContext");

            return new AuditContext(
                actor,
                host,
                scope,
                path,
                timestamp,
                status);
        }
    }
}
