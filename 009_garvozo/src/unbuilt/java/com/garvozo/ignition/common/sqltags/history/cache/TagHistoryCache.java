package com.garvozo.ignition.common.sqltags.history.cache;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.Flags;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A cache that sits in front of a {@link TagHistoryQueryProvider} and stores the results of
 * queries, then attempts to upconvert queries issued from clients to match queries stored inside
 * the cache. For example, if a query were issued
 * <code>tagA</code> tagA between <code>t1</code> and <code>t9</code>, and another were issued with
 * the same parameters of to get <code>tagA</code> tag between <code>t1</code> and <code>t7</code>,
 * one of the two main goals is to notice the new query is contained within the old one, then
 * re-convert the internal cached query, then return a subset of the returned data.
 */
public class TagHistoryCache {

// ******************************** Static Fields ********************************

    /**
     * The singleton cache instance.
     */
    private static TagHistoryCache instance = null;

// ******************************** Instance Fields ********************************

    /**
     * If the cache is enabled. If it isn't all calls are just passed through to the backing impl.
     */
    private boolean enabled = true;

    /**
     * The policy that manages how the cache stored and kills data. Various data elements can be
     * changed here, such as the relevancy algorithim.
     */
    CachePolicy policy = new CachePolicy();

    /**
     * A map of key to <code>SubCache</code> objects that have been created. A Multimap is used
     * because each {@link CacheKey} can have multiple {@link SubCache} objects that it can
     * maintain (when {@link #policy} deems it so), so the Multimap allows a 1:many relationship
     * between the cache key and sub caches.
     */
    Multimap<CacheKey, SubCache> cacheMap = ArrayListMultimap.create();

    /**
     * A list of {@link CacheBucket} objects. Buckets are used to store sets of query results. A
     * particular query may generate multiple buckets internally.
     */
    List<CacheBucket> bucketList = new LinkedList<CacheBucket>();

    /**
     * The estimated amount of memory used by the objects stored in this cache.
     */
    private int currentMemSize = 0;

    /**
     * The last time in msecs {@link #bucketList} was sorted.
     */
    private long lastSortTime = 0;

    /**
     * Logger used during normal cache events.
     */
    private Logger log = LogManager.getLogger("SQLTags.History.Cache");

    /**
     * A logger used for gory debugging messages only applicable to deep debugging.
     */
    private Logger bucketlog = LogManager.getLogger("SQLTags.History.Cache.Bucket");

    /**
     * Create a new, enabled cache instance with the default policy.
     */
    public TagHistoryCache() {
        this(true, null);
    }

    /**
     * Create a new cache instance with the given policy settings.
     *
     * @param enabled if the cache should be enabled
     * @param policy  the policy to use. A default policy will be used if this is null
     */
    public TagHistoryCache(boolean enabled, CachePolicy policy) {
        this.enabled = enabled;
        this.policy = policy == null ? new CachePolicy() : policy;
    }

    /**
     * The method used to get the singleton tag history cache. This is lazily created.
     *
     * @return the singleton cache instance
     */
    public static synchronized TagHistoryCache getInstance() {
        if(instance == null) {
            instance = new TagHistoryCache();
        }

        return instance;
    }

    /**
     * Clears any existing instance of the cache, then creates a new one in its place. The new
     * instance will have the same enabled setting and policy as the current instance.
     */
    public static synchronized void reset() {
        // Capture the existing settings
        boolean enabled = instance == null ? true : instance.enabled;
        // A null policy is passed on so the constructor substitutes a default one.
        CachePolicy policy = instance == null ? null : instance.policy;

        // Create a new instance with the existing settings
        instance = new TagHistoryCache(enabled, policy);
    }

    /**
     * Empty the cache of all stored buckets.
     */
    public void clear() {
        synchronized(cacheMap) {
            synchronized(bucketList) {
                cacheMap.clear();
                bucketList.clear();
                currentMemSize = 0;
            }
        }
    }

    /**
     * True if this cache hasn't been set to be disabled.
     *
     * @return <code>true</code> if the cache will use cached data, <code>false</code> if it won't
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set if the cache should return data, or if it should bypass any stored data.
     *
     * @param value <code>true</code> to enable cache data, <code>false</code> to disable it
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if(getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("Tag history cache has been %s", value ? "enabled" : "disabled"));
        }
    }

    /**
     * Get the {@link CachePolicy} used to store and expire cache data.
     *
     * @return the cache policy in use
     */
    public CachePolicy getPolicy() {
        return policy;
    }

    /**
     * Set the {@link CachePolicy} to use to store and expire cache data.
     *
     * @param policy the policy to use
     */
    public void setPolicy(CachePolicy policy) {
        this.policy = policy;
    }

    /**
     * The logger to use for common, high level messages.
     *
     * @return the logger to use
     */
    protected Logger getLogger() {
        return log;
    }

    /**
     * The logger to use for debugging messages when spewing lots of messages is OK.
     *
     * @return the logger to use
     */
    protected Logger getBucketLogger() {
        return bucketlog;
    }

    /**
     * The window size is the length that has been provided in the provided params divided by the
     * number of expected return values (the
     * {@link com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams#getReturnSize()}).
     * The window size is also known as cadence. If the return size is not greater than one, the
     * return size itself is returned.
     *
     * @param params the query parameters
     * @return the window size in msecs per row
     */
    protected double getWindowSize(TagHistoryQueryParams params) {
        // With a return size of one or less there is no meaningful per-row width, so the size
        // itself stands in as the window. Example: a 60000 ms range over 60 rows gives a window of
        // 1000.0 ms per row.
        if(params.getReturnSize() > 1) {
            return Long.valueOf(
                    params.getEndDate().getTime() - params.getStartDate().getTime()
            ).doubleValue() / params.getReturnSize();
        }
        return params.getReturnSize();
    }

    /**
     * Get the number of bytes currently being used by this cache.
     *
     * @return the current size of the cache in bytes
     */
    public long getCurrentMemorySize() {
        synchronized(bucketList) {
            return currentMemSize;
        }
    }

    /**
     * Checks the current memory used by the existing buckets to the maximum allowed. The supplied
     * bucket size is checked against the room left to see if it will fit.
     *
     * @param size the bucket size to check
     * @return <code>true</code> if a bucket of that size could fit at this time
     */
    protected boolean hasRoomFor(int size) {
        // Strictly less than, so a bucket that would exactly fill the remaining space is refused.
        // Example: max 1000, used 600, a 400 byte bucket does not fit but 399 does.
        boolean ret = size < getPolicy().getMaxCacheSizeBytes() - currentMemSize;
        return ret;
    }

    /**
     * Eject buckets from the cache until there is enough room for this new one.
     *
     * @param bucket the bucket that needs room
     * @return <code>true</code> if there was enough room after ejecting less relevant buckets, or
     * <code>false</code> if not.
     */
    protected boolean createRoomFor(CacheBucket bucket) {
        int pos;
        int reqSize = bucket.getMemorySize();
        boolean ret = false;

        // A bucket larger than the whole cache can never fit, so nothing is ejected on its behalf.
        if(reqSize > getPolicy().getMaxCacheSizeBytes()) {
            return false;
        }

        pos = 0;
        // Sorting first puts the least relevant buckets at the front, which is where the eject
        // loop starts.
        maybeSortBuckets();

        synchronized(bucketList) {
            if(getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Attempting to create room for a bucket of size: %s and relevency: %s. " +
                        "Current cache size: %s", bucket.getMemorySize(), bucket.getRelevencyScore(), currentMemSize));
            }

            // Only buckets less relevant than the newcomer are ejected, and the loop stops at the
            // first one that is not, since the list is sorted ascending by relevancy.
            while(!hasRoomFor(reqSize) &&
                    pos < bucketList.size() &&
                    bucketList.get(pos).getRelevencyScore() < bucket.getRelevencyScore()) {
                CacheBucket b = bucketList.get(pos);
                int size = b.getMemorySize();

                // A bucket may refuse ejection; it is then skipped and stays counted in the memory
                // total.
                if(bucketList.get(pos).eject()) {
                    if(getLogger().isTraceEnabled()) {
                        getLogger().trace(String.format("Ejected bucket with size: %s and relevency: %s", size,
                                b.getRelevencyScore()));
                    }
                    currentMemSize -= size;
                    // The index is not advanced after removal because the next bucket shifts into
                    // this position.
                    bucketList.remove(pos);
                } else {
                    getLogger().trace("The bucket would not allow itself to be ejected.");
                    pos++;
                }
            }

            ret = hasRoomFor(reqSize);

            if(ret) {
                // The room is reserved here, inside the lock, so the size check and the
                // reservation cannot be split by another thread.
                currentMemSize += reqSize;
            }
        }

        return ret;
    }

    /**
     * The primary method of the cache. Create a dataset for the provided query using the given
     * history provider. If the cache is disabled, the query is marked with the no-cache flag, the
     * time range is empty or no rows are requested, the query goes straight to the backing
     * provider. Otherwise a compatible sub cache is looked up (or created) and asked for the data.
     *
     * @param backingProvider the provider used to load data that isn't held in the cache
     * @param queryParams     the params that are being used to query
     * @return the resulting Dataset, after all merging has been complete
     * @throws Exception if the query or merging failed.
     */
    public Dataset query(TagHistoryQueryProvider backingProvider, TagHistoryQueryParams queryParams)
            throws Exception {
        // Flag 2 marks a query that must bypass the cache. An empty or reversed time range, or a
        // non-positive return size, cannot be divided into windows, so these also go straight to
        // the backing provider.
        if(!isEnabled() ||
                queryParams.getQueryFlags().hasFlag(2) ||
                queryParams.getStartDate().getTime() >= queryParams.getEndDate().getTime() ||
                queryParams.getReturnSize() <= 0) {
            if(getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Cache will be avoided: %s",
                        (
                                isEnabled()
                                        ? "The query is marked with 'no-cache', or the parameters aren't compatible with" +
                                        " caching."
                                        : "The cache is disabled."
                        )));
            }
            return backingProvider.query(queryParams);
        }

        // The incoming params are copied so the time adjustment below can replace them without
        // touching the caller's object.
        TagHistoryQueryParams params = new BasicTagHistoryQueryParams(queryParams);
        CacheKey key = new CacheKey(params);
        SubCache cache = null;
        double winSize = getWindowSize(params);

        getLogger().debug(String.format("Quering for %d results for %s second range (window=%s) [%s,%s]",
                params.getReturnSize(), (params.getEndDate().getTime() - params.getStartDate().getTime()) / 1000,
                winSize, params.getStartDate().getTime(), params.getEndDate().getTime()));

        synchronized(cacheMap) {
            Collection<SubCache> potentials = cacheMap.get(key);

            for(SubCache sc : potentials) {
                // Sub caches under the same key are distinguished by window size; only one whose
                // window the policy deems compatible can serve this query.
                if(!getPolicy().areWindowsCompatible(winSize, sc.getWindowSize())) {
                    continue;
                }
                if(getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("Found compatible subcache: %s", sc));
                }

                cache = sc;

                /**
                 * If the provided params don't fall onto a window start position, we adjust
                 * the start and end points so they do. This allows the sub cache to see the
                 * params and know if there is request similarity, which helps its caching.
                 */
                if(!sc.getCacheParams().getStartDate().equals(params.getStartDate()) && winSize > 1) {
                    long inStart = params.getStartDate().getTime();
                    long scStart = sc.getCacheParams().getStartDate().getTime();
                    // Example: a sub cache starting at 1000 with a 500 ms window and a request
                    // starting at 2300 give diff 300, so the request is moved back to 2000 and its
                    // end becomes 2000 plus the return size times 500.
                    long diff = (inStart - scStart) % sc.getWindowSize().longValue();
                    // A negative diff, when the request starts before the sub cache, leaves the
                    // params unchanged.
                    if(diff > 0) {
                        inStart -= diff;
                        params = new TimeAlteredParams(
                                params, inStart, inStart + (params.getReturnSize() * sc.getWindowSize().longValue()), winSize);

                    }

                }
                // The first compatible sub cache wins; later ones under the same key are not
                // considered.
                break;
            }

            if(cache == null) {
                // The new sub cache is built from the unaltered params, so its start defines the
                // window grid later requests are aligned to.
                cache = new SubCache(this, key, params, winSize);
                cacheMap.put(key, cache);
                if(getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("No compatible subcache found, created one", cache));
                }
            }
        }

        return cache.getData(backingProvider, params);
    }

    /**
     * Tests if the provided bucket should be placed inside the cache, and if so, make room for it.
     * In other words, this method is here to make room for the new inbound bucket. The bucket is
     * always placed in the bucket list, ordered by relevancy; the return value tells whether there
     * was room for its data.
     *
     * @param bucket the bucket that will be registered
     * @return <code>true</code> if there was enough room for the bucket, <code>false</code> other
     * wise.
     */
    public boolean registerBucket(CacheBucket bucket) {
        boolean hasRoom = true;
        synchronized(bucketList) {
            // Removing first lets a re-registered bucket be placed again by its new score instead
            // of appearing twice.
            bucketList.remove(bucket);
            // The bucket is added to the list even when there was no room; the return value only
            // tells the caller whether its data may be stored.
            hasRoom = createRoomFor(bucket);

            int pos = 0;
            // The scan stops at the first bucket with a strictly higher score, so a new bucket
            // goes after others with equal scores and the list stays sorted ascending.
            while(pos < bucketList.size() &&
                    !(bucket.getRelevencyScore() < bucketList.get(pos).getRelevencyScore())) {
                pos++;
            }

            bucketList.add(pos, bucket);

            if(getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Registered bucket, data store allowed: %s. Bucket details: %s",
                        hasRoom, bucket));
            }
        }

        return hasRoom;
    }

    /**
     * Recalculates the bucket scores and sorts the list of buckets, but only when the policy
     * frequency for sorting has been met, since this is an expensive procedure.
     */
    protected void maybeSortBuckets() {
        long now = System.currentTimeMillis();

        // Scores are recalculated and the list resorted at most once per policy interval; between
        // sorts the order may lag behind the current relevancy.
        if(now - lastSortTime < getPolicy().getBucketSortFrequency()) {
            return;
        }
        lastSortTime = now;

        if(getLogger().isTraceEnabled()) {
            getLogger().trace("Sorting bucket heap.");
        }

        synchronized(bucketList) {
            for(CacheBucket b : bucketList) {
                b.calculateRelevency();
            }

            Collections.sort(bucketList, new Comparator<CacheBucket>() {
                public int compare(CacheBucket o1, CacheBucket o2) {
                    return Double.compare(o1.getRelevencyScore(), o2.getRelevencyScore());
                }
            });
        }
    }

    /**
     * A mask for TagHistoryQueryParams so the cache can test incoming queries with its different
     * buckets. The query used to populate the bucket may have similar aliases, window sizes and
     * backing providers, but the size and times most likely aren't the same (most common case is
     * the retrieve the latest data, which is necessarily changing). This mask allows the bucket
     * to supply those times.
     */
    protected static class TimeAlteredParams implements TagHistoryQueryParams {

        private TagHistoryQueryParams core;

        private Date start;

        private Date end;

        private int returnSize;

        /**
         * @param core       the core cache key params these are based off of
         * @param start      the start date in msecs
         * @param end        the end date in msecs
         * @param windowSize the computed window size for the start and end date needed to detect
         *                   if this cache can be used.
         */
        public TimeAlteredParams(TagHistoryQueryParams core, long start, long end, Double windowSize) {
            this.core = core;
            this.start = new Date(start);
            this.end = new Date(end);
            // The return size is recomputed from the altered range, rounding up. Example: range
            // 10000 ms with a 3000 ms window gives ceil(3.33) = 4 rows.
            this.returnSize = windowSize > 1 ?
                    Double.valueOf(Math.ceil((end - start) / windowSize)).intValue() :
                    windowSize.intValue();
        }

        public List<TagPath> getPaths() {
            return core.getPaths();
        }

        @Override
        public List<String> getAliases() {
            return core.getAliases();
        }

        public Date getStartDate() {
            return start;
        }

        public Date getEndDate() {
            return end;
        }

        public int getReturnSize() {
            return returnSize;
        }

        public AggregationMode getAggregationMode() {
            return core.getAggregationMode();
        }

        public ReturnFormat getReturnFormat() {
            return core.getReturnFormat();
        }

        public Flags getQueryFlags() {
            return core.getQueryFlags();
        }
    }

}
