package com.garvozo.ignition.common.tags.query;

import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a tag query against one provider page by page, following the continuation point of each
 * page until every result is read or the run is cancelled. Subclasses send the page requests.
 */
public abstract class AbstractTagQueryRunner {

    /**
     * The state of a run, in the order a run passes through them; a run ends in one of the last
     * three.
     */
    public enum Status {
        Started,
        Running,
        Completed,
        Cancelled,
        Failed
    }

    /**
     * Told about each page and each change of status of a run.
     */
    public interface Listener {
        default void statusChanged(Status status) {
        }

        /**
         * @param page the results of the latest page
         * @param received the number of results received so far, this page included
         * @param total the number of results the provider reported it has, or a negative number
         *              when it did not say
         */
        default void pageReceived(List<NodeDescription> page, int received, int total) {
        }
    }

    public static final int DEFAULT_PAGE_SIZE = 1000;

    /**
     * One flag serves every run of this runner: cancel() stops whichever run is in progress, and
     * each new run clears it.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Sends one page request: the first one holds the query, the later ones the continuation point
     * of the page before.
     */
    protected abstract Results<NodeDescription> queryPage(String provider, TagQueryFilter filter) throws Exception;

    /**
     * Runs [query] against [provider], reading pages of [pageSize] results, and returns every
     * result read. A cancelled run returns what was read before it stopped.
     *
     * @throws Exception when a page can't be read or reports a bad quality; the listener is told
     *                   {@link Status#Failed} first
     */
    public List<NodeDescription> run(String provider, TagQuery query, int pageSize, Listener listener) throws Exception {
        // A cancel made before the run starts is dropped here; only one made during the run
        // counts.
        cancelled.set(false);
        listener.statusChanged(Status.Started);
        List<NodeDescription> all = new ArrayList<>();
        try {
            TagQueryFilter filter = TagQueryFilter.newQuery(query);
            while (filter != null) {
                // This is checked before each page, the first included. A cancel during a page
                // request takes effect after that page is kept.
                if (cancelled.get()) {
                    listener.statusChanged(Status.Cancelled);
                    return all;
                }
                // Each page gets a new filter, so the page size is set again every time.
                filter.setMaxResults(pageSize);
                Results<NodeDescription> page = queryPage(provider, filter);
                QualityCode quality = page.getResultQuality();
                if (quality != null && quality.isBadOrError()) {
                    // The exception goes through the catch below, so the listener hears Failed and
                    // the results read so far are not returned.
                    throw new IllegalStateException(quality.getDiagnosticMessage() != null
                        ? quality.getDiagnosticMessage() : quality.toString());
                }
                Collection<NodeDescription> results = page.getResults();
                // Null results count as an empty page, which ends the run below.
                List<NodeDescription> pageResults = results == null ? List.of() : new ArrayList<>(results);
                all.addAll(pageResults);
                listener.statusChanged(Status.Running);
                // received is the running total: pages of 1000, 1000 and 400 report 1000, 2000 and
                // 2400.
                listener.pageReceived(pageResults, all.size(), page.getTotalAvailableSize());

                String next = page.getContinuationPoint();
                // An empty page ends the run even when a continuation point comes with it, so a
                // provider repeating its point can't keep the run going.
                filter = next == null || next.isEmpty() || pageResults.isEmpty() ? null : TagQueryFilter.newContinuation(next);
            }
        } catch (Exception e) {
            listener.statusChanged(Status.Failed);
            throw e;
        }
        // A cancel during the last page reports Cancelled even though every result was read.
        listener.statusChanged(cancelled.get() ? Status.Cancelled : Status.Completed);
        return all;
    }

    /**
     * Stops the run in progress before its next page.
     */
    public void cancel() {
        cancelled.set(true);
    }

    public boolean isCancelled() {
        return cancelled.get();
    }
}
