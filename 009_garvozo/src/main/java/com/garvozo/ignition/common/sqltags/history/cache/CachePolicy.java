/*
 * Holds mutable cache settings: a relative tolerance for treating two window sizes as compatible,
 * how often buckets are re-sorted, and a memory ceiling in bytes.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

public class CachePolicy
{
	private double compatibleWindowThreashold = .10;
	private long bucketSortFrequency = 10000; 
	private long maxMemBytes = 20000000;
	
	public double getCompatibleWindowThreashold()
	{
		return compatibleWindowThreashold;
	}
	
	public void setCompatibleWindowThreashold(double compatibleWindowThreashold)
	{
		this.compatibleWindowThreashold = compatibleWindowThreashold;
	}
	
	/**
	 * Windows above 1 match when their gap relative to windowA is under the threshold, e.g. 100
	 * and 108 give 0.08 < 0.10; measuring against windowA makes the test depend on argument order,
	 * and smaller windows must be exactly equal.
	 */
	public boolean areWindowsCompatible(double windowA, double windowB)
	{
		if (windowA > 1 && windowB > 1)
			return Math.abs(windowA - windowB)/windowA < compatibleWindowThreashold;
		
		return windowA == windowB;
	}

	/** How often the bucket sort should be run */
	public long getBucketSortFrequency()
	{
		return bucketSortFrequency;
	}

	public void setBucketSortFrequency(long bucketSortFrequency)
	{
		this.bucketSortFrequency = bucketSortFrequency;
	}

	public long getMaxCacheSizeBytes()
	{
		return maxMemBytes;
	}

	public void setMaxCacheSizeBytes(long value)
	{
		maxMemBytes = value;
	}
}
