/*
 * Caches one time range of tag history for a SubCache, loading it from a backing query provider on
 * first request and keeping hit and fetch statistics that feed a relevance score. getData loads
 * the data, trims the range to the leading rows of good quality, records a hit, and asks the
 * parent to register the bucket. Until registration succeeds the bucket stays provisional, and its
 * data is dropped when the last concurrent reader leaves. Fetch-time averages are static, shared
 * by all buckets under the class monitor, and eject frees the data only when no getData call holds
 * a reference.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;

import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StandardCacheBucket implements CacheBucket
{
	/**
	 * Weights for fetch cost, hit regularity and the pattern-break penalty in calculateRelevency;
	 * each is 1, so they scale nothing yet.
	 */
	private static final int FETCH_POINTS = 1;
	private static final int HIT_PATTERN_POINTS = 1;
	private static final int PATTERN_STOP_POINTS = 1;
	
	private SubCache parent;
	
	/**
	 * dataLock serialises loading, reading and trimming the data and endTime; refLock guards the
	 * reference count and the drop decisions in releaseReference and eject.
	 */
	private Object dataLock = new Object();
	private Object refLock = new Object();
	
	private double relevency = 0;

	private Dataset data = null;
	/**
	 * Set on load and cleared only when the parent accepts the bucket through registerBucketData.
	 */
	private boolean provisional = false;
	private boolean isValid = true;

	private long startTime;
	private long endTime;
	
	/**
	 * Running mean of fetch durations in milliseconds over fetchCount loads, updated under the
	 * class monitor by loadData.
	 */
	private static long fetchTimeAvg = 0;
	private static long fetchCount = 0;
	
	/**
	 * Starts with no hits and a hit rating of 1, so an unhit bucket scores 0 in
	 * calculateRelevency.
	 */
	private HitStatistics hitStats = new HitStatistics(0, 0, 0, 0, 0, 1);
	
	/**
	 * Number of getData calls in progress; while nonzero, eject refuses and the provisional drop
	 * waits.
	 */
	int refCount = 0;
	
	public StandardCacheBucket(SubCache parent, long start, long end)
	{
		this.parent = parent;
		startTime = start;
		endTime = end;
	}
	
	protected Logger getLogger()
	{
		return LogManager.getLogger("SQLTags.History.Cache.Bucket");
	}

	public boolean isDataNull()
	{
		return data == null;
	}
	
	public HitStatistics getHitStatistics()
	{
		return hitStats;
	}
	
	private void addReference()
	{
		synchronized(refLock)
		{
			refCount++;
		}
	}
	
	/**
	 * When the last reader leaves a bucket the parent never accepted, the data is discarded so the
	 * next getData reloads it from the provider.
	 */
	private void releaseReference()
	{
		synchronized(refLock)
		{
			refCount--;
			if (refCount == 0)
			{
				if (provisional)
					data = null;
			}
		}
	}

	@Override
	public boolean isValid()
	{
		synchronized(refLock)
		{
			return isValid;
		}
	}
	
	@Override
	public double getRelevencyScore()
	{
		return relevency;
	}
	
	@Override
	public void calculateRelevency()
	{
		int points = 0;
		double fetchRating;
		synchronized(StandardCacheBucket.class) //the fetch statistics are shared by all buckets
		{
			if (fetchCount > 0)
			{
				// Relative slowness of this bucket's fetch versus the shared average, computed in
				// long arithmetic and so truncated toward zero, e.g. fetch 600 ms against an
				// average of 200 ms gives 2.
				fetchRating = fetchTimeAvg <= 0 ? 0 : ((hitStats.getFetchTime() - fetchTimeAvg)/fetchTimeAvg);
			}
			else
				fetchRating = 0;
		}
		
		points += hitStats.getHitCount();
		long curDiff = System.currentTimeMillis() - hitStats.getLastHitTime(); 
		
		//Figure out how far we are from our last hit time, then adjust it by the average time difference between hits
		double patternBreakWeight;
		
		// The penalty needs at least two hits and a current gap longer than the average gap; e.g.
		// average 1000 ms, gap 3000 ms, rating 1 gives 2, squared to 4, and with 3 hits and
		// fetchRating 0 the score is 3 + 3*(0 + 1 - 4) = -6.
		if (hitStats.getHitCount() > 1 && hitStats.getHitTimeAvg() > 0 && curDiff > hitStats.getHitTimeAvg())
		{
			patternBreakWeight = hitStats.getHitRating() * ((curDiff - hitStats.getHitTimeAvg())/hitStats.getHitTimeAvg());
		}
		else
			patternBreakWeight = 0;
		
		// A negative hitRating can make the weight negative; clamping before the square keeps that
		// from turning into a positive penalty.
		if (patternBreakWeight < 0)
			patternBreakWeight = 0;
		
		//exponentially punish bad guesses
		patternBreakWeight = Math.pow(PATTERN_STOP_POINTS * patternBreakWeight, 2);
		
		//finally, our hit score adjusted by an exponential penalty
		relevency = hitStats.getHitCount() + hitStats.getHitCount()*(FETCH_POINTS * fetchRating + HIT_PATTERN_POINTS * hitStats.getHitRating() - patternBreakWeight);
	}
	
	/**
	 * From the second hit on, diffSum holds the earlier gaps, so adding this gap and dividing by
	 * hitCount-1 gives the mean gap; e.g. hits at 0, 1000 and 3000 ms give (1000+2000)/2 = 1500
	 * and a rating of 1 - 500/1500 ≈ 0.67.
	 */
	protected void updateHitCount()
	{
		long now = System.currentTimeMillis();
		
		hitStats.setHitCount(hitStats.getHitCount()+1);
		
		if (hitStats.getHitCount() > 1)
		{
			long thisDiff = now - hitStats.getLastHitTime();
			hitStats.setHitTimeAvg((thisDiff + hitStats.getDiffSum())/(hitStats.getHitCount()-1));
			hitStats.setDiffSum(hitStats.getDiffSum() + thisDiff);
			
			/**
			 * The "pattern strength"
			 * The closer this hit is to the average (and therefore the more predictable), the higher this value will be
			 * Anywhere from 0 and less, it's not all that meaningful...
			 ***/
			hitStats.setHitRating(hitStats.getHitTimeAvg() > 0 ? 1-Math.abs((thisDiff - hitStats.getHitTimeAvg())/hitStats.getHitTimeAvg()) : 1);
		}
		
		hitStats.setLastHitTime(System.currentTimeMillis());
	}

	@Override
	public int getMemorySize()
	{
		synchronized(dataLock)
		{
			// Estimate of 8 bytes per cell, e.g. 3 columns by 1000 rows gives 24000.
			return data == null ? 0 : data.getColumnCount()*data.getRowCount()*8; //assumes 8 bytes per value
		}
	}
	
	@Override
	public Dataset getData(TagHistoryQueryProvider backingProvider) throws Exception
	{
		// The reference is taken before waiting on dataLock so eject cannot discard the data while
		// this call is pending or reading.
		addReference();
		
		try
		{
			synchronized(dataLock)
			{
				if (data == null)
				{
					// Runs on first use and again after a provisional drop or an ejection;
					// validateData may shorten endTime and clear isValid before the bucket is
					// offered to the parent.
					data = loadData(backingProvider);
					validateData();
					provisional = true;
				}
				
				updateHitCount();
				
				//the bucket stays provisional until the parent registers its data
				if (provisional && isValid)
				{
					// Relevance is refreshed before asking the parent; if registration fails the
					// bucket stays provisional and the next getData tries again.
					calculateRelevency();
					
					provisional = !parent.registerBucketData(this);
				}
			}
		
			return data;
		}
		finally
		{
			releaseReference();
		}
	}

	protected Dataset loadData(TagHistoryQueryProvider backingProvider) throws Exception
	{
		// Queries the provider for exactly this bucket's start and end with the parent's
		// parameters and window size, timing the call into hitStats.
		TagHistoryQueryParams params = new TagHistoryCache.TimeAlteredParams(parent.getCacheParams(), startTime, endTime, parent.getWindowSize());
		long start = System.currentTimeMillis();
		Dataset ret = backingProvider.query(params);
		hitStats.setFetchTime(System.currentTimeMillis() - start);
		
		if (getLogger().isDebugEnabled())
			getLogger().debug(String.format("Data loaded into bucket in %s. Bucket details: %s", FormatUtil.formatDuration(hitStats.getFetchTime()), toString()));
		
		synchronized(StandardCacheBucket.class)
		{
			// Cumulative mean, e.g. an average of 200 ms over 3 fetches plus a 600 ms fetch gives
			// (600 + 600)/4 = 300.
			if (fetchCount == 0)
				fetchTimeAvg = hitStats.getFetchTime();
			else
				fetchTimeAvg = (hitStats.getFetchTime() + fetchTimeAvg*fetchCount)/(fetchCount + 1);
			
			fetchCount++;
		}
		
		return ret;
	}
	
	/**
	 * Assumes good rows form a prefix; the search ends with pos on the last row whose cells are
	 * all good, or -1 when row 0 fails, and an empty dataset leaves pos at -1 with nothing
	 * changed.
	 */
	protected void validateData()
	{
		//binary search for the last row where all the data is good quality
		int low = 0;
		int high = data.getRowCount()-1;
		int pos = high;
		
		while (low <= high)
		{
			if (allGood(pos))
				low = pos + 1;
			else
				high = pos - 1;
				
			pos = high < 0 ? -1 : (low + high) >>> 1;
		}
		
		// endTime becomes the timestamp of the last good row, or 0 when none is good; e.g. 100
		// rows with the first 60 good gives pos 59.
		if (pos < data.getRowCount() -1) //we didn't find good data all the way down
		{
			endTime  = pos < 0 ? 0 : ((Date)data.getValueAt(pos, parent.getTimestampColumnPos())).getTime();
			
			getLogger().debug(String.format("Only the first %d rows of data are good quality. The end of the bucket will be shortend to %s", pos, endTime));
			
			//don't register this bucket if it would be essentially worthless
			if (endTime - startTime < 2*parent.getWindowSize() || System.currentTimeMillis() - endTime < 2*parent.getWindowSize())
			{
				getLogger().debug("The bucket will not be registered- either the amount of good data is too small, or the block is too close to the current time.");
				isValid = false;
			}
		}
	}
	
	private boolean allGood(int row)
	{
		for (int col = 0; col < data.getColumnCount(); col++)
		{
			QualityCode q = data.getQualityAt(row, col);
			// A row counts as good only when every column's quality is good and none is
			// Good_Provisional.
			if (!q.isGood() || q.is(QualityCode.Good_Provisional))
				return false;
		}
		
		return true;
	}

	@Override
	public long getStartTime()
	{
		return startTime;
	}

	@Override
	public long getEndTime()
	{
		synchronized(dataLock)
		{
			return endTime;
		}
	}
	
	public boolean hits(long time)
	{
		// Both bounds are inclusive, so a time equal to endTime returns true, unlike
		// SubCache.containedIn which excludes the end.
		return (time < startTime || time > endTime) ? false : true;
	}
	
	public boolean isProvisional()
	{
		return provisional;
	}
	
	@Override
	public boolean eject()
	{
		// Succeeds only with no getData in progress; the bucket is then marked invalid so SubCache
		// removes it on its next scan, and a busy bucket returns false untouched.
		boolean ret = true;
		
		synchronized(refLock)
		{
			if (refCount == 0)
			{
				data = null;
				isValid = false;
			}
			else
				ret = false;
		}
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		// The range is reported in whole seconds, truncated.
		return String.format("range=%s sec, start=%s, end=%s, provisional=%s, relevency=%s",  (endTime - startTime)/1000, startTime, endTime, isProvisional(), getRelevencyScore()); 
	}
	
	/**
	 * Plain holder of per-bucket counters, written by updateHitCount and loadData and read by
	 * calculateRelevency.
	 */
	public static class HitStatistics
	{
		private long fetchTime;
		private int hitCount;
		private long lastHitTime;
		/**
		 * Sum of gaps between consecutive hits in milliseconds, excluding the gap of the hit being
		 * recorded until after the average is computed.
		 */
		private long diffSum;
		private double hitTimeAvg;
		/**
		 * 1 when the latest gap equals the average gap; it falls as gaps vary and can go below 0.
		 */
		private double hitRating;
		
		public HitStatistics(long fetchTime, int hitCount, long lastHitTime, long diffSum, double hitTimeAvg,
				double hitRating)
		{
			this.fetchTime = fetchTime;
			this.hitCount = hitCount;
			this.lastHitTime = lastHitTime;
			this.diffSum = diffSum;
			this.hitTimeAvg = hitTimeAvg;
			this.hitRating = hitRating;
		}
		
		public long getFetchTime()
		{
			return fetchTime;
		}
		
		public void setFetchTime(long fetchTime)
		{
			this.fetchTime = fetchTime;
		}
		
		public int getHitCount()
		{
			return hitCount;
		}
		
		public void setHitCount(int hitCount)
		{
			this.hitCount = hitCount;
		}
		
		public long getLastHitTime()
		{
			return lastHitTime;
		}
		
		public void setLastHitTime(long lastHitTime)
		{
			this.lastHitTime = lastHitTime;
		}
		
		public long getDiffSum()
		{
			return diffSum;
		}
		
		public void setDiffSum(long diffSum)
		{
			this.diffSum = diffSum;
		}
		
		public double getHitTimeAvg()
		{
			return hitTimeAvg;
		}
		
		public void setHitTimeAvg(double hitTimeAvg)
		{
			this.hitTimeAvg = hitTimeAvg;
		}
		
		public double getHitRating()
		{
			return hitRating;
		}
		
		public void setHitRating(double hitRating)
		{
			this.hitRating = hitRating;
		}
	}
	
	//resets the fetch statistics shared by all buckets
	public static void resetStats()
	{
		// Afterwards the next loadData seeds the average with its own fetch time, and until then
		// calculateRelevency gives a fetchRating of 0.
		fetchCount = 0;
		fetchTimeAvg = 0;
	}
}
