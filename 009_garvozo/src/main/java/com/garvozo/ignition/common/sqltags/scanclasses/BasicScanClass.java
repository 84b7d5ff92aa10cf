/*
 * Holds a mutable scan class whose settings are boxed values, so null can mean a setting was never
 * set. copy overwrites every field from another ScanClass, and the setters change fields one at a
 * time. Every field except execFlags starts as null.
 */
package com.garvozo.ignition.common.sqltags.scanclasses;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.util.Flags;

public class BasicScanClass implements ScanClass {

    public static final int DEFAULT_STALE_TIMEOUT = 10000;

    String name;
    Integer loRate;
    Integer hiRate;
    String drivingTagPath;

    ScanClassComparison comparisonMode;
    Double compareValue;

    ScanClassMode mode;

    Integer staleTimeout;
    Integer writeTimeout;
    /**
     * Starts as an empty flag set, so getExecutionFlags returns non-null until copy or the setter
     * replaces it.
     */
    Flags execFlags = new Flags(0);

    public BasicScanClass(String name) {
        this.name = name;
    }

    /**
     * Assigns each field from the getters of sc, including the Flags reference as returned. Unlike
     * setExecutionFlags, this does not replace a null flags value.
     */
    public void copy(ScanClass sc) {
        name = sc.getName();
        loRate = sc.getLoRate();
        hiRate = sc.getHiRate();
        drivingTagPath = sc.getDrivingTagPath();
        comparisonMode = sc.getCompareMode();
        compareValue = sc.getCompareValue();
        mode = sc.getMode();
        staleTimeout = sc.getStaleTimeout();
        writeTimeout = sc.getWriteTimeout();
        execFlags = sc.getExecutionFlags();
    }

    @Override
    public ScanClassComparison getCompareMode() {
        return comparisonMode;
    }

    @Override
    public Integer getStaleTimeout() {
        return staleTimeout;
    }

    public void setStaleTimeout(Integer i) {
        staleTimeout = i;
    }

    @Override
    public Integer getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(Integer writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public void setCompareMode(ScanClassComparison value) {
        this.comparisonMode = value;
    }

    @Override
    public Double getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(Double compareValue) {
        this.compareValue = compareValue;
    }

    @Override
    public String getDrivingTagPath() {
        return drivingTagPath;
    }

    public void setDrivingTagPath(String drivingTagPath) {
        this.drivingTagPath = drivingTagPath;
    }

    @Override
    public Integer getHiRate() {
        return hiRate;
    }

    public void setHiRate(Integer hiRate) {
        this.hiRate = hiRate;
    }

    @Override
    public Integer getLoRate() {
        return loRate;
    }

    public void setLoRate(Integer loRate) {
        this.loRate = loRate;
    }

    @Override
    public ScanClassMode getMode() {
        return mode;
    }

    public void setMode(ScanClassMode mode) {
        this.mode = mode;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Flags getExecutionFlags() {
        return execFlags;
    }

    public void setExecutionFlags(Flags execFlags) {
        // A null argument becomes an empty Flags(0), so callers can test flags without checking
        // for null.
        this.execFlags = execFlags != null ? execFlags : new Flags(0);
    }

    @Override
    public String toString() {
        // Shows only the name and mode; for example, name "Fast" with mode Direct gives
        // ScanClass["Fast", Direct], and an unset mode prints as null.
        return "ScanClass[\"" + name + "\", " + mode + "]";
    }
}
