/*
 * Holds one schedule adjustment window for an internal user; a null availability becomes false,
 * and neither date is checked.
 */
package com.garvozo.ignition.gateway.authentication.resources;

import java.util.Date;

/**
 * Parent: InternalUserResource
 */
public record InternalScheduleAdjustmentResource(Date startDate, Date endDate, Boolean available, String note) {

    public InternalScheduleAdjustmentResource {
        if (available == null) available = false;
    }
}
