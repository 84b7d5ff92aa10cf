/*
 * Wraps a TagQuery together with a result limit and a continuation point, and serves as a Filter
 * over TagQueryTarget by handing every condition lookup and match test to that query. A filter is
 * made either from a query through newQuery or from a continuation point alone through
 * newContinuation; in the second case the query stays null until setQuery is called.
 */
package com.garvozo.ignition.common.tags.query;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.Filter;

/**
 * A filter combining a TagQuery with a maximum result count and a continuation point.
 */
public class TagQueryFilter implements Filter<TagQueryTarget> {

    /**
     * If max results is not specified it is set to this value
     */
    public static final int NOT_SPECIFIED = -1;

    /**
     * Stays -1 until setMaxResults is called; the setter stores any int without a range check.
     */
    private int maxResults = NOT_SPECIFIED;

    private String continuationPoint = null;

    private TagQuery query;

    public static TagQueryFilter newQuery(TagQuery query) {
        TagQueryFilter filter = new TagQueryFilter();
        filter.query = query;
        return filter;
    }

    /**
     * The query is left null here, so this filter reports no conditions and matches no target
     * until setQuery supplies one.
     */
    public static TagQueryFilter newContinuation(String continuationPoint) {
        TagQueryFilter filter = new TagQueryFilter();
        filter.continuationPoint = continuationPoint;
        return filter;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public TagQuery getQuery() {
        return query;
    }

    public void setQuery(TagQuery query) {
        this.query = query;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getMaxResults() {
        return maxResults;
    }


    @Override
    public boolean hasConditionFor(Field<TagQueryTarget, ?, ?> field) {
        return query != null && query.hasConditionFor(field);
    }

    @Override
    public <V, C extends Condition<V>> C getConditionFor(Field<TagQueryTarget, V, C> field) {
        return (query == null) ? null : query.getConditionFor(field);
    }


    @Override
    public boolean passes(TagQueryTarget value) {
        // With a null query every target fails, rather than every target passing.
        return query != null && query.passes(value);
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test lets a subclass instance compare equal, and Guava's Objects.equal
        // treats two null continuation points or queries as equal.
        if (o instanceof TagQueryFilter) {
            TagQueryFilter that = (TagQueryFilter) o;
            return maxResults == that.maxResults &&
                    Objects.equal(continuationPoint, that.continuationPoint) &&
                    Objects.equal(query, that.query);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(maxResults, continuationPoint, query);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TagQueryFilter{");
        sb.append("maxResults=").append(maxResults);
        sb.append(", continuationPoint='").append(continuationPoint).append('\'');
        sb.append(", query=").append(query);
        sb.append('}');
        return sb.toString();
    }
}
