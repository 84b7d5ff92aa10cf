/*
 * Tests a path against a list of alternative paths and passes if any one of them matches. Each
 * added path becomes a sub-condition. Paths whose text contains "*" become wildcard matchers that
 * compare string forms through a pattern searcher, and all other paths compare by equality. The
 * wildcard searcher is built on first use and is transient, so it is rebuilt after
 * deserialization.
 */
package com.garvozo.ignition.common.alarming.query.conditions;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.List;

public class PathCondition<T extends Path> implements Condition<T> {
    private final List<SubPathCondition<T>> paths = new ArrayList<>();

    public PathCondition() {}

    public PathCondition(T... values) {
        // A null array leaves the list empty, and an empty PathCondition fails every value.
        if (values == null)
            return;

        for (T p : values) {
            addPath(p);
        }
    }

    public PathCondition<T> addPath(T value) {
        paths.add(SubPathCondition.create(value));
        return this;
    }


    @Override
    public boolean passes(T value) {
        for (SubPathCondition<T> spc : paths) {
            if (spc.passes(value)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the live list, so callers can add or remove sub-conditions directly.
     */
    public List<SubPathCondition<T>> getPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return String.format("matches_any %s", paths.toString());
    }


    @SuppressWarnings({"SerializableHasSerializationMethods", "java:S2057", "java:S1948"})
    public static class SubPathCondition<P extends Path> implements Condition<P> {
        private static final long serialVersionUID = -5395294435549150756L;

        P path;

        private SubPathCondition(P path) {
            this.path = path;
        }

        public static <P extends Path> SubPathCondition<P> create(P path) {
            // The matcher kind is chosen from the path's text, so the path must be non-null here.
            if (path.toString().contains("*")) {
                return new WildcardSubPath<>(path);
            }
            return new SubPathCondition<>(path);
        }

        public P getPath() {
            return path;
        }

        @Override
        public boolean passes(P value) {
            // A null value matches only a null or zero-length stored path.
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


    @SuppressWarnings("SerializableHasSerializationMethods")
    protected static class WildcardSubPath<P extends Path> extends SubPathCondition<P> {

        String str;
        transient SimplePatternSearcher pattern;

        protected WildcardSubPath(P path) {
            super(path);
            str = path == null ? null : path.toString();
        }


        @Override
        public boolean passes(P value) {

            // A null or empty value matches only when there is no pattern text.
            if (value == null || value.getPathLength() == 0) {
                return str == null;
            }

            if (str == null)
                return false;

            // The searcher is built on the first call with a non-empty value and reused
            // afterwards; since the field is transient, it is null again after deserialization and
            // is rebuilt here.
            if (pattern == null) {
                pattern = new SimplePatternSearcher(str);
            }

            return pattern.matches(value.toString());
        }

    }
}
