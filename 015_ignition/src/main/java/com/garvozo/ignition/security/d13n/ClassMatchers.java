package com.garvozo.ignition.security.d13n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A compiled set of class-name patterns in the JDK serial filter syntax: {@code a.b.C} names one
 * class, {@code a.b.*} every class of package a.b, {@code a.b.**} a.b and its sub-packages, and
 * {@code a.b.Pre*} every class whose name starts with a.b.Pre. Immutable.
 */
public final class ClassMatchers {

    /**
     * Shared by every null or empty input.
     */
    private static final ClassMatchers EMPTY = new ClassMatchers(Collections.emptyList());

    private final List<String> patterns;

    private ClassMatchers(List<String> patterns) {
        // Every caller passes an unmodifiable list, so getPatterns can return it directly.
        this.patterns = patterns;
    }

    /**
     * Builds matchers from raw lines: each is trimmed; blank ones and '#' comments are skipped.
     */
    public static ClassMatchers fromPatterns(List<String> rawPatterns) {
        if (rawPatterns == null || rawPatterns.isEmpty()) {
            return EMPTY;
        }
        List<String> list = new ArrayList<>();
        for (String raw : rawPatterns) {
            // Null lines are skipped instead of failing.
            if (raw == null) {
                continue;
            }
            String p = raw.trim();
            // Only a leading '#' marks a comment; a '#' later in the line stays part of the
            // pattern.
            if (!p.isEmpty() && !p.startsWith("#")) {
                list.add(p);
            }
        }
        return new ClassMatchers(Collections.unmodifiableList(list));
    }

    public int size() {
        return patterns.size();
    }

    /**
     * @return the trimmed patterns, in their order
     */
    public List<String> getPatterns() {
        return patterns;
    }

    /**
     * @return the first pattern that matches the class name, or null
     */
    public String findMatch(String className) {
        for (String pattern : patterns) {
            // The first match in list order wins, which decides only which pattern is reported.
            if (matches(pattern, className)) {
                return pattern;
            }
        }
        return null;
    }

    public boolean matches(String className) {
        return findMatch(className) != null;
    }

    /**
     * Renders the patterns as a JDK serial filter string, separated by ';'.
     *
     * @param reject if true each pattern is prefixed with '!', i.e. written as a reject pattern
     */
    public String toSerialFilterPatterns(boolean reject) {
        StringBuilder sb = new StringBuilder();
        for (String pattern : patterns) {
            // The separator goes only between patterns; no patterns give an empty string.
            if (sb.length() > 0) {
                sb.append(';');
            }
            if (reject) {
                sb.append('!');
            }
            sb.append(pattern);
        }
        return sb.toString();
    }

    static boolean matches(String pattern, String className) {
        if (pattern.endsWith(".**")) {
            // For "a.b.**" the prefix keeps its trailing dot ("a.b."), so "a.b.C" and "a.b.c.D"
            // match but "a.bc.D" does not.
            String pkg = pattern.substring(0, pattern.length() - 2);
            return className.startsWith(pkg);
        } else if (pattern.endsWith(".*")) {
            String pkg = pattern.substring(0, pattern.length() - 1);
            // For "a.b.*", "a.b.C" matches but "a.b.c.D" does not, because no further '.' may
            // follow the prefix.
            return className.startsWith(pkg) && className.indexOf('.', pkg.length()) == -1;
        } else if (pattern.endsWith("*")) {
            // A plain prefix: "a.b.Pre*" matches "a.b.Pre" and "a.b.PreX".
            return className.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        // Without a wildcard the name must match exactly, as Class.getName writes it, e.g. with
        // '$' for nested classes.
        return className.equals(pattern);
    }

    @Override
    public String toString() {
        return "ClassMatchers" + patterns;
    }
}
