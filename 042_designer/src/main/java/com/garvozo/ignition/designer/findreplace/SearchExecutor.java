package com.garvozo.ignition.designer.findreplace;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;

import java.util.Collection;
import java.util.List;

/**
 * Runs one search over one provider. The find/replace window sets the progress listener and the
 * results listener, calls {@link #initialize(Collection, List)} with the chosen categories and
 * objects, and then {@link #search()} on a worker thread.
 */
public interface SearchExecutor {

    /**
     * Also the way a caller cancels a running search.
     */
    void setProgressListener(TaskProgressListener progress);

    void addResultsListener(SearchResultsListener listener);

    /**
     * Must come before search(); it narrows the objects the provider hands out.
     */
    void initialize(Collection<Object> categories, List<Object> selectedObjects);

    /**
     * Searches, reporting matches to the results listeners; returns when done or cancelled.
     */
    void search();
}
