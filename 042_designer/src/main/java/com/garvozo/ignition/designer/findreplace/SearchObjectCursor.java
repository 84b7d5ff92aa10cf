package com.garvozo.ignition.designer.findreplace;

import org.jspecify.annotations.Nullable;

/**
 * A lazy walk over search objects. Each call to {@link #next()} returns a {@link SearchObject}, a
 * nested SearchObjectCursor (walked in place, depth first, by {@link SearchObjectAggregator}), or
 * null when the cursor is exhausted.
 */
public abstract class SearchObjectCursor {

    /**
     * @return a SearchObject, a SearchObjectCursor, or null once there is nothing left
     */
    public abstract @Nullable Object next();

    /**
     * A cursor over a single object: it returns the object once, then null.
     */
    public static SearchObjectCursor of(SearchObject object) {
        // A fresh cursor on every call; each one can be walked only once.
        return new SearchObjectCursor() {
            private boolean done = false;

            @Override
            public @Nullable Object next() {
                if (done) {
                    return null;
                }
                // Marked done on the first call, so the object is handed out once and every later
                // call returns null.
                done = true;
                return object;
            }
        };
    }
}
