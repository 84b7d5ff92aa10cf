package com.garvozo.ignition.designer.findreplace;

import java.util.List;

/**
 * Receives the matches of a running search, in batches, from the executor's thread.
 */
public interface SearchResultsListener {

    /**
     * Arrives off the event thread, so Swing updates must be moved onto it.
     */
    void found(List<SearchObject> results);
}
