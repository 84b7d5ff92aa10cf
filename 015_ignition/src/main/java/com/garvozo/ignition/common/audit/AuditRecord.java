/*
 * Read-only view of one audit log entry: who acted, from which host, on what, with what result,
 * and when.
 */
package com.garvozo.ignition.common.audit;

import java.util.Date;

/**
 * Represents a single audit log entry.
 */
public interface AuditRecord {
    String getActor();

    String getActorHost();

    String getAction();

    String getActionTarget();

    String getActionValue();

    int getStatusCode();

    Date getTimestamp();

    String getOriginatingSystem();

    int getOriginatingContext();

}
