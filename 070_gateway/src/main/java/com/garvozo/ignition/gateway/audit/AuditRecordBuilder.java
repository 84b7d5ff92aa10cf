/*
 * Gathers the nine fields of an audit record through chained setters, then makes a
 * DefaultAuditRecord from them. AuditContext.toRecordBuilder fills in the actor, host, context,
 * system, time and status. The caller then adds the action fields before calling build.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.DefaultAuditRecord;

import java.util.Date;

/**
 * A builder can be reused. Each build makes a new record from whatever the fields hold at that
 * moment.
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
    /**
     * No field has a starting value, so an unset object field stays null and an unset int stays 0.
     */
    private Date timestamp;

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
     * Does not check any field, so a record can be built with null actions or a null timestamp.
     */
    public AuditRecord build() {
        return new DefaultAuditRecord(
            action,
            actionTarget,
            actionValue,
            actor,
            actorHost,
            originatingContext,
            originatingSystem,
            statusCode,
            timestamp);
    }
}
