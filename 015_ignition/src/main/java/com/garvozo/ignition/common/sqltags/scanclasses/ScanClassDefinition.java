/*
 * Holds the settings of one scan class as a mutable, serializable value that implements ScanClass:
 * a name, a mode, low and high rates, a driving tag path with a comparison and compare value, a
 * stale timeout, execution flags and a write timeout. An instance can start from built-in
 * defaults, from a name, from every setting, or from another ScanClass read through its getters.
 * The OPC mode and one-shot accessors keep no state of their own; each reads or writes a single
 * bit of execFlags, so changing either one changes what getExecutionFlags returns.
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
import java.util.Objects;

/**
 * Defines a scan class.
 */
public class ScanClassDefinition implements ScanClass, Serializable
{
	public static final int DEFAULT_RATE = 1000;
	public static final int DEFAULT_HISTORICAL_RATE = 10000;
	public static final String DEFAULT_NAME = "Default";
	public static final String DEFAULT_HISTORICAL_NAME = "Default Historical";
	
	private static final long serialVersionUID = 1L;
	
	String name = "New Scanclass";
	ScanClassMode mode = ScanClassMode.Direct;
	int loRate = DEFAULT_RATE;
	int hiRate = DEFAULT_RATE;
	String drivingTagPath = "";
	ScanClassComparison comparison = ScanClassComparison.Equal;
	double compareValue = 0.0;
	/**
	 * Defaults to DEFAULT_HISTORICAL_RATE (10000), while both rate fields default to DEFAULT_RATE
	 * (1000).
	 */
	Integer staleTimeout = DEFAULT_HISTORICAL_RATE;
	Flags execFlags = new Flags(0);
	Integer writeTimeout = 0;
	
	public ScanClassDefinition()
	{
	}
	
	public ScanClassDefinition(String name)
	{
		this.name = name;
	}
	
	public ScanClassDefinition(String name, ScanClassMode mode, int loRate, int hiRate, String drivingTagPath,
							   ScanClassComparison comparison, double compareValue, Integer staleTimeout,
							   Flags execFlags, Integer writeTimeout)
	{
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
	 * The source's Integer rates and Double compare value are unboxed into primitive parameters,
	 * so a null from any of those getters throws NullPointerException. The Flags object from the
	 * source is stored as is; when the source is a ScanClassDefinition, both instances then share
	 * it, so setOneShot or setOPCMode on either one affects the other.
	 */
	public ScanClassDefinition(ScanClass copy)
	{
		this(copy.getName(),
			 copy.getMode(),
			 copy.getLoRate(),
			 copy.getHiRate(),
			 copy.getDrivingTagPath(),
			 copy.getCompareMode(),
			 copy.getCompareValue(),
			 copy.getStaleTimeout(),
			 copy.getExecutionFlags(),
			 copy.getWriteTimeout());
		
	}
	
	@Override
	public String toString()
	{
		return name;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ScanClassDefinition)
		{
			ScanClassDefinition that = (ScanClassDefinition) obj;
			
			// Every field is compared without short-circuiting, and ret stays true only if all ten
			// comparisons hold. Because the check is instanceof, an instance of a subclass can
			// equal a ScanClassDefinition.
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
			ret &= TypeUtilities.equals(writeTimeout, that.writeTimeout);
			return ret;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes six of the ten fields that equals compares, so equal definitions always hash
		// alike, while definitions that differ only in compare value, stale timeout, flags or
		// write timeout share a hash.
		return Objects.hash(name, mode, loRate, hiRate, drivingTagPath, comparison);
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public ScanClassMode getMode()
	{
		return mode;
	}
	
	public void setMode(ScanClassMode mode)
	{
		this.mode = mode;
	}
	
	@Override
	public Integer getLoRate()
	{
		return loRate;
	}
	
	/**
	 * Unboxing into the int field throws NullPointerException when given null; setHiRate and
	 * setCompareValue behave the same way.
	 */
	public void setLoRate(Integer loRate)
	{
		this.loRate = loRate;
	}
	
	@Override
	public Integer getHiRate()
	{
		return hiRate;
	}
	
	public void setHiRate(Integer hiRate)
	{
		this.hiRate = hiRate;
	}
	
	@Override
	public String getDrivingTagPath()
	{
		return drivingTagPath;
	}
	
	public void setDrivingTagPath(String drivingTagPath)
	{
		this.drivingTagPath = drivingTagPath;
	}
	
	@Override
	public ScanClassComparison getCompareMode()
	{
		return comparison;
	}
	
	public void setCompareMode(ScanClassComparison comparison)
	{
		this.comparison = comparison;
	}
	
	@Override
	public Double getCompareValue()
	{
		return compareValue;
	}
	
	public void setCompareValue(Double compareValue)
	{
		this.compareValue = compareValue;
	}
	
	@Override
	public Integer getStaleTimeout()
	{
		return staleTimeout;
	}
	
	public void setStaleTimeout(Integer staleTimeout)
	{
		this.staleTimeout = staleTimeout;
	}
	
	// Execution flag 2 marks polled OPC mode
	@Transient
	public OpcDataMode getOPCMode()
	{
		return execFlags.hasFlag(2) ? OpcDataMode.Polled : OpcDataMode.Subscribed;
	}
	
	@Transient
	public void setOPCMode(OpcDataMode mode)
	{
		// Any mode other than Polled, null included, clears flag 2.
		this.execFlags.setFlag(2, mode == OpcDataMode.Polled);
	}
	
	// Execution flag 1 marks one-shot execution
	@Transient
	public boolean isOneShot()
	{
		return execFlags.hasFlag(1);
	}
	
	@Transient
	public void setOneShot(boolean value)
	{
		execFlags.setFlag(1, value);
	}
	
	@Override
	public Flags getExecutionFlags()
	{
		return execFlags;
	}
	
	public void setExecutionFlags(Flags value)
	{
		// Null is replaced by new Flags(0), so after this call the one-shot and OPC accessors have
		// a Flags to read.
		execFlags = (value == null ? new Flags(0) : value);
	}
	
	@Override
	public Integer getWriteTimeout()
	{
		return writeTimeout;
	}
	
	public void setWriteTimeout(Integer writeTimeout)
	{
		this.writeTimeout = writeTimeout;
	}
}
