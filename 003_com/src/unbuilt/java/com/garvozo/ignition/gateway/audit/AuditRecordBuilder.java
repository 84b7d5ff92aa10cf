package com.garvozo.ignition.gateway.audit;

import java.util.Date;

/**
 * An {@code AuditRecordBuilder} allows the flexible, structured creation of {@link AuditRecord} instances.
 * <p>
 * This class uses the builder pattern to allow a record to be populated using the builder's
 * {@code set*} methods, and created using {@link #build()}. Populating these fields is best
 * accomplished by first obtaining an {@link AuditContext}, for example from
 * {@link AuditManager#getAuditContext()}:
 *
 * <pre>{@code
 *       AuditContext ctx = auditManager.getAuditContext()
 *                                      .orElse(AuditContext.UNKNOWN.get());
 *       AuditRecord record = ctx.toRecordBuilder()
 *          .setAction("Updated")
 *          .setActionTarget(path)
 *          .setActionValue(newValue)
 *          .build();
 *
 * }</pre>
 */
public class AuditRecordBuilder {

    /**
     * Fields never set stay null, or 0 for the two ints. build() checks nothing, so unlike
     * AuditContext.Builder it can produce records holding nulls.
     */
    private String action;
    private String actionTarget;
    private String actionValue;
    private String actor;
    private String actorHost;
    private int originatingContext;
    private String originatingSystem;
    private int statusCode;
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
     * Build the {@link AuditRecord} instance from the fields of this {@code AuditRecordBuilder}. Records built
     * in this manner are not persisted when they are created.
     *
     * @return a built {@link AuditRecord}.
     */
    public AuditRecord build() {
        // Each call creates a new record from the current values, so one builder can serve several
        // records that differ only in action or target. Several String arguments sit next to each
        // other, so a swap here would still compile.
        return new DefaultAuditRecord(action, actionTarget, actionValue, actor, actorHost,
            originatingContext, originatingSystem, statusCode, timestamp);
    }



}
