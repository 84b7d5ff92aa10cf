/*
 * Stores serializable scan class settings with defaults: Direct mode, both rates at 1000, Equal
 * comparison and a stale timeout of 10000. toBase64String and fromBase64String round-trip an
 * instance through Java serialization as text. The rates and the compare value are primitives, so
 * the boxed interface setters and the copy constructor unbox them. The OPC mode and one-shot
 * options live as bits in execFlags and are marked @Transient.
 */
package com.garvozo.ignition.common.sqltags.scanclasses;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.types.OPCSubscriptionMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.xmlserialization.Transient;

import java.io.IOException;
import java.io.Serializable;

public class ScanClassDefinition implements ScanClass, Serializable {

    public static final int DEFAULT_RATE = 1000;
    public static final int DEFAULT_HISTORICAL_RATE = 10000;

    public static final String DEFAULT_NAME = "Default";
    public static final String DEFAULT_HISTORICAL_NAME = "Default Historical";
    
    private static final long serialVersionUID = 1L;

    String name = "New Scanclass";
    ScanClassMode mode = ScanClassMode.Direct;

    /**
     * Primitive fields mean setLoRate and setHiRate throw NullPointerException when passed null.
     */
    int loRate = DEFAULT_RATE;
    int hiRate = DEFAULT_RATE;

    String drivingTagPath = "";
    ScanClassComparison comparison = ScanClassComparison.Equal;
    /**
     * As a primitive, this field makes setCompareValue(null) throw NullPointerException on
     * unboxing.
     */
    double compareValue = 0.0;

    Integer staleTimeout = 10000;

    Flags execFlags = new Flags(0);

    public ScanClassDefinition() {}

    public ScanClassDefinition(String name) {
        this.name = name;
    }

    /**
     * execFlags is stored as given, with no null replacement; the flag accessors below change that
     * same object in place.
     */
    public ScanClassDefinition(String name, ScanClassMode mode, int loRate, int hiRate, String drivingTagPath,
            ScanClassComparison comparison, double compareValue, Integer staleTimeout, Flags execFlags) {
        this.name = name;
        this.mode = mode;
        this.loRate = loRate;
        this.hiRate = hiRate;
        this.drivingTagPath = drivingTagPath;
        this.comparison = comparison;
        this.compareValue = compareValue;
        this.staleTimeout = staleTimeout;
        this.execFlags = execFlags;
    }

    /**
     * The casts unbox the source's rates and compare value, so a source with any of those unset
     * throws NullPointerException.
     */
    public ScanClassDefinition(ScanClass copy) {
        this(
            copy.getName(),
            copy.getMode(),
            (int) copy.getLoRate(),
            (int) copy.getHiRate(),
            copy.getDrivingTagPath(),
            copy.getCompareMode(),
            copy.getCompareValue(),
            copy.getStaleTimeout(),
            copy.getExecutionFlags()
        );
    }

    public String toBase64String() {
        try {
            // On an IOException the result is null instead of a string.
            return Base64.encodeObject(this, 2);
        } catch (IOException io) {
            return null;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public static ScanClassDefinition fromBase64String(String str) {
        // The decoded object is cast, so a string that holds a different type throws
        // ClassCastException.
        return (ScanClassDefinition) Base64.decodeToObject(str);
    }

    @Override
    public boolean equals(Object obj) {
        // ANDs the comparisons of all nine fields, so a single difference gives false. Any other
        // type, including a BasicScanClass with the same values, is unequal.
        if (obj instanceof ScanClassDefinition) {
            ScanClassDefinition that = (ScanClassDefinition) obj;
            boolean ret = true;

            ret &= TypeUtilities.equals(name, that.name);
            ret &= TypeUtilities.equals(loRate, that.loRate);
            ret &= TypeUtilities.equals(hiRate, that.hiRate);
            ret &= TypeUtilities.equals(mode, that.mode);
            ret &= TypeUtilities.equals(drivingTagPath, that.drivingTagPath);
            ret &= TypeUtilities.equals(comparison, that.comparison);
            ret &= TypeUtilities.equals(compareValue, that.compareValue);
            ret &= TypeUtilities.equals(staleTimeout, that.staleTimeout);
            ret &= TypeUtilities.equals(execFlags, that.execFlags);

            return ret;
        }

        return false;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ScanClassMode getMode() {
        return mode;
    }

    public void setMode(ScanClassMode mode) {
        this.mode = mode;
    }

    @Override
    public Integer getLoRate() {
        return loRate;
    }

    public void setLoRate(Integer loRate) {
        this.loRate = loRate;
    }

    @Override
    public Integer getHiRate() {
        return hiRate;
    }

    public void setHiRate(Integer hiRate) {
        this.hiRate = hiRate;
    }

    @Override
    public String getDrivingTagPath() {
        return drivingTagPath;
    }

    public void setDrivingTagPath(String drivingTagPath) {
        this.drivingTagPath = drivingTagPath;
    }

    @Override
    public ScanClassComparison getCompareMode() {
        return comparison;
    }

    public void setCompareMode(ScanClassComparison comparison) {
        this.comparison = comparison;
    }

    @Override
    public Double getCompareValue() {
        return compareValue;
    }

    public void setCompareValue(Double compareValue) {
        this.compareValue = compareValue;
    }

    @Override
    public Integer getStaleTimeout() {
        return staleTimeout;
    }

    public void setStaleTimeout(Integer staleTimeout) {
        this.staleTimeout = staleTimeout;
    }

    /**
     * Read mode is stored as execution flag 2.
     */
    @Transient
    public OPCSubscriptionMode getOPCMode() {
        // The mode is Read when flag 2 is set, otherwise Subscribed.
        return execFlags.hasFlag(2) ? OPCSubscriptionMode.Read : OPCSubscriptionMode.Subscribed;
    }

    @Transient
    public void setOPCMode(OPCSubscriptionMode mode) {
        // Setting Read sets flag 2, and any other mode clears it.
        execFlags.setFlag(2, mode == OPCSubscriptionMode.Read);
    }

    /**
     * One-shot is stored as execution flag 1.
     */
    @Transient
    public boolean isOneShot() {
        // Reads and writes flag 1 of the shared execFlags object, so other holders of that Flags
        // instance see the change.
        return execFlags.hasFlag(1);
    }

    @Transient
    public void setOneShot(boolean value) {
        execFlags.setFlag(1, value);
    }

    @Override
    public Flags getExecutionFlags() {
        return execFlags;
    }

    public void setExecutionFlags(Flags value) {
        execFlags = value != null ? value : new Flags(0);
    }
}
