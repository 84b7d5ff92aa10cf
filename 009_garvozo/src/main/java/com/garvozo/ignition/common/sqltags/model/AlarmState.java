/*
 * Holds one alarm state's settings: a name, severity, low and high limits, a time deadband with
 * its units, two tag paths and seven boolean options packed into one int of bit flags. setFlag
 * sets or clears a bit and the is* methods test it. The Integer setters turn stored ordinals back
 * into enums. clone goes through the copy constructor, and equals compares every field.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.TimeUnits;

import java.io.Serializable;

/**
 * A configuration describing an alarm state: its limits, severity, time deadband and flags.
 */
public class AlarmState implements Serializable, Cloneable {

    /**
     * Each option has its own bit (1, 2, 4 up to 64), so any mix of them fits in flags and the
     * values must stay distinct powers of two.
     */
    private static final int FLAG_LO_EXCL = 1;
    private static final int FLAG_LO_INF = 2;
    private static final int FLAG_HI_EXCL = 4;
    private static final int FLAG_HI_INF = 8;
    private static final int FLAG_ANY_CHANGE = 16;
    private static final int FLAG_LO_DRIVEN = 32;
    private static final int FLAG_HI_DRIVEN = 64;

    String name;
    AlertSeverity severity;
    double timeDeadband;
    TimeUnits timeDeadbandUnits;
    double loLimit, hiLimit;
    int flags;
    String loTagPath;
    String hiTagPath;

    /**
     * Leaves name, severity and units null and every number zero, unlike the named constructor.
     */
    public AlarmState() {
    }

    /**
     * Defaults to Low severity, seconds for the deadband, and limits from 0 to 1 with no flags
     * set.
     */
    public AlarmState(String name) {
        this.name = name;
        severity = AlertSeverity.Low;
        timeDeadbandUnits = TimeUnits.SEC;
        loLimit = 0;
        hiLimit = 1;
    }

    /**
     * Copies all nine fields one by one; a field added to the class must be added here too, or
     * clone will drop it.
     */
    public AlarmState(AlarmState copy) {
        this.name = copy.name;
        this.severity = copy.severity;
        this.timeDeadband = copy.timeDeadband;
        this.timeDeadbandUnits = copy.timeDeadbandUnits;
        this.loLimit = copy.loLimit;
        this.hiLimit = copy.hiLimit;
        this.flags = copy.flags;
        this.loTagPath = copy.loTagPath;
        this.hiTagPath = copy.hiTagPath;
    }

    @Override
    public AlarmState clone() {
        return new AlarmState(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when all nine fields match under TypeUtilities.equals; anything that is not
        // an AlarmState is never equal.
        if (obj instanceof AlarmState) {
            AlarmState that = (AlarmState) obj;
            boolean ret = true;
            ret &= TypeUtilities.equals(this.name, that.name);
            ret &= TypeUtilities.equals(this.severity, that.severity);
            ret &= TypeUtilities.equals(this.timeDeadband, that.timeDeadband);
            ret &= TypeUtilities.equals(this.timeDeadbandUnits, that.timeDeadbandUnits);
            ret &= TypeUtilities.equals(this.loLimit, that.loLimit);
            ret &= TypeUtilities.equals(this.hiLimit, that.hiLimit);
            ret &= TypeUtilities.equals(this.flags, that.flags);
            ret &= TypeUtilities.equals(this.loTagPath, that.loTagPath);
            ret &= TypeUtilities.equals(this.hiTagPath, that.hiTagPath);
            return ret;
        }
        return false;
    }

    /**
     * OR sets the bit and AND with its complement clears it, leaving the other bits alone: from 0,
     * setLoExclusive(true) then setHiInfinite(true) give 1|8 = 9, and setLoExclusive(false) then
     * gives 8.
     */
    private void setFlag(int flag, boolean set) {
        if (set)
            flags |= flag;
        else
            flags &= ~flag;
    }

    public void setLoExclusive(boolean b) {
        setFlag(FLAG_LO_EXCL, b);
    }

    public void setLoInfinite(boolean b) {
        setFlag(FLAG_LO_INF, b);
    }

    public void setHiExclusive(boolean b) {
        setFlag(FLAG_HI_EXCL, b);
    }

    public void setHiInfinite(boolean b) {
        setFlag(FLAG_HI_INF, b);
    }

    public void setAnyChange(boolean b) {
        setFlag(FLAG_ANY_CHANGE, b);
    }

    public void setLoDriven(boolean b) {
        setFlag(FLAG_LO_DRIVEN, b);
    }

    public void setHiDriven(boolean b) {
        setFlag(FLAG_HI_DRIVEN, b);
    }

    public boolean isLoExclusive() {
        return (flags & FLAG_LO_EXCL) == FLAG_LO_EXCL;
    }

    public boolean isLoInfinite() {
        return (flags & FLAG_LO_INF) == FLAG_LO_INF;
    }

    public boolean isHiExclusive() {
        return (flags & FLAG_HI_EXCL) == FLAG_HI_EXCL;
    }

    public boolean isHiInfinite() {
        return (flags & FLAG_HI_INF) == FLAG_HI_INF;
    }

    public boolean isAnyChange() {
        return (flags & FLAG_ANY_CHANGE) == FLAG_ANY_CHANGE;
    }

    public boolean isLoDriven() {
        return (flags & FLAG_LO_DRIVEN) == FLAG_LO_DRIVEN;
    }

    public boolean isHiDriven() {
        return (flags & FLAG_HI_DRIVEN) == FLAG_HI_DRIVEN;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AlertSeverity getSeverity() {
        return severity;
    }

    public double getTimeDeadband() {
        return timeDeadband;
    }

    public void setTimeDeadband(double timeDeadband) {
        this.timeDeadband = timeDeadband;
    }

    public TimeUnits getTimeDeadbandUnits() {
        return timeDeadbandUnits;
    }

    public void setTimeDeadbandUnits(TimeUnits value) {
        this.timeDeadbandUnits = value;
    }

    public void setTimeDeadbandUnits(Integer value) {
        // The Integer is a TimeUnits ordinal and must be in range; null falls back to SEC.
        setTimeDeadbandUnits(value == null ? TimeUnits.SEC : TimeUnits.values()[value]);
    }

    public void setSeverity(AlertSeverity severity) {
        this.severity = severity;
    }

    public void setSeverity(Integer severity) {
        // getAlertSeverity clamps the number, so null or -3 give Low, 2 gives Medium and 9 gives
        // High.
        setSeverity(AlertSeverity.getAlertSeverity(severity));
    }

    public double getLoLimit() {
        return loLimit;
    }

    public void setLoLimit(double loLimit) {
        this.loLimit = loLimit;
    }

    public double getHiLimit() {
        return hiLimit;
    }

    public void setHiLimit(double hiLimit) {
        this.hiLimit = hiLimit;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces every bit at once, so a caller must pass the full combined mask.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    public String getLoTagPath() {
        return loTagPath;
    }

    public void setLoTagPath(String loTagPath) {
        this.loTagPath = loTagPath;
    }

    public String getHiTagPath() {
        return hiTagPath;
    }

    public void setHiTagPath(String hiTagPath) {
        this.hiTagPath = hiTagPath;
    }
}
