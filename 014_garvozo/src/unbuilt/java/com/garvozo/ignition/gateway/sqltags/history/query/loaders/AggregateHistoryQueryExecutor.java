/*
 * Merges several executors into one stream by always delegating to the one whose pending value
 * comes first. The list is ordered by compare: executors that still have data come first, then
 * those with the earliest nextTime. It is sorted again after startReading and after each
 * processData, because advancing an executor changes its place. initialize, startReading and
 * endReading are passed to every executor in list order.
 */
package com.garvozo.ignition.gateway.sqltags.history.query.loaders;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class AggregateHistoryQueryExecutor implements HistoryQueryExecutor, Comparator<HistoryQueryExecutor> {

    LinkedList<HistoryQueryExecutor> loaders = new LinkedList<HistoryQueryExecutor>();

    List<HistoryNode> nodes;

    public AggregateHistoryQueryExecutor(Collection<? extends HistoryQueryExecutor> allLoaders, List<HistoryNode> nodes) {
        loaders.addAll(allLoaders);
        this.nodes = nodes;

        sort();
    }

    /**
     * A single executor is returned as it is, without a wrapper.
     */
    public static HistoryQueryExecutor create(List<HistoryQueryExecutor> executors, List<HistoryNode> nodes) {
        return executors.size() == 1 ? executors.get(0) : new AggregateHistoryQueryExecutor(executors, nodes);
    }

    /**
     * Head of the sorted list; null only when no executors were given.
     */
    protected HistoryQueryExecutor current() {
        return loaders.size() > 0 ? loaders.getFirst() : null;
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        // Takes the smallest window among all executors; with none, Integer.MAX_VALUE is returned.
        int rate = Integer.MAX_VALUE;

        for (HistoryQueryExecutor l : loaders) {
            if (l.getEffectiveWindowSizeMS() < rate) {
                rate = l.getEffectiveWindowSizeMS();
            }
        }

        return rate;
    }

    @Override
    public void initialize() throws Exception {

        for (HistoryQueryExecutor l : loaders) {
            l.initialize();
        }
    }

    @Override
    public void startReading() throws Exception {
        for (HistoryQueryExecutor l : loaders) {
            l.startReading();
        }

        // The order depends on hasMore and nextTime, which only mean something once every executor
        // has started reading.
        sort();
    }

    @Override
    public void endReading() {
        for (HistoryQueryExecutor l : loaders) {
            l.endReading();
        }
    }

    @Override
    public boolean hasMore() {
        // If the head has no more data, none do, because compare puts executors with data first.
        return current() != null && current().hasMore();
    }

    @Override
    public long processData() throws Exception {
        // Expects hasMore to be true, since current is not checked for null here.
        long ret = current().processData();
        sort();

        return ret;
    }

    @Override
    public long nextTime() {
        return current().nextTime();
    }

    protected void sort() {
        Collections.sort(loaders, this);
    }

    @Override
    public int compare(HistoryQueryExecutor o1, HistoryQueryExecutor o2) {
        boolean hasMore = o1.hasMore();

        if (hasMore != o2.hasMore()) {
            return hasMore ? -1 : 1;
        } else {
            // The long difference is reduced to its sign instead of being cast; for example, (int)
            // 2^32 would wrongly give 0.
            long diff = o1.nextTime() - o2.nextTime();
            return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
        }
    }
}
