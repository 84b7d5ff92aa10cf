/*
 * Collects the historical tag values from one scan class execution, together with provider,
 * gateway, rate and execution time. Callers can flag single values with markAsBad; badData then
 * returns them as a new set, which is then flagged through usingBadData. contains uses a hash map
 * keyed on source and timestamp. The map is built lazily and tied to the list's modCount, and add
 * keeps it current. groupData merges sets into a BasicDataTransaction.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.history.GroupableData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class BasicScanclassHistorySet extends ArrayList<HistoricalTagValue> implements ScanclassHistorySet, GroupableData {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int execRate;
    private Date execTime;
    private final String providerName;
    private final String gatewayName;
    @Nullable
    private Exception failureReason;
    private boolean isRetry;
    @Nullable
    private List<HistoricalTagValue> badData;
    private boolean isUsingBadData;

    public BasicScanclassHistorySet(String providerName, String scName, int execRate) {
        // With this constructor the gateway name stays null.
        this(null, providerName, scName, execRate);
    }

    public BasicScanclassHistorySet(String gatewayName, String providerName, String scName, int execRate) {
        this.name = scName;
        this.execRate = execRate;
        this.providerName = providerName;
        this.gatewayName = gatewayName;

        // The execution time defaults to the moment of construction, and setExecutionTime can
        // replace it.
        this.execTime = new Date();
    }

    @Override
    public String getLoggerName() {
        return null;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    @Override
    public String getSignature() {
        return "SQLTag History Data";
    }

    @Override
    public int getDataCount() {
        // An empty set reports 1, so the count is never 0; a set with 3 values reports 3.
        return (size() == 0) ? 1 : size(); // empty hs count as a 1-size.
    }

    @Override
    public int getExecRate() {
        return execRate;
    }

    @Override
    public Date getExecutionTime() {
        return execTime;
    }

    public void setExecutionTime(Date execTime) {
        this.execTime = execTime;
    }

    @Override
    public String getSetName() {
        return name;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public void markAsBad(HistoricalTagValue value) {
        // The bad list is created on the first mark, so sets with no bad data never allocate it.
        if (badData == null) {
            badData = new ArrayList<>();
        }

        badData.add(value);
    }

    /**
     * Returns a HistoricalData object that contains all the 'bad' data from this scanclass data set, marked by .markAsBad() ... if no bad
     * data is present, returns null;
     *
     * @return BasicScanclassHistorySet or null if there's no bad data.
     */
    @Nullable
    @Override
    public HistoricalData badData() {
        // Returns null when nothing was marked. The copy keeps the name, provider, gateway and
        // rate, but gets a new execution time and none of the retry or bad-data flags.
        if (badData == null || badData.isEmpty()) {
            return null;
        }

        BasicScanclassHistorySet clonedData = new BasicScanclassHistorySet(gatewayName, providerName, name, execRate);
        clonedData.addAll(badData);
        return clonedData;
    }

    @Override
    public void usingBadData(boolean usingBadData) {
        this.isUsingBadData = usingBadData;
    }

    @Override
    public boolean usingBadData() {
        return isUsingBadData;
    }

    @Override
    public void setRetry(boolean isRetry) {
        this.isRetry = isRetry;
    }

    @Override
    public boolean isRetry() {
        return isRetry;
    }

    @Override
    public void setFailureReason(@Nullable Exception failureReason) {
        // Keeps the first non-null reason and ignores later calls once one is stored; a null
        // argument leaves the field open.
        if (this.failureReason == null) {
            this.failureReason = failureReason;
        }
    }

    @Override
    public Exception failureReason() {
        // Never returns null and falls back to a generic exception when no reason was recorded.
        return failureReason != null ? failureReason : new Exception("Unknown error forwarding data");
    }

    @Override
    public String toString() {
        // Prints the execution time both as a date and as epoch milliseconds, followed by the
        // list's own rendering.
        return String.format("(%s: %s @ %s, %s/%s) %s", providerName, name, execRate, execTime, execTime.getTime(),
                super.toString());
    }

    /**
     * Keeps the lookup cache in step with adds; any other change to the list, such as addAll or
     * remove, makes contains rebuild it.
     */
    @Override
    public boolean add(HistoricalTagValue e) {
        // Adopts the new modCount only if the cache matched before the add. For example, with
        // cache count 5 and modCount 5, the add makes modCount 6 and the cache count becomes 6. A
        // cache that was already stale stays stale, so contains rebuilds it.
        final boolean cacheCurrent = containsCacheModCount == modCount;
        if (super.add(e)) {
            addToCache(e);
            if (cacheCurrent) {
                containsCacheModCount = modCount;
            }
            return true;
        }

        return false;
    }

    /**
     * Maps each source and timestamp pair to its value. It stays null until the first contains and
     * is transient, so it is rebuilt after deserialization.
     */
    private transient Map<Multikey, HistoricalTagValue> containsCache = null;

    /**
     * The modCount at which containsCache last matched the list.
     */
    private transient int containsCacheModCount;

    protected void addToCache(HistoricalTagValue htv) {
        // Does nothing until contains has built the map.
        if (containsCache != null) {
            containsCache.put(new Multikey(htv.getSource(), htv.getTimestamp()), htv);
        }
    }

    @Override
    public boolean contains(final Object o) {
        // A null or non-tag argument, or an empty list, answers false without building the cache.
        if (o == null || !(o instanceof HistoricalTagValue) || size() == 0) {
            return false;
        }

        // The lock covers only the rebuild and the lookup here; add does not take it.
        synchronized (this) {
            // Rebuilds when the map was never built or when a change bypassed add, such as addAll
            // or remove.
            if (containsCache == null || containsCacheModCount != modCount) {
                containsCache = new HashMap<>();
                for (HistoricalTagValue htv : this) {
                    addToCache(htv);
                }
                containsCacheModCount = modCount;
            }

            // get key from existing map
            HistoricalTagValue other = (HistoricalTagValue) o;
            Multikey mk = new Multikey(other.getSource(), other.getTimestamp());
            HistoricalTagValue existing = containsCache.get(mk);
            // A matching key alone is not enough: the stored value must also equal o. The same
            // source and timestamp with different content gives false.
            return (existing != null && existing.equals(other));
        }
    }

    @Override
    public String getGroupId() {
        // Every set groups under its flavor name, which is SQLTAG.
        return getFlavor().toString();
    }

    @Override
    public GroupableData groupData(GroupableData other) {
        // Joins an existing transaction by adding itself. Otherwise it builds a new one holding
        // this set first and then the other, with getLoggerName's null as the logger name.
        if (other instanceof BasicDataTransaction) {
            ((BasicDataTransaction) other).addData(this);
            return other;
        } else {
            BasicDataTransaction ret = new BasicDataTransaction(getLoggerName(), getFlavor());
            ret.addData(this);
            ret.addData(other);
            return ret;
        }
    }

}
