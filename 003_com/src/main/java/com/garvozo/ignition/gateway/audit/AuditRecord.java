/*
 * One serializable audit entry: who acted and from which host, what action hit which target with
 * what value, plus the outcome status, time and origin.
 */
package com.garvozo.ignition.gateway.audit;

import java.io.Serializable;
import java.util.Date;

public interface AuditRecord extends Serializable
{
    String getActor();

    String getActorHost();

    String getAction();

    String getActionTarget();

    String getActionValue();

    int getStatusCode();

    Date getTimestamp();

    String  getOriginatingSystem();


    int     getOriginatingContext();

}
