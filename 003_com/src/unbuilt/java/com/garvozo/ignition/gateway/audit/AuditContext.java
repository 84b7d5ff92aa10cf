package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.AuditStatus;

import java.util.Date;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * An AuditContext is a stateful object that can be used to
 * "build up" data for later use in an AuditRecord. This
 * represents metadata shared between multiple records from the
 * same request.
 *
 * As context is added, create a new AuditContext using the builder.
 */
public final class AuditContext {
    public static final String UNKNOWN_ACTOR = "Unknown";

    /**
     * A Supplier, so each get() builds a new context stamped with the current time: actor and host
     * "Unknown", scope 0, empty path, GOOD status.
     */
    public static final Supplier<AuditContext> UNKNOWN =
        () -> new AuditContext(UNKNOWN_ACTOR, UNKNOWN_ACTOR, 0, new QualifiedPath(), new Date(), AuditStatus.GOOD.getRawValue());


    private final String actor;
    private final String host;
    private final int scope;
    private final QualifiedPath path;
    private final Date timestamp;
    private final int statusCode;



    /**
     * Instances come only from the Builder or UNKNOWN. The path and timestamp are stored as given,
     * not copied.
     */
    private AuditContext(String actor, String host, int scope, QualifiedPath path, Date timestamp, int statusCode) {
        this.actor = actor;
        this.host = host;
        this.scope = scope;
        this.path = path;
        this.timestamp = timestamp;
        this.statusCode = statusCode;
    }

    /**
     * Get the user who initiated this action.
     *
     * @return the username of the acting user.
     */
    @Nonnull
    public String getActor() {
        return actor;
    }

    /**
     * Get the host from which this action was initiated, if known.
     *
     * @return the host string.
     */
    @Nonnull
    public String getHost() {
        return host;
    }

    /**
     * Get the scope where this action originated.
     *
     * @return the project scope integer value.
     */
    public int getScope() {
        return scope;
    }

    /**
     * Get the "path" where this action originated.
     *
     * @return a {@link QualifiedPath} representing the full path of the
     *         affected resource.
     */
    @Nonnull
    public QualifiedPath getPath() {
        return path;
    }

    /**
     * Get the timestamp of this action's reported execution.
     *
     *
     * @return a {@link Date} object representing the time of this action
     */
    @Nonnull
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Get the status code of this action's execution, if available.
     *
     * @return the status code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Create an initialized {@link AuditRecordBuilder} from this {@code AuditContext}. Further details
     * can be added to the resulting builder before an {@link AuditRecord} is created.
     *
     * @return a new {@link AuditRecordBuilder}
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
     * A {@code Builder} is used to construct {@link AuditContext} instances.
     */
    public static class Builder {

        private String actor;
        private String host;
        private int scope;
        private QualifiedPath path;
        private Date timestamp;
        private int status;

        /**
         * Set the actor on the associated {@code AuditContext}
         *
         * @param actor the name of the user who took this action
         * @return this builder
         */
        public Builder setActor(String actor) {
            this.actor = actor;
            return this;
        }

        /**
         * Set the originating host on the associated {@code AuditContext}
         *
         * @param host the string of host identification
         * @return this builder
         */
        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        /**
         * Set the originating scope on the associated {@code AuditContext}
         *
         * @param scope the scope where this action was initiated
         * @return this builder
         */
        public Builder setScope(int scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Set the originating {@link QualifiedPath} on the associated {@code AuditContext}
         *
         * @param path the qualified path to the resource where this action was initiated
         * @return this builder
         */
        public Builder setPath(QualifiedPath path) {
            this.path = path;
            return this;
        }

        /**
         * Modify the path being built into the resulting {@code AuditContext}, if one has
         * already been set, or start with a new {@code QualifiedPath}.
         *
         * @param pathFunction a function which will return the extended path.
         * @return this builder
         */
        public Builder extendPath(Function<QualifiedPath, QualifiedPath> pathFunction) {
            // With no path set yet, the function starts from an empty QualifiedPath, so it never
            // receives null. Its result replaces the path; a null result is rejected later by
            // build().
            this.path = pathFunction.apply(path != null ? path : new QualifiedPath());
            return this;
        }

        /**
         * Set the timestamp on the associated {@code AuditContext}
         *
         * @param timestamp the timestamp of this action
         * @return this builder
         */
        public Builder setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Set the status on the associated {@code AuditContext}
         *
         * @param statusCode the status code for this action
         * @return this builder
         */
        public Builder setStatusCode(int statusCode) {
            this.status = statusCode;
            return this;
        }

        /**
         * Build the {@link AuditContext} instance with the previously set parameters.
         * Actor, host, path, and timestamp must be non-null, and will result in a
         * {@code NullPointerException} if null.
         *
         * @return an initialized {@link AuditContext}
         */
        public AuditContext build() {
            // The checks run in this order, so the first null field decides the exception message.
            // Scope and status are ints and need no check.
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
                status
            );
        }
    }
}
