/*
 * Tracks the tags run for one scan class and one driver, together with that driver's last-run
 * statistics and a staleness flag. The member tag set and the historical tag set are
 * copy-on-write. Each add or remove builds a new HashSet under that set's own lock and swaps the
 * reference, so readers take the current set and iterate it without holding the lock. Historical
 * tags also keep a reference count per lower-cased primary history provider name. Staleness is
 * derived from the run statistics by evaluateStaleness, and each change is pushed into every
 * member tag that is an ExternalTag.
 */
package com.garvozo.ignition.gateway.sqltags.scanclasses;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.ScanClassStats;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.gateway.sqltags.execution.tags.ExternalTag;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.ScanClassInstance;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BasicScanClassInstance implements ScanClassStats, ScanClassInstance {

    /**
     * Name of the driver whose tags and statistics this instance holds; it is returned by
     * getDriverName and shown by toString.
     */
    String driverName;

    Date lastExec;
    Integer lastExecDuration=0;
    Integer lastExecRate = 0;
    Integer lastExecOPCWrites = 0;
    Integer lastExecOPCReads = 0;
    Integer lastExecDBWrites = 0;
    Integer lastExecDBReads = 0;
    Integer lastExecDelay = 0;
    Integer avgExecDuration = 0;
    Integer execCount = 0;
    Date nextExec;

    /**
     * Starts true, so tags added before the first staleness evaluation or stats copy are marked
     * stale.
     */
    boolean isStale = true;
    ScanClass scanClass;



    private final Object memberTagLock = new Object();
    /**
     * Never changed in place: add and remove build a new set under memberTagLock and assign it
     * here, so a reference taken earlier keeps its contents.
     */
    private Set<ExecutableTag> memberTags = new HashSet<ExecutableTag>();

    private final Object histTagLock = new Object();
    private Set<ExecutableTag> historicalTags = new HashSet<ExecutableTag>();
    /**
     * Maps a lower-cased provider name to the number of historical tags that named it, for example
     * two tags on "Hist" and one on "hist" give {"hist"=3}; guarded by histTagLock.
     */
    private Map<String, Integer> historyProviderRefMap = new HashMap<String, Integer>();

    public BasicScanClassInstance(String driverName) {
        this.driverName = driverName;
    }

    public BasicScanClassInstance(ScanClass sc, String driverName) {
        this(driverName);
        this.scanClass = sc;
    }


    //Use this to add to the external driver list.  Just copy the collection.
    protected void internalAddTags(Collection<ExecutableTag> tags) {
        // Incoming external tags take the current staleness before the new set is published, so
        // they never show a state that differs from this instance.
        synchronized(memberTagLock) {
            for(ExecutableTag tag : tags) {
                if(ExternalTag.class.isAssignableFrom(tag.getClass()) ) {
                    ((ExternalTag)tag).setStale(isStale);
                }
            }
            // Copy, add, then swap the reference, so readers of the old set are not disturbed;
            // duplicates collapse because it is a Set.
            Set<ExecutableTag> newSet = new HashSet<ExecutableTag>(memberTags);
            newSet.addAll(tags);
            memberTags = newSet;
        }

    }

    public void addHistoricalTags(Collection<ExecutableTag> tags) {
        synchronized(histTagLock) {
            Set<ExecutableTag> newSet = new HashSet<ExecutableTag>(historicalTags);
            for(ExecutableTag t: tags) {
                newSet.add(t);
                String histProv = (String)t.getAttribute(TagProp.PrimaryHistoryProvider).getValue();
                // Tags with a null or empty primary history provider join the set but add no
                // provider count.
                if(histProv != null && !"".equals(histProv)) incrementHistoryReference(histProv);
            }
            historicalTags = newSet;
        }
    }

    private void incrementHistoryReference(String provider) {
            // The name is lower-cased on both increment and decrement, so providers that differ
            // only in case share one count; callers hold histTagLock.
            Integer cnt = historyProviderRefMap.get(provider.toLowerCase());
            if(cnt == null) cnt = 0;
            historyProviderRefMap.put(provider.toLowerCase(), ++cnt);
    }

    private void decrementHistoryReference(String provider) {
            Integer cnt = historyProviderRefMap.get(provider.toLowerCase());
            if(cnt != null) {
                // The key is removed once its count reaches zero, so getHistoryProviderSet stops
                // listing it; a provider with no entry is ignored.
                if(--cnt <= 0) historyProviderRefMap.remove(provider.toLowerCase());
                else historyProviderRefMap.put(provider.toLowerCase(), cnt);
            }
    }


    public Collection<ExecutableTag> getTags() {
        Set<ExecutableTag> tmp;
        synchronized(memberTagLock) {
            // The view wraps the set current at this moment; later adds and removes swap in a new
            // set, so the returned view keeps the old contents.
            tmp = Collections.unmodifiableSet(memberTags);
        }
        return tmp;
    }


    /**
     * Returns the live reference without a copy; callers only read it, because the set is shared
     * with every other reader.
     */
    protected Set<ExecutableTag> getCurrentTagSet() {
        Set<ExecutableTag> tmp;
        synchronized(memberTagLock) {
            tmp = memberTags;
        }
        return tmp;

    }

    protected Set<ExecutableTag> getCurrentHistTagSet() {
        Set<ExecutableTag> tmp;
        synchronized(histTagLock) {
            tmp = historicalTags;
        }
        return tmp;
    }

    /**
     * Returns an unmodifiable view of the current set of member historical tags.
     */

    public Collection<ExecutableTag> getHistoricalTags() {
        return Collections.unmodifiableSet(getCurrentHistTagSet());
    }

    /**
     * Clears each tag's evaluated state so that evaluateTags will evaluate it again in the next
     * pass.
     */
    protected void resetTagEvaluation(Set<ExecutableTag> tags) {
        //Reset evaluation state before a new pass
        for(ExecutableTag tag: tags) {
            tag.resetEvaluation();
        }
    }

    /**
     * Resets and evaluates all member tags.
     * @return true if there were any member tags to evaluate
     */
    protected boolean runTagEvaluation() {
        boolean didSomething = false;

        // One snapshot is used for both the reset and the evaluation, so both steps see the same
        // tags even if tags are added or removed meanwhile.
        Set<ExecutableTag> tagsToExec = getCurrentTagSet();

        if(tagsToExec.size() > 0) {
            resetTagEvaluation(tagsToExec);
            evaluateTags(tagsToExec);
            didSomething = true;
        }
        return didSomething;
    }

    protected void evaluateTags(Set<ExecutableTag> tags) {
        //Do tag evaluation
        for(ExecutableTag tag : tags) {
            // The isEvaluated check means this loop evaluates each tag at most once per pass.
            if(!tag.isEvaluated()) tag.evaluate();
        }
    }


    protected void removeTags(Collection<ExecutableTag> tags) {
        // A null or empty collection returns at once, without copying the set.
        if(tags != null && tags.size() > 0) {
            synchronized(memberTagLock) {
                Set<ExecutableTag> newSet = new HashSet<ExecutableTag>(memberTags);
                newSet.removeAll(tags);
                memberTags = newSet;
            }
        }
    }

    public void removeHistoricalTags(Collection<ExecutableTag> tags) {
        if(tags != null && tags.size() > 0) {
            synchronized(histTagLock) {
                Set<ExecutableTag> newSet = new HashSet<ExecutableTag>(historicalTags);
                for(ExecutableTag tag: tags) {
                    // The provider count is decremented for each tag passed in, looked up by its
                    // current primary history provider attribute.
                    String histProv = (String)tag.getAttribute(TagProp.PrimaryHistoryProvider).getValue();
                    if(histProv != null && !"".equals(histProv)) decrementHistoryReference(histProv);
                    newSet.remove(tag);
                }
                historicalTags = newSet;
            }
        }
    }

    /**
     * Get a set of the (lower-cased) primary history provider names in use by the historical
     * member tags of the scanclass. Tags without a primary history provider are not counted.
     * @return an unmodifiable view of the provider names
     */

    public Set<String> getHistoryProviderSet() {
        // The set is a copy of the map keys at the time of the call; later changes are not shown.
        Set<String> providers;
        synchronized(histTagLock) {
            providers = Collections.unmodifiableSet(new HashSet<String>(historyProviderRefMap.keySet()));
        }
        return providers;
    }

    /**
     * Adds the path of each current member tag into the caller's set; paths already present stay
     * single.
     */
    public void addAllTagPaths(Set<TagPath> set) {
        Set<ExecutableTag> tags = getCurrentTagSet();
        for(ExecutableTag tag: tags) {
            set.add(tag.getTagPath());
        }
    }

    @Override
    public boolean isStale() {
        return isStale;
    }

    /**
     * The flag is changed under memberTagLock only when the value really changes, and the member
     * set is taken at the same moment.
     */
    protected void setStale(boolean value) {
        boolean update = false;
        Set<ExecutableTag> tags = null;
        synchronized(memberTagLock) {
            if (isStale != value) {
                isStale = value;
                update = true;
                tags = getCurrentTagSet();
            }
        }
        // Pushing the new value into the tags happens outside the lock, and only after a real
        // change, so repeated calls with the same value do nothing.
        if(update) {
            for(ExecutableTag tag: tags) {
                if(ExternalTag.class.isAssignableFrom(tag.getClass())) {
                    ((ExternalTag)tag).setStale(value);
                }
            }
        }
    }


    @Override
    public void copyStats(ScanClassInstance sci) {
            // Every statistic except execCount is copied from the other instance; staleness is
            // applied last through setStale so that member external tags follow it.
            this.lastExec = sci.getLastExec();
            this.lastExecDuration = sci.getLastExecDuration();
            this.lastExecRate = sci.getLastExecRate();
            this.lastExecOPCWrites = sci.getLastExecOPCWrites();
            this.lastExecOPCReads = sci.getLastExecOPCReads();
            this.lastExecDBWrites = sci.getLastExecDBWrites();
            this.lastExecDBReads = sci.getLastExecDBReads();
            this.lastExecDelay = sci.getLastExecDelay();
            this.avgExecDuration = sci.getAvgExecDuration();
            this.nextExec = sci.getNextExec();
        setStale(sci.isStale());
    }

    /**
     * A rate of 0 is never stale; otherwise the instance is stale when either date is missing, or
     * when now is past nextExec by at least the scan class stale timeout, which defaults to 10000
     * ms.
     */
    public void evaluateStaleness(Date now) {
        boolean stale = true;
        if((lastExecRate != null) && (lastExecRate == 0)) {
            stale = false;
        } else if(lastExec != null && nextExec != null) {
            // Example: nextExec at 1000 ms and now at 12000 ms give diff 11000, which is at least
            // the 10000 default, so the instance is stale; at now 9000 ms it would not be.
            if(nextExec.compareTo(now) < 0) {
                long diff = now.getTime() - nextExec.getTime();
                int timeout = 10000;
                if(scanClass != null && scanClass.getStaleTimeout() != null) {
                    timeout = scanClass.getStaleTimeout();
                }
                stale =  diff >= timeout;
            } else {
                stale = false;
            }
        } else {
            stale = true;
        }
        setStale(stale);
    }

    @Override
    public String toString() {
            synchronized(memberTags) {
                return "SCI[name=\"" + getScanClass().getName() + "\", driver=\"" + driverName + "\", stale=" + isStale + ", tags=" + memberTags.size() + "]";
            }
    }

    @Override
    public Integer getAvgExecDuration() {
        return avgExecDuration;
    }

    @Override
    public String getDriverName() {
        return driverName;
    }

    protected void setDriverName(String name) {
        this.driverName = name;
    }

    @Override
    public Integer getExecCount() {
        return execCount;
    }

    @Override
    public Date getLastExec() {
        return lastExec;
    }

    @Override
    public Integer getLastExecDBReads() {
        return lastExecDBReads;
    }

    @Override
    public Integer getLastExecDBWrites() {
        return lastExecDBWrites;
    }

    @Override
    public Integer getLastExecDelay() {
        return lastExecDelay;
    }

    @Override
    public Integer getLastExecDuration() {
        return lastExecDuration;
    }

    @Override
    public Integer getLastExecOPCReads() {
        return lastExecOPCReads;
    }

    @Override
    public Integer getLastExecOPCWrites() {
        return lastExecOPCWrites;
    }

    @Override
    public Integer getLastExecRate() {
        return lastExecRate;
    }

    @Override
    public Date getNextExec() {
        return nextExec;
    }

    @Override
    public ScanClass getScanClass() {
        return scanClass;
    }

    public void setScanClass(ScanClass scanClass) {
        this.scanClass = scanClass;
    }

    public void setAvgExecDuration(Integer avgExecDuration) {
        this.avgExecDuration = avgExecDuration;
    }

    public void setExecCount(Integer execCount) {
        this.execCount = execCount;
    }

    public void setLastExec(Date lastExec) {
        this.lastExec = lastExec;
    }

    public void setLastExecDBReads(Integer lastExecDBReads) {
        this.lastExecDBReads = lastExecDBReads;
    }

    public void setLastExecDBWrites(Integer lastExecDBWrites) {
        this.lastExecDBWrites = lastExecDBWrites;
    }

    public void setLastExecDelay(Integer lastExecDelay) {
        this.lastExecDelay = lastExecDelay;
    }

    public void setLastExecDuration(Integer lastExecDuration) {
        this.lastExecDuration = lastExecDuration;
    }

    public void setLastExecOPCReads(Integer lastExecOPCReads) {
        this.lastExecOPCReads = lastExecOPCReads;
    }

    public void setLastExecOPCWrites(Integer lastExecOPCWrites) {
        this.lastExecOPCWrites = lastExecOPCWrites;
    }

    public void setLastExecRate(Integer lastExecRate) {
        this.lastExecRate = lastExecRate;
    }

    public void setNextExec(Date nextExec) {
        this.nextExec = nextExec;
    }

}
