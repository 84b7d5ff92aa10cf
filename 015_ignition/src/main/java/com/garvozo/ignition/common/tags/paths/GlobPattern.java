package com.garvozo.ignition.common.tags.paths;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Parsed glob pattern for tag path matching.
 *
 * <p>Supports wildcard patterns including:
 * <ul>
 *   <li>{@code *} - matches any single path element (one level)</li>
 *   <li>{@code **} - recursively matches any depth of path elements</li>
 *   <li>{@code prefix*} - pattern matching within a name (e.g., "Temp*")</li>
 *   <li>{@code prefix*suffix} - complex patterns (e.g., "a*E1" matches aaaE1, aE1, ae1)</li>
 * </ul>
 *
 * <p>The glob pattern format allows subscribing to multiple items at once.
 * Globs use UNIX-style glob patterns.
 *
 * <h2>Pattern Matching</h2>
 * <table>
 *   <tr><th>Pattern</th><th>Description</th><th>Matches</th></tr>
 *   <tr><td>*</td><td>Any item in the same folder</td><td>Any one path element</td></tr>
 *   <tr><td>**</td><td>All child items recursively</td><td>Zero or more path elements</td></tr>
 *   <tr><td>Temp*</td><td>Items beginning with "Temp"</td><td>Temp1, Temperature</td></tr>
 *   <tr><td>*E1</td><td>Items ending with "E1"</td><td>aaE1, bE1</td></tr>
 *   <tr><td>a*E1</td><td>Items starting with "a" and ending with "E1"</td><td>aaE1, aE1, ae1</td></tr>
 * </table>
 *
 * <h2>Example Glob Patterns</h2>
 * <ul>
 *   <li>{@code [MyProvider]Scada/**} - all tags under Scada folder</li>
 *   <li>{@code [default]Line1/*} - immediate children of Line1 folder</li>
 *   <li>{@code [default]Tanks/*Level} - items ending with "Level"</li>
 *   <li>{@code [default]Sensors/Temp*} - items starting with "Temp"</li>
 * </ul>
 */
public class GlobPattern implements Serializable {

    @Serial private static final long serialVersionUID = 1L;

    /**
     * Caps how many nested ** expansions matchSegments will try; past this depth a candidate is
     * treated as not matching rather than recursing further.
     */
    private static final int MAX_RECURSIVE_DEPTH = 100;

    private final List<Segment> segments;
    private final Property<?> property;
    private final String source;
    private final boolean hasRecursive;

    /**
     * The number of leading segments without wildcards.
     * This is used to find the subtree root for matching.
     */
    private final int staticPrefixLength;

    public enum SegmentType {
        /**
         * Exact match.
         */
        LITERAL,
        /**
         * {@code *} - matches any single path element
         */
        SINGLE_LEVEL,
        /**
         * {@code **} - matches zero or more path elements recursively
         */
        RECURSIVE,
        /**
         * Pattern with * inside (e.g., "a*E1", "Temp*", "*Pressure", "abc?def")
         */
        PATTERN
    }

    /**
     * A segment of a glob pattern.
     */
    public static class Segment implements Serializable {
        @Serial private static final long serialVersionUID = 1L;

        private final SegmentType type;
        private final String value;
        private final Pattern compiledPattern;

        private Segment(SegmentType type, String value, Pattern compiledPattern) {
            this.type = type;
            this.value = value;
            this.compiledPattern = compiledPattern;
        }

        public static Segment literal(String value) {
            return new Segment(SegmentType.LITERAL, value, null);
        }

        public static Segment singleLevel() {
            return new Segment(SegmentType.SINGLE_LEVEL, "*", null);
        }

        public static Segment recursive() {
            return new Segment(SegmentType.RECURSIVE, "**", null);
        }

        /**
         * Create a pattern segment that uses regex matching.
         */
        public static Segment pattern(String pattern) {
            // Convert glob pattern to regex (bespoke implementation for * and ? only)
            String regex = convertToRegex(pattern);
            // Case-insensitive to agree with LITERAL matching, so "a*E1" accepts "ae1" just as
            // literals compare with equalsIgnoreCase.
            Pattern compiled = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            return new Segment(SegmentType.PATTERN, pattern, compiled);
        }

        /**
         * Translates * to ".*" and ? to "." and escapes the listed metacharacters; for example
         * "a*E1" becomes "a.*E1". The result is used with matches(), so it must cover the whole
         * component.
         */
        private static String convertToRegex(String pattern) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                if (c == '*') {
                    sb.append(".*");
                } else if (c == '?') {
                    sb.append(".");
                } else if (isRegexSpecial(c)) {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private static boolean isRegexSpecial(char c) {
            // Only these characters are escaped; '*' and '?' are absent because the loop turns
            // them into regex wildcards first.
            return "[](){}^$.|\\+".indexOf(c) >= 0;
        }

        public SegmentType getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        /**
         * Check if this segment matches the given path component.
         *
         * @param component The path component to match
         * @return true if this segment matches
         */
        public boolean matches(String component) {
            return switch (type) {
                case LITERAL -> value.equalsIgnoreCase(component);
                // RECURSIVE reaching here consumes exactly one component; couldMatchDescendant
                // returns before calling matches on a ** segment, and matchSegments handles it
                // separately.
                case SINGLE_LEVEL, RECURSIVE -> true; // * and ** always match single component
                case PATTERN -> compiledPattern.matcher(component).matches();
            };
        }
    }

    private GlobPattern(List<Segment> segments, Property<?> property,
                        String source, int staticPrefixLength) {
        this.segments = segments;
        this.property = property;
        this.source = source;
        // Computed once at construction since the segment list is never modified here afterwards.
        this.hasRecursive = segments.stream().anyMatch(s -> s.getType() == SegmentType.RECURSIVE);
        this.staticPrefixLength = staticPrefixLength;
    }

    /**
     * Parse a TagPath that may contain wildcard patterns.
     *
     * @param path The path to parse
     * @return A GlobPattern that can match other TagPaths
     */
    public static GlobPattern parse(TagPath path) {
        List<Segment> segments = new ArrayList<>();
        int staticPrefixLen = 0;
        boolean foundWildcard = false;

        for (int i = 0; i < path.getPathLength(); i++) {
            String component = path.getPathComponent(i);
            Segment segment = parseSegment(component);
            segments.add(segment);

            // Once any wildcard is seen the flag stays set, so only the unbroken literal run from
            // the start counts toward the prefix.
            if (!foundWildcard && segment.getType() == SegmentType.LITERAL) {
                staticPrefixLen = i + 1;
            } else {
                foundWildcard = true;
            }
        }

        return new GlobPattern(segments, path.getProperty(), path.getSource(), staticPrefixLen);
    }

    /**
     * Parse a single path segment into a Segment object.
     */
    private static Segment parseSegment(String component) {
        // Check for recursive wildcard first (must be exact match)
        if ("**".equals(component)) {
            return Segment.recursive();
        }
        // Single asterisk alone matches any single level
        if ("*".equals(component)) {
            return Segment.singleLevel();
        }
        // Check for pattern wildcards (* or ? characters)
        if (component.contains("*") || component.contains("?")) {
            return Segment.pattern(component);
        }
        // Otherwise it's a literal
        return Segment.literal(component);
    }

    /**
     * Test whether an actual tag path matches this glob pattern.
     *
     * @param candidate The path to test
     * @return true if the path matches this pattern
     */
    public boolean matches(TagPath candidate) {
        if (candidate == null) {
            return false;
        }

        // Check source if specified in pattern
        if (source != null && !source.equalsIgnoreCase(candidate.getSource())) {
            return false;
        }

        // Depth starts at 0 and grows only when a ** segment branches.
        return matchSegments(segments, 0, candidate, 0, 0);
    }

    /**
     * Recursive segment matching with backtracking for ** patterns.
     */
    private boolean matchSegments(List<Segment> segments, int segIdx, TagPath candidate,
                                  int pathIdx, int depth) {
        if (depth > MAX_RECURSIVE_DEPTH) {
            return false; // Prevent stack overflow
        }

        // Runs until both segments and path components are used up; leftover segments with no
        // components fail inside the cases, except a trailing ** which returns true.
        while (segIdx < segments.size() || pathIdx < candidate.getPathLength()) {
            if (segIdx >= segments.size()) {
                // More path elements but no more segments
                return false;
            }

            Segment seg = segments.get(segIdx);

            switch (seg.getType()) {
                case RECURSIVE -> {
                    // ** can match zero or more elements
                    // If this is the last segment, it matches everything remaining
                    if (segIdx == segments.size() - 1) {
                        return true;
                    }
                    // Try matching with different numbers of remaining path elements
                    for (int i = pathIdx; i <= candidate.getPathLength(); i++) {
                        if (matchSegments(segments, segIdx + 1, candidate, i, depth + 1)) {
                            return true;
                        }
                    }
                    return false;
                }
                case SINGLE_LEVEL -> {
                    // * must match exactly one element
                    if (pathIdx >= candidate.getPathLength()) {
                        return false;
                    }
                    pathIdx++;
                    segIdx++;
                }
                case LITERAL, PATTERN -> {
                    // Must match one element (literal exact match or pattern regex match)
                    if (pathIdx >= candidate.getPathLength()) {
                        return false;
                    }
                    String component = candidate.getPathComponent(pathIdx);
                    if (!seg.matches(component)) {
                        return false;
                    }
                    pathIdx++;
                    segIdx++;
                }
            }
        }

        // Reached only when every segment consumed exactly the components available.
        return true;
    }

    /**
     * Test if the given path could match items beneath it.
     *
     * @param path The path to test
     * @return true if glob matches items beneath this path
     */
    public boolean couldMatchDescendant(TagPath path) {
        if (path == null || path.getPathLength() == 0) {
            return true; // Root matches everything
        }

        int pathIdx = 0;
        int segIdx = 0;

        while (pathIdx < path.getPathLength() && segIdx < segments.size()) {
            Segment seg = segments.get(segIdx);

            if (seg.getType() == SegmentType.RECURSIVE) {
                return true; // ** can match any descendants
            }

            String component = path.getPathComponent(pathIdx);
            if (!seg.matches(component)) {
                return false;
            }

            pathIdx++;
            segIdx++;
        }

        return true;
    }

    /**
     * Get the root tag path of the subtree to read to find all matching tags.
     * This is typically the longest static prefix of the glob pattern.
     *
     * @param originalPath The original path used to create this pattern
     * @return The tag path that should be used as the root for reading
     */
    public TagPath getStaticPrefix(TagPath originalPath) {
        // Zero means the first segment is already a wildcard, so there is no fixed root and the
        // caller gets null.
        if (staticPrefixLength == 0) {
            return null; // Pattern starts with wildcard
        }

        // Truncate to the static prefix
        TagPath result = originalPath;
        // Walks up through parents instead of building a new path, so the result keeps the
        // original path's type, source and property. For a 4-element path with prefix length 2 it
        // climbs twice.
        while (result != null && result.getPathLength() > staticPrefixLength) {
            result = result.getParentPath();
        }
        return result;
    }

    public List<Segment> getSegments() {
        return segments;
    }

    public Property<?> getProperty() {
        return property;
    }

    public String getSource() {
        return source;
    }

    public boolean hasRecursiveWildcard() {
        return hasRecursive;
    }

    public int getStaticPrefixLength() {
        return staticPrefixLength;
    }
}
