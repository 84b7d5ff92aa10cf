package com.garvozo.ignition.common.sqltags.history.cache;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryProvider;
import com.garvozo.ignition.common.util.Flags;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * TagHistoryCache is a short-term tag history caching mechanism. The goal of the cache is to add some short term
 * throttling while also reducing repetitive queries on the Historian providers.
 */
public class TagHistoryCache {

    /**
     * Process-wide instance, created on first getInstance() and replaced by reset(); other
     * instances can still be built directly with the constructors.
     */
    private static TagHistoryCache instance = null;

    /**
     * Allow cache to be enabled/disabled.
     */
    private boolean enabled = true;

    /**
     * Policy decides window compatibility and the maximum cache size.
     */
    CachePolicy policy = new CachePolicy();

    /**
     * The cache of queries is a list of subcaches by CacheKey.
     */
    private final Multimap<CacheKey,SubCache> cacheMap = ArrayListMultimap.create();

    /**
     * Because the buckets ultimately control cache policy, all buckets have to registered here (otherwise they can't
     * control cache expiry).
     */
    private final SortedSet<CacheBucket> bucketList = Collections.synchronizedSortedSet(new TreeSet<>((o1, o2) -> {
        // Orders buckets by ascending relevancy score, so iterating the set in createRoomFor
        // visits the least relevant bucket first.
        double a = o1.getRelevencyScore();
        double b = o2.getRelevencyScore();
        int c = Double.compare(a, b);
        if(c!=0 || o1==o2) return c;
        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
    }));


    /**
     * Bytes reserved by registered buckets. It is read and changed only while holding the
     * bucketList lock.
     */
    private int currentMemSize = 0;

    private Logger log = LogManager.getLogger("Tags.History.Cache");

    private Logger bucketlog = LogManager.getLogger("Tags.History.Cache.Bucket");

    public TagHistoryCache() {
        this(true,null);
    }

    public TagHistoryCache(boolean enabled, CachePolicy policy) {
        this.enabled = enabled;
        this.policy = (policy==null)? new CachePolicy() : policy;
    }

    /**
     * Synchronized so concurrent first callers all receive the same instance.
     */
    public static synchronized TagHistoryCache getInstance(){
        if(instance==null) instance = new TagHistoryCache();
        return instance;
    }

    /**
     * The new instance keeps the previous enabled flag and policy but starts with no subcaches, no
     * buckets and zero memory. With no prior instance it is enabled with a default policy.
     */
    public static synchronized void reset() {
        boolean enabled = (instance==null || instance.enabled);
        CachePolicy policy = (instance==null)? null : instance.policy;
        instance = new TagHistoryCache(enabled, policy);
    }

    public void clear() {

        synchronized(cacheMap){
            synchronized(bucketList){
                cacheMap.clear();
                bucketList.clear();
                currentMemSize = 0;
            }
        }

    }
    //-------------------------------------------
    // Controls
    //-------------------------------------------
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
        if(getLogger().isDebugEnabled())getLogger().debug(String.format("Tag history cache has been %s", (value)? "enabled" : "disabled"));
    }

    public CachePolicy getPolicy() {
        return policy;
    }

    public void setPolicy(CachePolicy policy) {
        this.policy = policy;
    }

    protected Logger getLogger() {
        return log;
    }

    protected Logger getBucketLogger(){
        return bucketlog;
    }

    /**
     * Calculates the window for a set of query parameters
     */
    protected double getWindowSize(TagHistoryQueryParams params){

        // Window is milliseconds per returned row: a one hour range (3,600,000 ms) with 60 rows
        // gives 60,000. A return size of 0 or 1 is returned as the window itself.
        if(params.getReturnSize()>1){
            return Long.valueOf(params.getEndDate().getTime()- params.getStartDate().getTime()).doubleValue() / params.getReturnSize();
        } else {
            return params.getReturnSize();
        }

    }


    public long getCurrentMemorySize(){
        long l;
        synchronized(bucketList){
            l = currentMemSize;
        }
        return l;
    }

    /**
     * Strict comparison: with a 1000 byte maximum and 600 in use, a 400 byte bucket does not fit,
     * but a 399 byte one does.
     */
    protected boolean hasRoomFor(int size){
        return size < (getPolicy().getMaxCacheSizeBytes() - currentMemSize );
    }

    /**
     * Attempts to create enough room for the bucket that's pending caching. Start at the lowest relevancy
     * score entry and attempt to eject it if its relevancy score is not higher than the new bucket's.
     * @return TRUE if the bucket can be registered.
     */
    protected boolean createRoomFor(CacheBucket bucket){
        int reqSize = bucket.getMemorySize();
        boolean ret = false;
        //the entire policy is on memory - if the cache size is 0 or smaller than the bucket, we won't be able to do this anyway.
        if(reqSize>getPolicy().getMaxCacheSizeBytes()) return false;

        synchronized(bucketList) {
            if(getLogger().isDebugEnabled())getLogger().debug(String.format("Attempting to create room for a bucket of size: %s and relevency: %s. Current cache size: %s",
                    bucket.getMemorySize(),
                    bucket.getRelevencyScore(),
                    currentMemSize));
            Iterator<CacheBucket> bucketIterator = bucketList.iterator();
            // Stops as soon as there is room or the buckets run out. Only buckets no more relevant
            // than the new one are ejected, and only if eject() agrees. Removal goes through the
            // iterator so the set stays consistent while walking it.
            while (!hasRoomFor(reqSize) && bucketIterator.hasNext()) {
                CacheBucket b = bucketIterator.next();
                int size = b.getMemorySize();
                //The bucket may have a method of preventing itself from being ejected.
                if (bucket.getRelevencyScore() >= b.getRelevencyScore() && b.eject()) {
                    if(getLogger().isTraceEnabled())getLogger().trace(String.format("Ejected bucket with size: %s and relevency: %s", size, b.getRelevencyScore()));
                    currentMemSize -= size;
                    bucketIterator.remove();
                } else {
                    if(getLogger().isTraceEnabled())getLogger().trace(String.format("The bucket would not allow itself to be ejected.\n Existing bucket relevancy: %s, new bucket relevancy: %s", b.getRelevencyScore(), bucket.getRelevencyScore()));
                }
            }
            // The size is reserved here, before the caller adds the bucket to the list, so a later
            // registration already sees this memory as used.
            ret = hasRoomFor(reqSize);
            if(ret) currentMemSize +=reqSize;
        }
        return ret;
    }

    /**
     * Performs the cache lookup. Any incompatibilities (invalid time range or return size, or queries that have the
     * no-cache flag) will simply be passed over to the provider's query method.
     */
    public Dataset query(TagHistoryQueryProvider backingProvider, TagHistoryQueryParams queryParams) throws Exception {

       //for compatibility - we've got a simple enabled flag, but no direct access to the providers themselves otherwise.
       //if no-cache is set, or the time range is empty, or the return size is 1 or less, don't use the cache
       if( !isEnabled() ||
           (queryParams.getQueryFlags().hasFlag(2) ||
           (queryParams.getStartDate().getTime()>=queryParams.getEndDate().getTime())) ||
           (queryParams.getReturnSize()<=1)){
           if(getLogger().isTraceEnabled())getLogger().trace(String.format("Cache will be avoided: %s", (isEnabled())?"The query is marked with 'no-cache', or the parameters aren't compatible with caching.":"The cache is disabled."));
           return backingProvider.query(queryParams);
       }

       long queryStart = System.currentTimeMillis();
       SubCache cache = null;
       // params may be replaced below by time-aligned ones. queryParams is kept for the direct
       // fallback query.
       TagHistoryQueryParams params = new BasicTagHistoryQueryParams(queryParams);

        //build a cachekey.
        CacheKey key = new CacheKey(params);

       double winSize  = getWindowSize(params);
       getLogger().debug(String.format("Querying for %d results for %s second range (window=%s) [%s,%s]",
               params.getReturnSize(),
               (params.getEndDate().getTime()-params.getStartDate().getTime())/1000,
               winSize,
               params.getStartDate().getTime(),
               params.getEndDate().getTime()));

       // Lookup and creation share one lock, so concurrent queries with equal keys and compatible
       // windows end up on the same subcache.
       synchronized(cacheMap) {

           Collection<SubCache> potentials = cacheMap.get(key);

           //iterate through the compatible caches, and find one that supports the time range
           for (SubCache sc : potentials) {

               if(!getPolicy().areWindowsCompatible(winSize, sc.getWindowSize())){
                   continue;
               }

               if(getLogger().isTraceEnabled())getLogger().trace(String.format("Found compatible subcache: %s", sc));
               cache = sc;

               //if the start times aren't equal, align the requested start to the subcache's window grid.
               // just do a bullseye test, the end time will fall in line.
               if(!sc.getCacheParams().getStartDate().equals(params.getStartDate()) && winSize>1D){
                   long inStart = params.getStartDate().getTime();
                   long scStart = sc.getCacheParams().getStartDate().getTime();
                   //determine diff between start times, mod it against window to determine if we occur at the same offset
                   // if diff>0 then determine the nearest window before the start time requested
                   long diff =  ((inStart-scStart)%sc.getWindowSize().longValue());
                   if(diff>0){
                       //adjust query begin so it'll hit the cache.
                        inStart  = inStart-diff; //next wholesome value before
                       // End is start plus returnSize windows of the subcache. TimeAlteredParams
                       // then derives the return size from that range and the requested winSize.
                       params = new TimeAlteredParams(params,inStart,
                               inStart + (params.getReturnSize()*sc.getWindowSize().longValue()),winSize);
                   }
               }

               // Only the first compatible subcache is used.
               break;
           }

           if (cache == null){
               // The new subcache is built from the params as they stand, which are unaltered
               // because no subcache matched.
               cache = new SubCache(this,key,params,winSize);
               cacheMap.put(key, cache);
               if(getLogger().isTraceEnabled())getLogger().trace(String.format("No compatible subcache found, created one %s", cache));
           }
       }
        if(getLogger().isTraceEnabled()){
            long duration = System.currentTimeMillis()-queryStart;
            getLogger().trace(String.format("Duration of query: %s", duration));
        }

        try {
            // Runs outside the cacheMap lock so a slow provider query does not block other
            // lookups.
            return cache.getData(backingProvider,params);
        } catch (IllegalArgumentException e) {
            // On unexpected parameters just clear the cache and attempt to fulfill the query directly.
            log.warn("Clearing TagHistoryCache due to unexpected parameters: ", e);
            // Drops every subcache, then answers with the caller's original, unaligned parameters.
            synchronized(cacheMap) {
                cacheMap.clear();
            }
            return backingProvider.query(queryParams);
        }
    }

    /**
     * Registers a bucket, making room for it by ejecting less relevant buckets.
     * @return TRUE if the bucket could be stored.
     */
    public boolean registerBucket(CacheBucket bucket){

        long bucketRegStart = System.currentTimeMillis();

        boolean hasRoom;

        // createRoomFor takes the same lock again. Java monitors are reentrant, so this does not
        // deadlock.
        synchronized(bucketList) {
            //remove conflicts (i.e. a provisional bucket may already be registered)
            if(bucket instanceof StandardCacheBucket && ((StandardCacheBucket)bucket).isProvisional()) {
                // Takes a previously registered provisional bucket out first, so it is not among
                // the candidates ejected to make room for itself.
                bucketList.remove(bucket);
            }

            hasRoom = createRoomFor(bucket);

            //If the bucket has room, assign it to the buckets array so others know what to eject.
            if(hasRoom) bucketList.add(bucket);
            if(getLogger().isDebugEnabled())getLogger().debug(String.format("Registered bucket, data store allowed: %s. Bucket details: %s",hasRoom,bucket));

        }

        if(getLogger().isTraceEnabled()){
            long bucketRegDuraction = System.currentTimeMillis() - bucketRegStart;
            getLogger().trace(String.format("Bucket registration took %s ms", bucketRegDuraction));
        }

        return hasRoom;
    }

    /**
     * Query parameters wrapping another set, with altered start and end times and a return size derived
     * from the window size.
     */

    static protected class TimeAlteredParams implements TagHistoryQueryParams{

        private TagHistoryQueryParams core;
        private Date start;
        private Date end;
        private int returnSize;

        public TimeAlteredParams(TagHistoryQueryParams core, long start, long end, Double windowSize){
            this.core = core;
            this.start = new Date(start);
            this.end = new Date(end);
            // Example: range 120,000 to 3,720,000 with window 60,000 gives ceil(3,600,000 /
            // 60,000) = 60 rows. A window of 1 or less is used directly as the return size.
            returnSize = (windowSize>1)?Double.valueOf(Math.ceil((end-start) / windowSize)).intValue() : windowSize.intValue();
        }

        @Override
        public List<? extends Path> getPaths() {
            return core.getPaths();
        }

        @Override
        public List<String> getAliases() {
            return core.getAliases();
        }

        @Override
        public Date getStartDate() {
            return start;
        }

        @Override
        public Date getEndDate() {
            return end;
        }

        @Override
        public int getReturnSize() {
            return returnSize;
        }

        @Override
        public Aggregate getAggregationMode() {
            return core.getAggregationMode();
        }

        @Override
        public List<Aggregate> getColumnAggregationModes() {
            return core.getColumnAggregationModes();
        }

        @Override
        public ReturnFormat getReturnFormat() {
            return core.getReturnFormat();
        }

        @Override
        public Flags getQueryFlags() {
            return core.getQueryFlags();
        }

    }
}
