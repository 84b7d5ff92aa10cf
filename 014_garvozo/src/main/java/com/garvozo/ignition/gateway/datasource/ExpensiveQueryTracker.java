package com.garvozo.ignition.gateway.datasource;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.datasource.QueryMetric;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Duration;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Keeps the most expensive distinct queries, up to maxQueries, with a reserve of recently
 * displaced ones.
 */
public class ExpensiveQueryTracker {

  private final TreeSet<QueryMetric> queries;
  private final TreeSet<QueryMetric> reserve;
  private final int maxQueries;

  private final ScheduledFuture evictionFuture;

  public ExpensiveQueryTracker(GatewayContext context) {
    this(context, 10 /* save ten queries */, Duration.ofHours(1).toMillis());
  }

  public ExpensiveQueryTracker(GatewayContext context, int maxQueries, long timeUntilEviction) {
    this.maxQueries = maxQueries;

    QueryComparator comp = new QueryComparator();
    // Both sets order by duration only, so two different queries with the same duration count as
    // equal and the second is dropped.
    queries = new TreeSet<>(comp);
    reserve = new TreeSet<>(comp);

    evictionFuture = context.getExecutionManager().scheduleWithFixedDelay(
        new EvictionTask(timeUntilEviction), 1, 1, TimeUnit.MINUTES);
  }

  public void shutdown() {
    evictionFuture.cancel(false);
  }

  public void add(String query, long duration) {
    // Locks are always taken queries then reserve, as in EvictionTask, to avoid deadlock.
    synchronized (queries) {
      synchronized (reserve) {

        // make sure we aren't tracking the "select 1" validation queries
        if(ignored(query) || updatingQuery(query, duration)) {
          return;
        }

        QueryMetric newEntry = new QueryMetric(query, duration);

        queries.add(newEntry);
        if (queries.size() > maxQueries) {
          QueryMetric leastExpensive = queries.pollFirst();
          // Identity check: the new entry is kept in reserve only if it was the cheapest one
          // evicted.
          if (leastExpensive == newEntry) {
            // we threw out our new query. Assuming it is actually pretty expensive,
            // make sure that it isn't overlooked. It will be the first to get added
            // back into queries if it continues to rank higher than elements at the
            // end of the reserve
            reserve.add(leastExpensive);
            if (reserve.size() > maxQueries) {
              reserve.pollFirst();
            }
          }
        }
      }
    }
  }

  // make sure we aren't tracking the "select 1" validation queries
  private boolean ignored(String query){ return query.equalsIgnoreCase("select 1"); }

  //Update an existing query with a new time
  private boolean updatingQuery(String query, long duration){
    // A query already in either set is updated within its own set and never added as a new entry.
    Iterator<QueryMetric> iter = Stream.concat(queries.stream(), reserve.stream()).iterator();

    while(iter.hasNext()){
      QueryMetric entry = iter.next();
      if(entry.getQuery().equals(query)){
        if(entry.duration < duration){
          // Take the entry out of its set before changing the duration and add it back after, so
          // the set stays sorted.
          TreeSet<QueryMetric> owner = queries.floor(entry) == entry ? queries : reserve;
          owner.remove(entry);
          entry.duration = duration;
          entry.startTime = System.currentTimeMillis();
          owner.add(entry);
        }
        return true;
      }
    }

    return false;
  }

  public List<QueryMetric> getQueries() {
    synchronized (queries) {
      // Most expensive first.
      return ImmutableList.copyOf(queries.descendingIterator());
    }
  }

  private class QueryComparator implements Comparator<QueryMetric> {
    @Override
    public int compare(QueryMetric q1, QueryMetric q2) {
      // The cast overflows when durations differ by more than Integer.MAX_VALUE milliseconds,
      // giving the wrong sign.
      return (int)(q1.duration - q2.duration);
    }
  }

  private class EvictionTask implements Runnable {

    private final long timeUntilEviction;

    EvictionTask(long timeUntilEviction) {
      this.timeUntilEviction = timeUntilEviction;
    }

    @Override
    public void run() {
      synchronized (queries) {
        synchronized (reserve) {
          // With queries empty, the reserve is neither evicted nor used to refill.
          if (!queries.isEmpty()) {
            evictOldEntries(queries);
            evictOldEntries(reserve);

            // refill from the most expensive reserve entries
            Iterator<QueryMetric> largestRemaining = reserve.descendingIterator();
            while (largestRemaining.hasNext() && queries.size() < maxQueries) {
              QueryMetric largest = largestRemaining.next();
              largestRemaining.remove();
              queries.add(largest);
            }
          }
        }
      }
    }

    private void evictOldEntries(TreeSet<QueryMetric> set) {
      Iterator<QueryMetric> iter = set.iterator();
      while (iter.hasNext()) {
        // Age counts from startTime, which a slower repeat of the query resets.
        if (System.currentTimeMillis() - iter.next().startTime > timeUntilEviction) {
          iter.remove();
        }
      }
    }
  }
}
