/*
 * Collects audit fields through chained setters and turns them into a DefaultAuditRecord when
 * build is called.
 */
package com.garvozo.ignition.gateway.audit;

import java.util.Date;

/**
 * A field that is never set keeps its Java default: null for the strings and the timestamp, and 0
 * for the two ints. Unlike DefaultAuditRecord's short constructor, nothing is filled in, so
 * callers must set the status and timestamp themselves if they need them.
 */
public class AuditRecordBuilder {
    private String action;
    private String actionTarget;
    private String actionValue;
    private String actor;
    private String actorHost;
    private int originatingContext;
    private String originatingSystem;
    private int statusCode;
    private Date timestamp;

    public AuditRecordBuilder() {
    }

    public AuditRecordBuilder setAction(String action) {
        this.action = action;
        return this;
    }

    public AuditRecordBuilder setActionTarget(String actionTarget) {
        this.actionTarget = actionTarget;
        return this;
    }

    public AuditRecordBuilder setActionValue(String actionValue) {
        this.actionValue = actionValue;
        return this;
    }

    public AuditRecordBuilder setActor(String actor) {
        this.actor = actor;
        return this;
    }

    public AuditRecordBuilder setActorHost(String actorHost) {
        this.actorHost = actorHost;
        return this;
    }

    public AuditRecordBuilder setOriginatingContext(int originatingContext) {
        this.originatingContext = originatingContext;
        return this;
    }

    public AuditRecordBuilder setOriginatingSystem(String originatingSystem) {
        this.originatingSystem = originatingSystem;
        return this;
    }

    public AuditRecordBuilder setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public AuditRecordBuilder setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    /**
     * Each call makes a new record from the current field values. One builder can therefore be
     * changed and built again without affecting records it already returned.
     */
    public AuditRecord build() {
        AuditRecord auditRecord = new DefaultAuditRecord(action, actionTarget, actionValue, actor, actorHost, originatingContext, originatingSystem, statusCode, timestamp);

        return auditRecord;
    }
}
