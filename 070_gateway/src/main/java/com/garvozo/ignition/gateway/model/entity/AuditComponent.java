/*
 * Reports an entity's last-modified date and who made that change.
 */
package com.garvozo.ignition.gateway.model.entity;

import java.util.Date;

public interface AuditComponent {

    Date getLastModified();

    String getLastModifiedBy();

}
