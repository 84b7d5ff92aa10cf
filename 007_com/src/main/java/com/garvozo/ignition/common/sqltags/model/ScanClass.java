package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassMode;
import com.garvozo.ignition.common.util.Flags;

/**
 * The definition of a scan class, which describes how tags are polled,
 * including update rates and a driving tag for choosing between them.
 */
public interface ScanClass {
	/** Stale timeout in milliseconds used to flag a scan class as stale */
	public static final int DEFAULT_STALE_TIMEOUT = 10 * 1000;
	
	/**
	 * Flag used to mark a one shot execution.
	 */
	public static final int FLAG_ONE_SHOT = ( 1 << 0 );
	
	/**
	 * Flag used to mark polled reads.
	 */
	public static final int FLAG_POLLED_READ = ( 1 << 1 );
	
	/**
	 * Flag used to mark that after a write to an OPC tag, the value should be read again.
	 */
	public static final int FLAG_OPC_READ_AFTER_WRITE = (1 << 2);
	
	/**
	 * Flag used to mark optimistic writes to OPC tags.
	 */
	public static final int FLAG_OPC_OPTIMISTIC_WRITE = (1 << 3);

	/**
	 * Retrieves the name of the scan class. 
	 */
	public String getName();
	
	/**
	 * Retrieves the low polling rate, in milliseconds, for this scan class.
	 */
	public Integer getLoRate();

	/**
	 * Retrieves the high polling rate, in milliseconds, for this scan class.
	 */
	public Integer getHiRate();

	
	/**
	 * Retrieves the path to the driving tag. The driving tag is used to determine at which rate the
	 * scan class should run by comparing to the compare value that is set.
	 */
	public String getDrivingTagPath();
	
	/**
	 * Retrieves the mode configured for the driving tag that will be used when determining a comparison
	 * value in order to switch between hi and low polling rates.
	 */
	public ScanClassMode getMode();
	
	/**
	 * Retrieves the comparison type to use for the driving tag to determine if the hi or low polling rate
	 * should be used.
	 */
	public ScanClassComparison getCompareMode();
	
	/**
	 * Retrieves the compare value to use for the driving tag.
	 */
	public Double getCompareValue();

	/**
	 * Retrieves the timeout, that will be used for determining if the scan class is 'stale' after a given
	 * timeframe has elapsed. A stale scan class is a class which hasn't executed in a time frame greater than
	 * the given timeframe.
	 */
	public Integer getStaleTimeout();
	
	/**
	 * Retrieves flags associated with the execution of this scan class.
	 */
	public Flags getExecutionFlags();
	
	/**
	 * Retrieves the amount of time, in milliseconds, the system should wait for a tag write to complete.
	 */
	public Integer getWriteTimeout();
}
