/*
 * Provides a plain serializable AuditRecord with private fields, no setters and an empty
 * package-private constructor, so its values come from deserialized data. The getters expose the
 * stored fields. upgrade copies all nine fields into the builder of the current common
 * DefaultAuditRecord, and AuditProfileData calls it when it unwraps a legacy record.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.audit.AuditRecord;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A simple implementation of AuditRecord.
 *
 * @deprecated use {@link com.garvozo.ignition.common.audit.DefaultAuditRecord}.
 */
@Deprecated(since = "8.3.0")
public final class DefaultAuditRecord implements AuditRecord, Serializable {

    /**
     * Kept at 1 so existing serialized records still match this class; changing it makes Java
     * serialization reject them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Pairs the old fully qualified class name with the current one, so stored records can be
     * mapped to this class.
     */
    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.audit.DefaultAuditRecord",
        DefaultAuditRecord.class.getName()
    );

    private String action;
    private String actionTarget;
    private String actionValue;
    private String actor;
    private String actorHost;
    private int originatingContext;
    private String originatingSystem;
    private int statusCode;
    /**
     * Passed unchanged to the builder in upgrade, with no copy made here.
     */
    private Date timestamp;

    /**
     * Leaves every field at its default: null for references, zero for the two ints.
     */
    DefaultAuditRecord() {}

    @Override
    public String getActor() {
        return actor;
    }

    @Override
    public String getActorHost() {
        return actorHost;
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
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getOriginatingSystem() {
        return originatingSystem;
    }

    @Override
    public int getOriginatingContext() {
        return originatingContext;
    }

    /**
     * Copies each of the nine fields one to one, with no defaults or checks applied in this
     * method.
     */
    com.garvozo.ignition.common.audit.DefaultAuditRecord upgrade() {
        return com.garvozo.ignition.common.audit.DefaultAuditRecord.newBuilder()
            .actor(actor)
            .actorHost(actorHost)
            .action(action)
            .actionTarget(actionTarget)
            .actionValue(actionValue)
            .statusCode(statusCode)
            .timestamp(timestamp)
            .originatingSystem(originatingSystem)
            .originatingContext(originatingContext)
            .build();
    }
}
