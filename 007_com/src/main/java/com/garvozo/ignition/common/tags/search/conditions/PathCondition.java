package com.garvozo.ignition.common.tags.search.conditions;

import com.garvozo.ignition.common.search.Condition;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

/**
 * Passes true if the given path has a component that matches the search string.
 * Null paths always fail.
 */
public class PathCondition implements Condition<TagPath> {

    /**
     * The pattern string to convert into a pattern matcher.
     */
    protected String pathPattern;

    /**
     * The pattern matcher, created on first use.
     */
    protected transient SimplePatternSearcher pattern;

    /**
     * @param pathPattern the pattern to match the path components against.
     */
    public PathCondition(String pathPattern) {
        this.pathPattern = pathPattern;
    }

    /**
     * Test if the path pattern matches against any of the path components. If the path is null, return false.
     */
    @Override
    public boolean passes(TagPath tagPath) {
        // Empty paths fail the same way as null paths, so no matcher is built for them.
        if( tagPath == null || tagPath.getPathLength() == 0)
            return false;
        // The matcher is built lazily because the field is transient and is null again after
        // deserialization.
        if( pattern == null)
            pattern = new SimplePatternSearcher(pathPattern);

        boolean match = false;
        for(int i=0; i< tagPath.getPathLength(); i++ ) {
            String pathItem = tagPath.getPathComponent(i);
            if( pattern.matches(pathItem)) {
                match = true;
                break;
            }
        }
        return match;
    }
}
