/*
 * Turns a decoded holiday resource into a year, month and day in the system time zone plus a
 * HolidayModel, and tests whether a given date falls on that holiday.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.HolidayModel;
import com.garvozo.ignition.gateway.config.DecodedResource;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class Holiday {

    final int year;
    final int month;
    final int day;
    final boolean annual;
    final HolidayModel model;

    Holiday(DecodedResource<HolidayConfig> res) {
        annual = res.config().repeatAnnually();

        // Calendar fields are taken in the system default zone, so the day stored here depends on
        // the zone the gateway runs in.
        ZonedDateTime date = ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(res.config().date().getTime()),
            ZoneId.systemDefault());
        year = date.getYear();
        month = date.getMonthValue();
        day = date.getDayOfMonth();
        model = new HolidayModel(res.name(), res.config().date(), res.config().repeatAnnually());
    }

    public HolidayModel getModel() {
        return model;
    }

    /**
     * Compares against the fields of the date in its own zone. An annual holiday on 25 Dec matches
     * 25 Dec of any year; a one-time holiday matches only in its own year.
     */
    public boolean sameDay(ZonedDateTime date) {
        boolean ret = true;
        // only one-time holidays are bound to their year
        if (!annual) {
            ret = year == date.getYear();
        }
        ret &= month == date.getMonthValue();
        ret &= day == date.getDayOfMonth();
        return ret;
    }
}
