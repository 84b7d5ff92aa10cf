/*
 * Routes historical data to one of several child sinks chosen by flavor. The first child whose
 * acceptsData is true for a flavor handles it, and that choice is cached per flavor until a sink
 * is removed. Startup and shutdown reach every child, and isAccepting needs every child to be
 * accepting. getInfo folds the children's availability and messages into one report that carries
 * this aggregate's own store metric. Compound operations lock the synchronized child list.
 */
package com.garvozo.ignition.gateway.history.sf.sinks;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AggregateSink implements DataSink {

    /**
     * Loops over this list hold its monitor, because iterating a synchronized list is not guarded
     * by the wrapper itself.
     */
    List<DataSink> sinks;
    boolean started = false;
    private String name;

    /**
     * Records the timing and item count of each store that a child completes without throwing.
     */
    private StatMetric storeMetric = new StatMetric();

    public AggregateSink(String pipelineName, DataSink ... dataSinks) {
        name = pipelineName;
        sinks = Collections.synchronizedList(new ArrayList<DataSink>());
        // An explicit null argument leaves the list empty.
        if (dataSinks != null) {
            sinks.addAll(Arrays.asList(dataSinks));
        }
    }

    @Override
    public String getPipelineName() {
        return name;
    }

    protected List<DataSink> getSinks() {
        return sinks;
    }

    /**
     * A sink added after startup is started at once so it matches its siblings. The flavor cache
     * is not cleared here, so flavors already mapped keep their earlier sink.
     */
    public void addSink(DataSink sink) {
        sinks.add(sink);
        if (started) {
            sink.startup();
        }
    }

    /**
     * Clearing the whole flavor cache keeps any flavor from staying mapped to the removed sink;
     * the next lookup assigns it again.
     */
    public void removeSink(DataSink sink) {
        synchronized (sinks) {
            sinks.remove(sink);
            sink.shutdown();

            // Clear class cache
            classSinkCache.clear();
        }
    }

    @Override
    public List<DataSinkInformation>  getInfo() {
        DefaultDataSinkInfo info = new DefaultDataSinkInfo();
        info.setDescriptionKey("StoreAndForward.DataSinks.Datasource.Aggregate.Name");
        info.setIsStore(false);
        // The report starts as available and turns unavailable if any child entry is unavailable;
        // the children's messages are copied in list order.
        info.setIsAvailable(true);
        info.setStorageMetric(storeMetric);

        synchronized (sinks) {
            for (DataSink s: sinks) {
                List<DataSinkInformation> sinkInfos = s.getInfo();
                if (sinkInfos != null) {
                    for (DataSinkInformation i : sinkInfos) {
                        if (!i.isAvailable()) {
                            info.setIsAvailable(false);
                        }
                        if (i.getMessages() != null) {
                            i.getMessages().stream()
                                    .forEach(m -> info.addMessage(m));
                        }
                    }
                }
            }
        }

        return Arrays.asList(new DataSinkInformation[] { info });
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return null;
    }

    @Override
    public boolean isAccepting() {
        // An empty child list counts as accepting.
        synchronized (sinks) {
            for (DataSink s: sinks) {
                if (!s.isAccepting()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void shutdown() {
        synchronized (sinks) {
            for (DataSink s: sinks) {
                s.shutdown();
            }
            started = false;
        }
    }

    @Override
    public void startup() {
        synchronized (sinks) {
            for (DataSink s: sinks) {
                s.startup();
            }
            started = true;
        }
    }

    /**
     * Maps each flavor to the child that first accepted it. Every read and write happens inside
     * synchronized(sinks), which guards this plain HashMap.
     */
    private final Map<HistoryFlavor, DataSink> classSinkCache = new HashMap<HistoryFlavor, DataSink>();

    /**
     * A cache hit returns at once. On a miss the children are scanned in list order and the first
     * taker is cached, so when two children accept a flavor, the one added earlier gets it. Misses
     * are not cached, so a flavor no child accepts is rescanned on every call.
     */
    private DataSink findSinkForType(HistoryFlavor dataType) {
        synchronized (sinks) {
            DataSink x = classSinkCache.get(dataType);
            if (x != null) {
                return x;
            } else {
                for (DataSink s: sinks) {
                    if (s.acceptsData(dataType)) {
                        classSinkCache.put(dataType, s);
                        return s;
                    }
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
    * @see com.garvozo.ignition.gateway.history.DataSink#acceptsData(com.garvozo.ignition.gateway.history.HistoryFlavor)
    */
    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        return findSinkForType(dataType) != null;
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor dataType) {
        // Licensing is judged only by the sink this flavor routes to, not by other children that
        // also accept it.
        DataSink sink = findSinkForType(dataType);
        return sink != null && sink.isLicensedFor(dataType);
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        if (data != null) {

            DataSink s = findSinkForType(data.getFlavor());
            if (s != null) {
                // The metric is updated only after the child's store returns; an exception from
                // the child reaches the caller and nothing is recorded.
                long start = System.currentTimeMillis();
                s.storeData(data);
                storeMetric.update(start, data.getDataCount());
            } else {
                throw new IllegalArgumentException(
                        "This data sink does not accept data of the given type.");
            }
        } else {
            // Null data gets the same "does not accept" exception as a flavor with no matching
            // child.
            throw new IllegalArgumentException(
                    "This data sink does not accept data of the given type.");
        }
    }

}
