/*
 * Runs one provider's search on the calling thread: it drains the provider's iterator, tests each
 * object with the predicate and passes matches on in batches as they fill. Callers set the
 * listeners, call initialize, then call search.
 */
package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Executor that walks the provider's searchable objects on the calling thread, tests each against
 * the predicate and passes matches to the results listeners in batches.
 */
public class DefaultSearchExecutor implements SearchExecutor {

    /**
     * Matches are handed over in batches of this size, so results appear while the search runs.
     */
    private static final int BATCH_SIZE = 50;

    protected final SearchObjectPredicate predicate;
    protected final SearchProvider provider;
    /**
     * setProgressListener turns null into NO_OP, so search never has to check for null.
     */
    protected TaskProgressListener progress = TaskProgressListener.NO_OP;
    /**
     * These stay null until initialize runs, and search passes them to the provider as they are.
     */
    protected Collection<Object> categories;
    protected List<Object> selectedObjects;

    /**
     * Forwards to every listener added with {@link #addResultsListener}; null while none is.
     */
    protected SearchResultsListener listener;
    private final List<SearchResultsListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultSearchExecutor(SearchObjectPredicate predicate, SearchProvider provider) {
        this.predicate = predicate;
        this.provider = provider;
    }

    @Override
    public void setProgressListener(TaskProgressListener progress) {
        this.progress = progress == null ? TaskProgressListener.NO_OP : progress;
    }

    @Override
    public void addResultsListener(SearchResultsListener l) {
        listeners.add(l);
        if (listener == null) {
            // This is built on the first add only, but it reads the list on each call, so later
            // adds are reached too.
            listener = results -> listeners.forEach(each -> each.found(results));
        }
    }

    @Override
    public void initialize(Collection<Object> categories, List<Object> selectedObjects) {
        this.categories = categories;
        this.selectedObjects = selectedObjects;
    }

    @Override
    public void search() {
        try {
            Iterator<SearchObject> objects = provider.retrieveSearchableObjects(categories, selectedObjects, progress);
            if (objects == null) {
                return;
            }
            List<SearchObject> batch = new ArrayList<>();
            // Cancellation is checked before each object. Matches already batched are still
            // reported after the loop.
            while (!progress.isCanceled() && objects.hasNext()) {
                SearchObject so = objects.next();
                if (predicate.test(so)) {
                    batch.add(so);
                    if (batch.size() >= BATCH_SIZE) {
                        report(batch);
                        // A new list is used instead of clear() because listeners receive the
                        // batch itself and may keep it. With 120 matches, listeners get batches of
                        // 50, 50, then 20.
                        batch = new ArrayList<>();
                    }
                }
            }
            if (!batch.isEmpty()) {
                report(batch);
            }
        } finally {
            // This also runs when the provider returns null or throws.
            progress.complete();
        }
    }

    private void report(List<SearchObject> batch) {
        if (listener != null) {
            listener.found(batch);
        }
    }
}
