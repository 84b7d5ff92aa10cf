/*
 * Holds one immutable audit entry: who acted and from which host, what action was done on which
 * target with what value, the originating system and context, a status code and a timestamp.
 * Records come either from the short constructor, for a new successful action, or from the full
 * constructor, which AuditRecordBuilder uses to set every field. They are read back through the
 * AuditRecord getters.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.util.AuditStatus;

import java.util.Date;

public class DefaultAuditRecord implements AuditRecord {
    private final String action;
    private final String actionTarget;
    private final String actionValue;
    private final String actor;
    private final String actorHost;
    private final int originatingContext;
    private final String originatingSystem;
    private final int statusCode;
    private final Date timestamp;

    /**
     * Marks a new entry as successful at the current time: the status is AuditStatus.GOOD's raw
     * value and the timestamp is a new Date. The enum is stored by its toString label, so
     * AuditAction.TagWrite becomes the string "tag write". A null action throws
     * NullPointerException here.
     */
    public DefaultAuditRecord(AuditAction action, String actionTarget, String actionValue,
        String actor, String actorHost, int originatingContext, String originatingSystem) {
        this(action.toString(), actionTarget, actionValue, actor, actorHost,
            originatingContext, originatingSystem, AuditStatus.GOOD.getRawValue(), new Date());
    }

    /**
     * Stores every value exactly as given, with no checks, so nulls and any status code pass
     * through unchanged; AuditRecordBuilder calls this constructor.
     */
    public DefaultAuditRecord(String action, String actionTarget, String actionValue,
            String actor, String actorHost, int originatingContext, String originatingSystem,
            int statusCode, Date timestamp) {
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

    public String getAction() {
        return action;
    }

    public String getActionTarget() {
        return actionTarget;
    }

    public String getActionValue() {
        return actionValue;
    }

    public String getActor() {
        return actor;
    }

    public String getActorHost() {
        return actorHost;
    }

    public int getOriginatingContext() {
        return originatingContext;
    }

    public String getOriginatingSystem() {
        return originatingSystem;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("DefaultAuditRecord["); //$NON-NLS-1$
        sb.append("action=\"").append(action).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("actionTarget=\"").append(actionTarget).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("actionValue=\"").append(actionValue).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("actor=\"").append(actor).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("actorHost=\"").append(actorHost).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("context=\"").append(originatingContext).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("system=\"").append(originatingSystem).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        // The raw int is wrapped in an AuditStatus, so the text shows that object's toString
        // instead of the bare number.
        sb.append("status=\"").append(new AuditStatus(statusCode)).append("\", "); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("timestamp=\"").append(timestamp).append("\"]"); //$NON-NLS-1$ //$NON-NLS-2$

        return sb.toString();
    }
}
