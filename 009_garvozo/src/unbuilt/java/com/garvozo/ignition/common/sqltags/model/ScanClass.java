package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.util.Flags;

/**
 * Interface implemented by the object representing a user-defined collection of tags that can be scanned at a
 * given rate, or under a given mode.
 */
public interface ScanClass {

    /** Default stale timeout, in millis. */
    public static final int DEFAULT_STALE_TIMEOUT = 10000;

    /** Execution flag marking a one-shot scan. */
    public static final int FLAG_ONE_SHOT = 1;

    /** Execution flag marking a scan done with polled reads. */
	public static final int FLAG_POLLED_READ = 2;
    
    /**
     * @return the name of the scan class.
     */
    public String getName();

    /**
     * @return the low scan rate.
     */
    public Integer getLoRate();

    /**
     * @return the high scan rate.
     */
    public Integer getHiRate();
    
    /**
     * @return the tag path that will drive the scan class.
     */
    public String getDrivingTagPath();

    /**
     * @return the type of scan class
     */
    public ScanClassMode getMode();

    /**
     * @return describes how driving values are compared.
     */
    public ScanClassComparison getCompareMode();

    /**
     * @return the value that driving values are compared against.
     */
    public Double getCompareValue();

    /**
     * @return the stale timeout of the scan class.
     */
    public Integer getStaleTimeout();

    /**
     * @return the execution flags, see {@link #FLAG_ONE_SHOT} and {@link #FLAG_POLLED_READ}.
     */
    public Flags getExecutionFlags();
}
