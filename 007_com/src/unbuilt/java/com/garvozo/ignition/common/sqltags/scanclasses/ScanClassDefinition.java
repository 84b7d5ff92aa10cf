/*
 * Mutable, serializable settings bean for a scan class: name, mode, low and high rates, a driving
 * tag path with a comparison and compare value, stale and write timeouts, and an execution flag
 * set. Every field has a default, so the no-argument constructor yields a Direct-mode definition
 * with both rates at DEFAULT_RATE. OPC polling and one-shot execution are not fields of their own;
 * they live as flags inside the Flags object. The transient accessors read and write those flags
 * in place. Equality compares all ten stored fields.
 */
package com.garvozo.ignition.common.sqltags.scanclasses;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.types.OpcDataMode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.xmlserialization.Transient;

import java.io.Serializable;

/**
 * Definition class for tag scan classes.
 */
public class ScanClassDefinition implements ScanClass, Serializable {

	/**
	 * Initial value for both loRate and hiRate.
	 */
	public static final int DEFAULT_RATE = 1000;
	public static final int DEFAULT_HISTORICAL_RATE = 10000;

	private static final long serialVersionUID = 1L;

	String name = "New Scanclass";
    ScanClassMode mode = ScanClassMode.Direct;
    int loRate = DEFAULT_RATE;
    int hiRate = DEFAULT_RATE;
    String drivingTagPath = "";
	ScanClassComparison comparison = ScanClassComparison.Equal;
	double compareValue = 0;
    Integer staleTimeout = 10000;
    /**
     * Holds the OPC-polled and one-shot flags. setExecutionFlags replaces null with an empty
     * Flags, but the full constructor stores whatever it is given, including null.
     */
    Flags execFlags = new Flags(0);
	Integer writeTimeout = 0;

	public static final String DEFAULT_NAME = "Default";
	public static final String DEFAULT_HISTORICAL_NAME = "Default Historical";

    public ScanClassDefinition() {}

    public ScanClassDefinition(String name) {
        this.name = name;
    }

    /**
     * Stores each argument as given, without validation; the execFlags reference is kept, not
     * copied, so later flag edits are visible to whoever passed it in.
     */
    public ScanClassDefinition(String name,
                               ScanClassMode mode,
                               int loRate,
                               int hiRate,
                               String drivingTagPath,
                               ScanClassComparison comparison,
                               double compareValue,
                               Integer staleTimeout,
                               Flags execFlags,
                               Integer writeTimeout) {
        this.name = name;
        this.mode = mode;
        this.loRate = loRate;
        this.hiRate = hiRate;
        this.drivingTagPath = drivingTagPath;
        this.comparison = comparison;
        this.compareValue = compareValue;
        this.staleTimeout = staleTimeout;
	    this.execFlags = execFlags;
	    this.writeTimeout = writeTimeout;
    }

    /**
     * Delegates to the full constructor through the ScanClass getters. loRate, hiRate and
     * compareValue are unboxed, so a null Integer or Double from copy throws NullPointerException.
     * The Flags reference returned by getExecutionFlags is stored as is.
     */
    public ScanClassDefinition(ScanClass copy) {
        this(copy.getName(), copy.getMode(), copy.getLoRate(), copy.getHiRate(), copy.getDrivingTagPath(),
                copy.getCompareMode(), copy.getCompareValue(), copy.getStaleTimeout(), copy.getExecutionFlags(),
		        copy.getWriteTimeout());
    }


	@Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another ScanClassDefinition can be equal; a different ScanClass implementation
        // holding identical values compares unequal.
        if(obj instanceof ScanClassDefinition) {
        	ScanClassDefinition that = (ScanClassDefinition) obj;
            // Accumulates with &=, so every field is still compared after a mismatch; the result
            // is true only if all ten match.
            boolean ret = true;
            ret &= TypeUtilities.equals(name,that.name);
            ret &= TypeUtilities.equals(loRate,that.loRate);
            ret &= TypeUtilities.equals(hiRate,that.hiRate);
            ret &= TypeUtilities.equals(mode,that.mode);
            ret &= TypeUtilities.equals(drivingTagPath,that.drivingTagPath);
            ret &= TypeUtilities.equals(comparison,that.comparison);
            ret &= TypeUtilities.equals(compareValue,that.compareValue);
            ret &= TypeUtilities.equals(staleTimeout,that.staleTimeout);
			ret &= TypeUtilities.equals(execFlags, that.execFlags);
			ret &= TypeUtilities.equals(writeTimeout, that.writeTimeout);
            return ret;
        }
        else return false;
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

	/**
	 * The Integer is unboxed into the int field, so passing null throws NullPointerException; the
	 * same holds for setHiRate and setCompareValue.
	 */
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

	// Execution flag 2 marks polled OPC mode, flag 1 marks one-shot execution.
	@Transient
	public OpcDataMode getOPCMode() {
		// If flag 2 is absent, the mode reads as Subscribed.
		return execFlags.hasFlag(2)?OpcDataMode.Polled:OpcDataMode.Subscribed;
	}

	/**
	 * Mutates the current Flags object in place, so any holder of the same Flags reference sees
	 * the change; any mode other than Polled clears flag 2.
	 */
	@Transient
	public void setOPCMode(OpcDataMode mode) {
		execFlags.setFlag(2,mode==OpcDataMode.Polled);
	}

	@Transient
	public boolean isOneShot() {
		return execFlags.hasFlag(1);
	}

	@Transient
	public void setOneShot(boolean value) {
		execFlags.setFlag(1,value);
	}

	@Override
	public Flags getExecutionFlags() {
		return execFlags;
	}

	public void setExecutionFlags(Flags value) {
		// Null becomes a fresh empty Flags, so after this setter the OPC and one-shot accessors
		// have an object to work on.
		execFlags = value==null?new Flags(0):value;
	}

	@Override
	public Integer getWriteTimeout() {
		return writeTimeout;
	}

	public void setWriteTimeout(Integer writeTimeout) {
		this.writeTimeout = writeTimeout;
	}
}
