package com.garvozo.ignition.gateway.audit;

import java.util.Date;

/**
 * This interface describes an element of data within an Audit record. Each
 * implementation of a specific Audit profile will understand how to persist
 * this Audit record within a specific storage context. An AuditRecord
 * is the base of all data that gets auditing gets the ability to store.
 *
 *
 * @see AuditProfile
 * @see DefaultAuditRecord
 * @see AuditStatus
 *
 */
public interface AuditRecord {

    /**
     * @return name of who took actual auditable action.
     */
    public String getActor();

    /**
     * This can be the name of the machine the user came from, or
     * an IP address.
     *
     * @return name of the host that the actor came from.
     */
    public String getActorHost();

    /**
     * All auditable actions must declare which action categories
     * these things fall under.
     *
     * @return the action that occured, never null.
     */
    public String getAction();

    /**
     * When audit record is related to something that the user
     * did in Ignition Designer, the actionTarget will specify which
     * object was effected.
     *
     * @return name of the target that the action was focused on.
     */
    public String getActionTarget();

    /**
     * This is used to denote a value that is associated with
     * the previous field. For instance, if the user acted upon
     * an EditTag action in Designer, then the value would be
     * the name of the tag that was edited.
     *
     * @return the value associated with this auditable action.
     */
    public String getActionValue();

    /**
     * @return the state of the audit record.
     */
    public int getStatusCode();

    /**
     * @return when the audit record was created.
     */
    public Date getTimestamp();

    /**
     * @return the system that created the audit record.
     */
    public String getOriginatingSystem();

    /**
     * @return the context that created the audit record.
     */
    public int getOriginatingContext();
}
