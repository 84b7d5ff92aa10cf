package com.garvozo.ignition.designer.findreplace;

import java.util.function.Predicate;

/**
 * Decides whether a search object matches the current find pattern.
 */
public interface SearchObjectPredicate extends Predicate<SearchObject> {

    /**
     * Called once per searchable object on the search thread; true puts it in the results.
     */
    @Override
    boolean test(SearchObject input);

    /**
     * The text of the find pattern, for executors that search elsewhere (on the gateway, for
     * example) and cannot test objects one by one.
     */
    String getPatternText();
}
