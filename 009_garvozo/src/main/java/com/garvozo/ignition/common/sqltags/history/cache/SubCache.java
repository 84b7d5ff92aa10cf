package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;
import com.garvozo.ignition.common.util.DatasetTestUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.garvozo.ignition.common.util.LoggerEx;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SubCache
{
	private TagHistoryCache parent;
	private double windowSize;
	private TagHistoryQueryParams coreParams;
	private List<CacheBucket> buckets = new LinkedList<CacheBucket>(); 
	
	public SubCache(TagHistoryCache parent, CacheKey key, TagHistoryQueryParams params, double windowSize)
	{
		this.parent = parent;
		this.windowSize = windowSize;
		coreParams = params;
	}
	
	protected Logger getLogger()
	{
		return LogManager.getLogger("SQLTags.History.Cache");
	}
	
	protected TagHistoryCache getParent()
	{
		return parent;
	}
	
	public Double getWindowSize()
	{
		return windowSize;
	}
	
	public TagHistoryQueryParams getCacheParams()
	{
		return coreParams;
	}
	
	public int getTimestampColumnPos()
	{
		// Wide results carry the timestamp in column 0; other formats in column 3.
		return coreParams.getReturnFormat() == ReturnFormat.Wide ? 0 : 3;
	}
	
	public boolean registerBucketData(CacheBucket bucket)
	{
		return getParent().registerBucket(bucket);
	}
	
	/**
	 * Builds the result from cached buckets in time order, creating buckets for gaps and for the
	 * tail; start must be before end or IllegalArgumentException is thrown.
	 */
	public Dataset getData(TagHistoryQueryProvider prov, TagHistoryQueryParams queryParams) throws Exception
	{		
		int pos = 0;
		long startCursor = queryParams.getStartDate().getTime();
		long start = startCursor; //save this off for later
		long end = queryParams.getEndDate().getTime();
		
		List<BucketHit> hits = new ArrayList<BucketHit>();
		
		if (start >= end)
			throw new IllegalArgumentException("The query range is invalid. The start time is greater than or equal to the end time.");
		
		//The body of the while loop is called once for each bucket in the cache to
		//evaluate if we need to fill in some gaps in the cache, and to extend the
		//dataset as far as we can (we march forward in time here). Out of the loop,
		//we top off the buckets we've reserved up to the end time with a new bucket.
		//The whole thing is wrapped in a synch block.
		synchronized(buckets)
		{
			while (pos < buckets.size() && startCursor < end)
			{
				CacheBucket cur = buckets.get(pos);
				
				//the bucket is no longer valid, drop it from the cache
				if (!cur.isValid())
				{
					buckets.remove(pos);
					continue;
				}
				
				//this bucket has data we need
				//note that it's OK to use the full bucket if this bucket is
				//"the last one" (if it encompasses the end time point)
				if (containedIn(cur, startCursor))
				{
					// A bucket containing the end covers the rest of the query and is flagged as
					// the last hit.
					long endToUse = containedIn(cur, end) ? end : cur.getEndTime();
					hits.add(new BucketHit(cur, startCursor, endToUse, endToUse >= end));
					startCursor = endToUse;
					
					if (getLogger().isTraceEnabled())
						getLogger().trace(String.format("Found bucket for range %s->%s. Bucket details: [%s]", start, end, cur));
				}
				else if (cur.getStartTime() > startCursor && end + 2*getWindowSize() >= cur.getStartTime())
				{
					//found a hole. Create a bucket for the gap, inserted before the current bucket;
					//the current bucket is evaluated again on the next pass
					CacheBucket bucket = new StandardCacheBucket(this, startCursor, cur.getStartTime());
					buckets.add(pos, bucket);
					hits.add(new BucketHit(bucket, startCursor, Math.min(cur.getStartTime(), end), cur.getStartTime() >= end));
					
					if (getLogger().isTraceEnabled())
						getLogger().trace(String.format("Gap detected, created bucket. Bucket details: [%s]", bucket));
					
					startCursor = cur.getStartTime();
				}
				
				pos++;
			}
			
			// A remainder of one window or less is left uncovered.
			if (end - startCursor > getWindowSize()) //don't bother chopping up smaller and smaller buckets if we're just under the window size
			{
				//ran off the end- the rest of the data for this dataset is still missing
				CacheBucket bucket = new StandardCacheBucket(this, startCursor, end);
				buckets.add(pos, bucket); //pos should be the index at the end of the list now
				hits.add(new BucketHit(bucket, startCursor, end, true));
				startCursor = end;
				
				if (getLogger().isTraceEnabled())
					getLogger().trace(String.format("Created bucket to cover last portion of query. Bucket details: [%s]", bucket));
			}
		}
		
		// Data is loaded outside the lock so slow provider queries do not block other callers of
		// this subcache.
		List<TimeMaskedDataset> datasets = new ArrayList<TimeMaskedDataset>(hits.size());
		for (int i = 0; i < hits.size(); i++)
			datasets.add(hits.get(i).getData(prov));
		
		// A single bucket spanning exactly the query range can be returned without wrapping.
		if (datasets.size() == 1 && datasets.get(0).isDirectHit())
		{
			getLogger().debug("Direct hit found in cache.");
			return datasets.get(0).getInternalDataset();
		}
		else
		{
			BasicDataset retDS = new BasicDataset(new CacheAggregateDataset(datasets));
			
			if (getLogger().isTraceEnabled())
				DatasetTestUtils.printToLogger(retDS, new LoggerEx(getLogger()));
			
			return retDS;
		}

	}
	
	protected boolean containedIn(CacheBucket bucket, long time)
	{
		// Start inclusive, end exclusive, so adjacent buckets never both claim one time.
		return bucket.getStartTime() <= time && bucket.getEndTime() > time;
	}
	
	protected TimeMaskedDataset wrapDS(Dataset ds, long start, long end, boolean endIsInclusive)
	{
		getLogger().trace(String.format("Wrapping dataset for range %s->%s. This should result in approx. %s results from this data.", start, end, ((end-start)/getWindowSize())));
		// The last piece keeps its end time; earlier pieces stop 1 ms short so the boundary row
		// appears once.
		return new TimeMaskedDataset(ds, start, endIsInclusive ? end : end - 1, getTimestampColumnPos());
	}
	
	@Override
	public String toString()
	{
		return String.format("Subcache[window=%s, buckets=%d]", windowSize, buckets.size());
	}
	
	protected class BucketHit
	{
		private CacheBucket hit;
		private long rangeStart;
		private long rangeEnd;
		private boolean lastHit;
		
		public BucketHit(CacheBucket bucket, long start, long end, boolean lastHit)
		{
			hit = bucket;
			rangeStart = start;
			rangeEnd = end;
			this.lastHit = lastHit;
		}
		
		public TimeMaskedDataset getData(TagHistoryQueryProvider backingProvider) throws Exception
		{
			return wrapDS(hit.getData(backingProvider), rangeStart, rangeEnd, lastHit);
		}
	}
}
