/*
 * Holds one internal role with its UUID, name, optional description and audit dates.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import java.util.Date;

public record InternalRoleResource(String uuid, String rolename, String description, Date createdDate, Date lastModifiedDate) {

    /**
     * Checks run in order and the first null throws, so a role missing both UUID and name reports
     * only the UUID.
     */
    public InternalRoleResource {
        if (uuid == null) {
            throw new IllegalArgumentException("UUID is mandatory.");
        } else if (rolename == null) {
            throw new IllegalArgumentException("Role name is mandatory.");
        } else if (createdDate == null) {
            throw new IllegalArgumentException("Created date is mandatory.");
        } else if (lastModifiedDate == null) {
            throw new IllegalArgumentException("Last modified date is mandatory.");
        }
    }
}
