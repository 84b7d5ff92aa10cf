/*
 * Holds a holiday's date and whether it recurs on that date every year.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import java.util.Date;

public record HolidayConfig(
    Date date,
    boolean repeatAnnually
) {

}
