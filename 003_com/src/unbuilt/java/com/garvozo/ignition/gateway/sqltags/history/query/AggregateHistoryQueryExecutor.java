/*
 * Merges several executors into one stream ordered by time. The loader list is kept sorted so its
 * head has data and the earliest nextTime; hasMore, nextTime and processData act on that head, and
 * the list is re-sorted after each read. initialize, startReading and endReading go to every
 * loader, and onFinish runs after all have ended. The column nodes are the list passed in, not
 * ones gathered from the loaders.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Implementation of a QueryExecutor that aggregates/manages other QueryExecutors,
 * and provides them to a HistoryBlock.
 *
 *
 */

public class AggregateHistoryQueryExecutor implements HistoryQueryExecutor, Comparator<HistoryQueryExecutor> {
	LinkedList<HistoryQueryExecutor> loaders = new LinkedList<>();
	List<HistoryNode> nodes;
	Runnable onFinish;

	public AggregateHistoryQueryExecutor(Collection<? extends HistoryQueryExecutor> allLoaders, List<HistoryNode> nodes, Runnable onFinish) {
		this.nodes = nodes;
		this.onFinish = onFinish;
		this.loaders.addAll(allLoaders);

		sort();
	}



	public static HistoryQueryExecutor create(List<HistoryQueryExecutor> executors, List<HistoryNode> nodes) {
		return create(executors, nodes, null);
	}


	public static HistoryQueryExecutor create(List<HistoryQueryExecutor> executors, List<HistoryNode> nodes, Runnable onFinish) {
		// A single executor with no onFinish is returned unwrapped, since merging one stream
		// changes nothing.
		return (executors.size() == 1 && onFinish == null) ? executors.get(0) : new AggregateHistoryQueryExecutor(executors, nodes, onFinish);
	}


	protected HistoryQueryExecutor current() {
		return loaders.size() > 0 ? loaders.getFirst() : null;
	}

	public List<? extends HistoryNode> getColumnNodes() {
		return nodes;
	}

	@Override
	public int getEffectiveWindowSizeMS(){
		// Takes the smallest positive window and skips -1 (unknown); for 500, -1 and 1000 the
		// result is 500, and with no positive window it stays Integer.MAX_VALUE.
		int rate = Integer.MAX_VALUE;
		for(HistoryQueryExecutor l:loaders){
			int w = l.getEffectiveWindowSizeMS();
			if(w>0 && w<rate){ rate=w; } //executors returning -1 are ignored
		}
		return rate;
	}

	public void initialize() throws Exception {
		for (HistoryQueryExecutor l : loaders) {
			l.initialize();
		}
	}

	public void startReading() throws Exception {
		for (HistoryQueryExecutor l : loaders) {
			l.startReading();
		}

		// hasMore and nextTime are only meaningful once every loader has started, so the order is
		// set here.
		sort();
	}

	public void endReading() {
		for (HistoryQueryExecutor l : loaders) {
			l.endReading();
		}

		if (onFinish != null)
			onFinish.run();
	}

	public boolean hasMore() {
		return (current() != null) && current().hasMore();
	}

	public long processData() throws Exception {
		// Needs at least one loader, since current() is null for an empty list; callers check
		// hasMore first.
		long ret = current().processData();
		sort();
		return ret;
	}

	public long nextTime() {
		return current().nextTime();
	}


	protected void sort() {
		Collections.sort(loaders, this);
	}


	/**
	 * Loaders with data sort before exhausted ones, then by ascending nextTime. Only the sign of
	 * the difference is used: times 100 and 250 give -150, so -1.
	 */
	public int compare(HistoryQueryExecutor o1, HistoryQueryExecutor o2) {
		final boolean hasMore = o1.hasMore();
		if (hasMore != o2.hasMore())
			return hasMore ? -1 : 1;

		final long diff = o1.nextTime() - o2.nextTime();

		return (diff == 0L) ? 0 : ((diff < 0L) ? -1 : 1);
	}
}
