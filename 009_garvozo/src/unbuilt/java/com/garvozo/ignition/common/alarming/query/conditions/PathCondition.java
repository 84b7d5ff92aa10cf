/*
 * Matches a path against a list of sub-conditions and passes when any one of them does. Each added
 * path becomes an exact-equality check or, when its text contains an asterisk, a wildcard check. A
 * wildcard check hands the path's text to the pattern searcher as the pattern.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;

public class PathCondition<T extends Path> implements Condition<T> {

    private final List<SubPathCondition<T>> paths = new ArrayList<SubPathCondition<T>>();

    public PathCondition() {
    }

    /**
     * A null varargs array leaves the list empty.
     */
    public PathCondition(T... values) {
        if (values != null) {
            for (T p : values) {
                addPath(p);
            }
        }
    }

    public PathCondition<T> addPath(T value) {
        paths.add(SubPathCondition.create(value));

        return this;
    }

    @Override
    public boolean passes(T value) {

        // An empty list never passes.
        for (SubPathCondition<T> spc : paths) {
            if (spc.passes(value)) {
                return true;
            }
        }

        return false;
    }


    public List<SubPathCondition<T>> getPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return String.format("matches_any %s", paths.toString());
    }

    public static class SubPathCondition<P extends Path> implements Condition<P> {
        private static final long serialVersionUID = -5395294435549150756L;
        P path;

        private SubPathCondition(P path) {
            this.path = path;
        }

        public static <P extends Path> SubPathCondition<P> create(P path) {
            // The kind of check is fixed here from the path's text and never revisited.
            if (path.toString().contains("*")) {
                return new WildcardSubPath<>(path);
            } else {
                return new SubPathCondition<>(path);
            }
        }

        public P getPath() {
            return path;
        }

        @Override
        public boolean passes(P value) {
            // A null value matches only a null or zero-length condition path.
            if (value == null) {
                return path == null || path.getPathLength() == 0;
            }
            return path.equals(value);
        }

        @Override
        public String toString() {
            return path.toString();
        }
    }

    protected static class WildcardSubPath<P extends Path> extends SubPathCondition<P> {

        String pattern;

        protected WildcardSubPath(P path) {
            super(path);

            // The pattern is the path's full text, asterisks included.
            pattern = path == null ? null : path.toString();
        }

        @Override
        public boolean passes(P value) {
            // A null or empty value matches only when the pattern is null.
            if (value == null || value.getPathLength() == 0) {
                return (pattern == null);
            }

            return SimplePatternSearcher.matches(pattern, value.toString());
        }
    }
}
