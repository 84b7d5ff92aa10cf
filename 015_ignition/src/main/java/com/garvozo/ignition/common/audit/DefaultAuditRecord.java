/*
 * Audit entry holding nine final values, set once through a constructor or the fluent builder. The
 * short constructor takes an AuditAction and stores its text label. It also sets the good status
 * and stamps the current time. The full constructor takes every field as given. Equality and hash
 * code cover all nine fields, so two records made at different instants are unequal even when
 * everything else matches.
 */
package com.garvozo.ignition.common.audit;

import com.garvozo.ignition.common.util.AuditStatus;

import java.util.Date;
import java.util.Objects;

public class DefaultAuditRecord implements AuditRecord {
    /**
     * Stored as text rather than as an AuditAction, so the builder and the full constructor can
     * record labels outside that enum.
     */
    private final String action;
    private final String actionTarget;
    private final String actionValue;
    private final String actor;
    private final String actorHost;
    /**
     * Context and status are kept as raw integers. Only toString turns the status into a label.
     */
    private final int originatingContext;
    private final String originatingSystem;
    private final int statusCode;
    /**
     * Holds the very Date object passed in, and getTimestamp returns that same object.
     */
    private final Date timestamp;

    public DefaultAuditRecord(AuditAction action, String actionTarget, String actionValue, String actor, String actorHost, int originatingContext, String originatingSystem) {
        // For example AuditAction.TagWrite is stored as "tag write", with the good status's raw
        // code and the moment of construction as its timestamp.
        this(action.toString(), actionTarget, actionValue, actor, actorHost, originatingContext, originatingSystem, AuditStatus.GOOD.getRawValue(), new Date());
    }

    /**
     * No argument is checked, so nulls pass straight into the fields.
     */
    public DefaultAuditRecord(String action, String actionTarget, String actionValue, String actor, String actorHost, int originatingContext, String originatingSystem, int statusCode, Date timestamp) {
        this.action = action;
        this.actionTarget = actionTarget;
        this.actionValue = actionValue;
        this.actor = actor;
        this.actorHost = actorHost;
        this.originatingContext = originatingContext;
        this.originatingSystem = originatingSystem;
        this.statusCode = statusCode;
        this.timestamp = timestamp;
    }

    @Override
    public String getAction() {
        return action;
    }

    @Override
    public String getActionTarget() {
        return actionTarget;
    }

    @Override
    public String getActionValue() {
        return actionValue;
    }

    @Override
    public String getActor() {
        return actor;
    }

    @Override
    public String getActorHost() {
        return actorHost;
    }

    @Override
    public int getOriginatingContext() {
        return originatingContext;
    }

    @Override
    public String getOriginatingSystem() {
        return originatingSystem;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Starts a builder whose fields are all unset.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // Shows the status as AuditStatus text rather than the raw code, while the context stays a
        // number.
        return "DefaultAuditRecord[" +
                "action=\"" + action + "\", " +
                "actionTarget=\"" + actionTarget + "\", " +
                "actionValue=\"" + actionValue + "\", " +
                "actor=\"" + actor + "\", " +
                "actorHost=\"" + actorHost + "\", " +
                "context=\"" + originatingContext + "\", " +
                "system=\"" + originatingSystem + "\", " +
                "status=\"" + new AuditStatus(statusCode) + "\", " +
                "timestamp=\"" + timestamp + "\"" +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses instanceof, so a subclass instance can compare equal when all nine fields match.
        if (!(o instanceof DefaultAuditRecord)) {
            return false;
        }

        DefaultAuditRecord that = (DefaultAuditRecord) o;
        // The integer fields are compared first. The object fields use Objects.equals, so a null
        // matches a null.
        return getOriginatingContext() == that.getOriginatingContext() &&
                getStatusCode() == that.getStatusCode() &&
                Objects.equals(getAction(), that.getAction()) &&
                Objects.equals(getActionTarget(), that.getActionTarget()) &&
                Objects.equals(getActionValue(), that.getActionValue()) &&
                Objects.equals(getActor(), that.getActor()) &&
                Objects.equals(getActorHost(), that.getActorHost()) &&
                Objects.equals(getOriginatingSystem(), that.getOriginatingSystem()) &&
                Objects.equals(getTimestamp(), that.getTimestamp());
    }

    @Override
    public int hashCode() {
        // Covers the same nine fields as equals, so equal records always hash alike.
        return Objects.hash(getAction(), getActionTarget(), getActionValue(), getActor(), getActorHost(), getOriginatingContext(), getOriginatingSystem(), getStatusCode(), getTimestamp());
    }

    /**
     * Collects fields in any order and hands them to the full constructor. Unset strings and the
     * timestamp stay null, and unset integers stay zero. No default status or time is filled in.
     * Each setter returns this for chaining.
     */
    public static class Builder {
        protected String action;
        protected String actionTarget;
        protected String actionValue;
        protected String actor;
        protected String actorHost;
        protected int originatingContext;
        protected String originatingSystem;
        protected int statusCode;
        protected Date timestamp;

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder actionTarget(String actionTarget) {
            this.actionTarget = actionTarget;
            return this;
        }

        public Builder actionValue(String actionValue) {
            this.actionValue = actionValue;
            return this;
        }

        public Builder actor(String actor) {
            this.actor = actor;
            return this;
        }

        public Builder actorHost(String actorHost) {
            this.actorHost = actorHost;
            return this;
        }

        public Builder originatingContext(int originatingContext) {
            this.originatingContext = originatingContext;
            return this;
        }

        public Builder originatingSystem(String originatingSystem) {
            this.originatingSystem = originatingSystem;
            return this;
        }

        public Builder statusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder timestamp(Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Can be called more than once. Each call makes a new record from the current field
         * values, so one builder can produce several records.
         */
        public DefaultAuditRecord build() {
            return new DefaultAuditRecord(action, actionTarget, actionValue, actor, actorHost, originatingContext, originatingSystem, statusCode, timestamp);
        }
    }
}
