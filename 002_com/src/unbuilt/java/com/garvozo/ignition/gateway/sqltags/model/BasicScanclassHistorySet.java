/*
 * A list of historical tag values for one set name and execution rate, stamped with its
 * construction time, whose flavor, signature and logger name are fixed. Membership tests use a
 * lazily built map keyed by source and timestamp. add keeps that map current, and contains
 * rebuilds it whenever the list's modCount has moved past the recorded one.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.util.Multikey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BasicScanclassHistorySet extends ArrayList<HistoricalTagValue> implements ScanclassHistorySet {
    private static final long serialVersionUID = 1L;
    
    private final String name;
    private final int execRate;
    private final Date execTime;
    
    public BasicScanclassHistorySet(String scName, int execRate) {
        name = scName;
        this.execRate = execRate;
        // The execution time is taken when the set is constructed, not supplied by the caller.
        this.execTime = new Date();
    }

    public String getLoggerName() {
        return null;
    }

    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    public String getSignature() {
        return "SQLTag History Data";
    }

    public int getDataCount() {
        // An empty set still reports 1; sizes 0, 1 and 5 give 1, 1 and 5.
        return size() == 0 ? 1 : size();
    }

    public int getExecRate() {
        return execRate;
    }

    public Date getExecutionTime() {
        return execTime;
    }

    public String getSetName() {
        return name;
    }

    @Override
    public String toString() {
        // Prints the name, the rate, the date and its epoch milliseconds, then the list contents.
        return String.format("(%s @ %s, %s/%s) %s", name, execRate,execTime, execTime.getTime(), super.toString());
    }
    
    @Override
    public boolean add(HistoricalTagValue e) {
        // The flag records whether the cache matched the list before this add. super.add bumps
        // modCount, so the recorded count is advanced only if the cache was current and now holds
        // the new entry. A cache that was already stale stays stale, so contains rebuilds it.
        final boolean cacheCurrent = containsCacheModCount == modCount;
        if (super.add(e)) {
            addToCache(e);
            if (cacheCurrent) {
                containsCacheModCount = modCount;
            }
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Maps (source, timestamp) to a value. It stays null until the first contains call on a
     * non-empty list, and it is transient, so it is not serialized.
     */
    private transient Map<Multikey, HistoricalTagValue> containsCache = null;
    
    /**
     * The modCount at which containsCache last matched the list contents.
     */
    private transient int containsCacheModCount;
    
    protected void addToCache(HistoricalTagValue htv) {
        if (containsCache != null) {
            // A value with the same source and timestamp as an earlier one replaces it in the map,
            // so lookups compare against the later value.
            this.containsCache.put(new Multikey(htv.getSource(), htv.getTimestamp()), htv);
        }
    }
    
    /**
     * Override to support less intensive searching, using a lazily built cache keyed by source and timestamp.
     */
    @Override
    public boolean contains(Object o) {
        if (o == null || !(o instanceof HistoricalTagValue)) {
            return false;
        }
        
        // An empty list returns early without building the cache.
        if (this.size() == 0) {
            return false;
        }
        
        synchronized(this) {
            // Builds the cache from the current contents. Later adds keep it up to date through
            // addToCache; any other change to the list rebuilds it here.
            if (containsCache == null || containsCacheModCount != modCount) {
                containsCache = new HashMap<Multikey, HistoricalTagValue>();
                for (HistoricalTagValue htv : this) {
                    addToCache(htv);
                }
                containsCacheModCount = modCount;
            }
            
            final HistoricalTagValue other = (HistoricalTagValue)o;
            final Multikey mk = new Multikey(other.getSource(), other.getTimestamp());
            final HistoricalTagValue existing = containsCache.get(mk);
            // A key match alone is not enough. The stored value must also equal the argument, so a
            // different value at the same source and timestamp reports false.
            return (existing == null) ? false : existing.equals(other);
        }
    }
}
