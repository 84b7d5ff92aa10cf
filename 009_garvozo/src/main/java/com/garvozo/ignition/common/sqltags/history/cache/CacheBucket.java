package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;

public interface CacheBucket
{
	public boolean isValid();
	
	public long getStartTime();
	
	public long getEndTime();
	
	/** Get the size that the in-memory portion of this bucket occupies. Note that this can not be an exact number,
	 * it is just an approximation
	 ***/
	public int getMemorySize();
	
	public void calculateRelevency();
	
	public double getRelevencyScore();
	
	public Dataset getData(TagHistoryQueryProvider backingProvider) throws Exception;
	
	/**
	 * Returns false when the bucket is still in use and could not be dropped.
	 */
	public boolean eject();
}
