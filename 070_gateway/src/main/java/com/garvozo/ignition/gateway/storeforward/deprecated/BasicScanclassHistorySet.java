/*
 * Legacy batch of tag history values from one scan class execution, kept as a list together with
 * gateway, provider and set names, execution rate and execution time. contains uses a lazily built
 * map from source and timestamp to value; add keeps the map current, and any other change to the
 * list, seen through ArrayList's modCount, makes the next contains rebuild it. Every set reports
 * the tag flavor as its group id, and upgrade copies the metadata and each upgraded value into a
 * BasicTagGroupHistorySet.
 */
package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.sqltags.model.BasicTagGroupHistorySet;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

@Deprecated(since = "8.3.0")
public class BasicScanclassHistorySet extends ArrayList<HistoricalTagValue> implements ScanclassHistorySet, GroupableData {

    private static final long serialVersionUID = 1L;

    public static final Pair<String, String> LEGACY_CLASS_PATH = Pair.of(
        "com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet",
        BasicScanclassHistorySet.class.getName());

    private final String name;
    private final int execRate;
    private Date execTime;
    private final String providerName;
    private final String gatewayName;

    public BasicScanclassHistorySet(String providerName, String scName, int execRate) {
        // The gateway name is left null.
        this(null, providerName, scName, execRate);
    }

    public BasicScanclassHistorySet(String gatewayName, String providerName, String scName, int execRate) {
        this.name = scName;
        this.execRate = execRate;
        this.providerName = providerName;
        this.gatewayName = gatewayName;
        // The execution time starts as the moment of construction and can be replaced through
        // setExecutionTime.
        this.execTime = new Date();
    }

    public BasicScanclassHistorySet copy() {
        // The copy shares the same Date object and the same value references, and its contains
        // cache starts empty.
        BasicScanclassHistorySet historySet = new BasicScanclassHistorySet(gatewayName, providerName, name, execRate);
        historySet.execTime = execTime;
        historySet.addAll(this);
        return historySet;
    }

    @Override
    public @Nullable String getLoggerName() {
        return null;
    }

    @Override
    public HistoryFlavor getFlavor() {
        return HistoryFlavor.SQLTAG;
    }

    @Override
    public String getSignature() {
        return HistoricalTagValue.TAG_DATA_SIGNITURE;
    }

    @Override
    public int getDataCount() {
        // An empty set still counts as 1; four values count as 4.
        return size() == 0 ? 1 : size();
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
    public void markAllAsBad() {
        forEach(this::markAsBad);
    }

    @Override
    public void clearBadData() {
    }

    @Override
    public void markAsBad(HistoricalTagValue value) {
    }

    @Override
    public @Nullable HistoricalData badData() {
        return null;
    }

    @Override
    public void setFailureReason(Exception e) {
    }

    @Override
    public Exception failureReason() {
        return null;
    }

    @Override
    public void setRetry(RetryHistoricalData.RetryState state) {
    }

    @Override
    public RetryHistoricalData.RetryState retryState() {
        return null;
    }

    @Override
    public boolean retryEnabled() {
        return false;
    }

    @Override
    public String toString() {
        // For provider "default", set "Default" and rate 1000 this gives "(default: Default @
        // 1000, <date>/<millis>) [values]".
        return String.format(
            "(%s: %s @ %s, %s/%s) %s",
            providerName,
            name,
            execRate,
            execTime,
            execTime.getTime(),
            super.toString());
    }

    // Keeps the contains cache in sync with the list once the cache has been built
    @Override
    public boolean add(HistoricalTagValue e) {
        // The cache is updated only after it has been built, so values added earlier are picked up
        // when the cache is built; any other change to the list makes contains rebuild it.
        final boolean cacheCurrent = containsCacheModCount == modCount;
        // cacheCurrent has to be read before this call, because ArrayList.add increments modCount.
        if (super.add(e)) {
            addToCache(e);
            if (cacheCurrent) {
                // The map already holds the new value, so it is marked current; if it was stale or
                // not yet built, the mismatch is left and the next contains rebuilds it.
                containsCacheModCount = modCount;
            }
            return true;
        }
        return false;
    }

    /**
     * Transient, so it is null after deserialization and is rebuilt by the first contains.
     */
    private transient Map<Multikey, HistoricalTagValue> containsCache = null;

    /**
     * The modCount the map last matched; any difference from modCount forces a rebuild.
     */
    private transient int containsCacheModCount;

    protected void addToCache(HistoricalTagValue htv) {
        if (containsCache != null) {
            // A later value with the same source and timestamp replaces the earlier one under that
            // key.
            containsCache.put(new Multikey(htv.getSource(), htv.getTimestamp()), htv);
        }
    }

    /**
     * Lookup is by source and timestamp, then equals. When two values share both, only the last
     * one added stays in the cache, so an earlier equal-keyed value may not be found. Other list
     * changes, such as remove, make the next call rebuild the cache.
     */
    @Override
    public boolean contains(Object o) {
        // Non-tag arguments and an empty list return false without building the map.
        if (!(o instanceof HistoricalTagValue) || size() == 0) {
            return false;
        }

        // the cache, keyed by source and timestamp, is built lazily on the first lookup
        synchronized (this) {
            // After a remove, for example, modCount no longer matches and the whole map is rebuilt
            // from the list.
            if (containsCache == null || containsCacheModCount != modCount) {
                containsCache = new HashMap<>();
                for (HistoricalTagValue htv : this) {
                    addToCache(htv);
                }
                containsCacheModCount = modCount;
            }
            HistoricalTagValue other = (HistoricalTagValue) o;
            Multikey mk = new Multikey(other.getSource(), other.getTimestamp());
            HistoricalTagValue existing = containsCache.get(mk);
            // A value stored under the same source and timestamp that is not equal to the argument
            // gives false.
            return existing != null && existing.equals(other);
        }
    }

    @Override
    public String getGroupId() {
        // The flavor has no subtype, so this is "__sqltaghistory__" and all such sets share one
        // group; groupData is not overridden here, so the interface default throws.
        return getFlavor().toString();
    }

    @Override
    public PersistentDataBundle<?> upgrade(String engineId) {
        // The new set gets the same names, rate and execution time, then each value is upgraded
        // with the engine id.
        var historySet = new BasicTagGroupHistorySet(gatewayName, providerName, name, execRate, execTime);

        forEach(val -> historySet.add(val.upgrade(engineId)));

        return PersistentDataBundle.of(StorageKey.repeated(engineId), historySet);
    }
}
