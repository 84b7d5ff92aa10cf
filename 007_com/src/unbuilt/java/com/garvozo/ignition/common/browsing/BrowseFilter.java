package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A generalized browse filter. End users implementing browsing need an easy way to know what information has
 * been requested and what sort of filter it is. The browse filter is generalized and has no domain specific
 * meaning, but it provides a standard information transfer type to allow using the filter across different
 * parts of the system. Most common filter types should be covered across the name filters and properties.
 */
public class BrowseFilter implements Serializable {

    /**
     * Fixed so serialized filters sent between nodes stay compatible; change only with a
     * deliberate wire-format break.
     */
    private static final long serialVersionUID = 2042350763813791699L;

    /**
     * Allow for general use of 'unfiltered' results.
     */
    public static final BrowseFilter NONE = new BrowseFilter();

    /**
     * Placeholder for when an int parameter is not specified.
     */
    public static final int NOT_SPECIFIED = -1;


    /**
     * Property Namespace - the maximum number of results to return
     */
    public static final String MAX_RESULTS_PROP = "maxResults";

    /**
     * Property Namespace - a list of tag types that the result must match
     */
    public static final String TAG_TYPE_PROP = "tagType";

    /**
     * Property Namespace - a list of data types that the result must match
     */
    public static final String DATA_TYPE_PROP = "dataType";

    /**
     * Property Namespace - a type of value source that the result must match
     */
    public static final String VALUE_SOURCE_PROP = "valueSource";

    /**
     * Property Namespace - a type id that the result must match
     */
    public static final String TYPE_ID_PROP = "typeId";

    /**
     * Property Namespace - specify the quality that the value must match
     */
    public static final String QUALITY_PROP = "quality";

    /**
     * A list of strings that identify what kind of data is requested. In general a type can be thought of as
     * a namespace. Browsers within the same system should understand the requested information types.
     */
    private String[] allowedTypes;

    /**
     * Name filters keyed in the map view by typeId; with duplicate typeIds the later filter wins
     * in getNameFiltersAsMap.
     */
    private NameFilter[] nameFilters;

    /**
     * Allow filtering on tag properties. Properties will match when the property value equals the value in the map.
     * In other words, to find all OPC tags with a sampling rate of 50, add a property filter for that property
     * with the value 50 using addProperty.
     */
    private Map<String, FilterPropertyValue> properties = new HashMap<>();
    /**
     * Stays null until the first exclude property is added, so readers must check for null.
     */
    private Map<String, FilterPropertyValue> excludeProperties = null;

    /**
     * Limit the number of results sent back. Useful for browsing large systems where only a portion of results are
     * expected. This is not recommended for browsers that need to return all results.
     */
    private int maxResults = -1;

    /**
     * The position in the complete list results where this result set should start. Useful for paginating large
     * results. If not set, the results list will start at the first result.
     */
    private int offset = -1;

    /**
     *  For use when browse sessions are intermittent and only serialized filters will be sent
     *  across the wire. The apply service must reestablish enough information about the original
     *  browse source for a continuation point to have meaning. This value will be produced as
     *  part of the prior browse results.
     */
    private String continuationPoint = null;

    private boolean recursive;

    /**
     * Cache for the name filter array. This is only constructed if getNameFiltersAsMap is used.
     */
    private transient Map<String, NameFilter> filterMapCache = null;

    /**
     * @return the allowed types, or null if all types are allowed
     */
    public String[] getAllowedTypes() {
        return allowedTypes;
    }

    /**
     * Set an array of strings with the value representing what kinds of objects the browse result
     * should match. For example, for a tag browse, the string may be "tags".
     *
     * @param allowedTypes the list of allowed types or null to allow all types.
     * @return this (for chaining)
     */
    public BrowseFilter setAllowedTypes(String[] allowedTypes) {
        this.allowedTypes = allowedTypes;
        return this;
    }

    public NameFilter[] getNameFilters() {
        return nameFilters;
    }

    public Map<String, NameFilter> getNameFiltersAsMap() {
        // Built once; setNameFilters does not clear it, so replacing the array after the map was
        // read leaves a stale map. Returns null when no name filters exist.
        if (filterMapCache == null && nameFilters != null) {
            filterMapCache = new HashMap<String, NameFilter>();
            for (NameFilter f : nameFilters) {
                filterMapCache.put(f.getTypeId(), f);
            }
        }

        return filterMapCache;
    }

    public BrowseFilter setNameFilters(NameFilter[] filters) {
        this.nameFilters = filters;
        return this;
    }

    /**
     * Grows the array by one per call, copying the old entries, e.g. 2 filters become a new array
     * of 3 with the new one last.
     */
    protected void addNameFilter(NameFilter filter) {
        if (nameFilters == null) {
            nameFilters = new NameFilter[1];
        } else {
            NameFilter[] old = nameFilters;
            nameFilters = new NameFilter[old.length + 1];
            System.arraycopy(old, 0, nameFilters, 0, old.length);
        }

        nameFilters[nameFilters.length - 1] = filter;
        // Clears the cached map so the next getNameFiltersAsMap includes the new filter.
        filterMapCache = null; //invalidate
    }



    /**
     * Create a filter that is used to filter results by type with one of many wildcard patterns. The
     * value for typeId should be one of the allowed types.
     *
     * @param typeId the type the patterns apply to
     * @param filters the wildcard patterns
     */
    public BrowseFilter addNameFilter(String typeId, String... filters) {
        addNameFilter(new NameFilter(typeId, filters));
        return this;
    }

    /**
     * @return the max number of results, or -1 if not specified
     */
    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Set the maximum number of results allowed in the query result. Useful when only a portion of the
     * results are desired at any one time.
     *
     * @param maxResults the max number of results to support
     */
    public BrowseFilter setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /**
     * @return the string or null
     */
    public String getContinuationPoint() {
        return continuationPoint;
    }

    /**
     * @param continuationPoint an opaque string previously returned by {@link Results#getContinuationPoint()}
     *                           that can be given back to this interface to pick up a long running browse session
     */
    public BrowseFilter setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
        return this;
    }



    /**
     * @return the offset in the result list
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Set the offset - the position in the results where this 'page of results' should start. For example,
     * if the expected maxResult size is set to 500, the browse result can start at offset 500 and grab
     * the next 'page' of results.
     * @param offset
     */
    public BrowseFilter setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * See {@link #setRecursive(boolean)}. Defaults to false.
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * When set the filter should recursively apply to all folders.
     */
    public BrowseFilter setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    /**
     * Add the property value to the filter.
     * @param property
     * @param value
     */
    public void addProperty(Property<?> property, Object value) {
        FilterPropertyValue pv = new FilterPropertyValue(property, value);
        // Keyed by property name, so adding the same property twice keeps only the last value.
        properties.put(property.getName(), pv);
    }

    public FilterPropertyValue getFilterProperty(Property<?> property) {
        return properties.get(property.getName());
    }

    public void addExcludeProperty(Property<?> property, Object value) {
        FilterPropertyValue pv = new FilterPropertyValue(property, value);
        if (excludeProperties == null) {
            excludeProperties = new HashMap<String, FilterPropertyValue>();
        }

        excludeProperties.put(property.getName(), pv);
    }


    public FilterPropertyValue getFilterExcludeProperty(Property<?> property) {

        return excludeProperties == null ?
                null :
                excludeProperties.get(property.getName());

    }


    /**
     * For each property contained in the configuration, check the property source for an existing
     * value and ensure the value matches.
     * @param toCheck an object containing a set of properties and values to compare
     *
     * @return true if all include filter properties match the given set
     */
    public boolean checkProperties(PropertyValueSource toCheck) {

        // No include properties means every source passes.
        if (properties.isEmpty())
            return true;

        boolean match = true;

        for (FilterPropertyValue filterVal : properties.values()) {
            // A property the source does not contain is not a mismatch; only a present, unequal
            // value fails. A null filter value throws here when the source contains that property.
            if (toCheck.contains(filterVal.property) && !filterVal.value.equals(toCheck.get(filterVal.property))) {
                match = false;
                break;
            }
        }

        return match;
    }



    public static class NameFilter implements Serializable {

        private String typeId;
        private String[] filters;

        public NameFilter(String typeId, String... filters) {
            this.typeId = typeId;
            this.filters = filters;
        }

        public String getTypeId() {
            return typeId;
        }

        public String[] getFilters() {
            return filters;
        }

        public boolean passes(String value) {
            // A null value or an empty pattern list passes, so a filter with no patterns never
            // excludes anything.
            if (value == null || filters == null || filters.length == 0) {
                return true;
            } else {
                for (String f : filters) {
                    // Any one matching pattern is enough.
                    if (SimplePatternSearcher.matches(f, value)) {
                        return true;
                    }
                }

                return false;
            }
        }

    }


    /**
     * Check the path against any name filters
     * @param path
     * @return true if this filter either contains no matching filter names or
     * the filter names match the path components
     */
    public boolean checkNameFilters(QualifiedPath path) {

        Map<String, NameFilter> filters = getNameFiltersAsMap();
        if (filters != null) {
            for (Map.Entry<String, NameFilter> e : filters.entrySet()) {

                // Only path components present in both the path and the filter map are checked;
                // unmatched typeIds are ignored.
                if (path.hasPathComponent(e.getKey())) {
                    if (!e.getValue().passes(path.getPathComponent(e.getKey()))) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Check the path against any name filters
     * @param path
     * @return true if this filter either contains no matching filter names or
     * the filter names match the path
     */
    public boolean checkNameFilters(TagPath path) {

        Map<String, NameFilter> filters = getNameFiltersAsMap();
        // Only the "tag" name filter applies to tag paths, tested against the last path component.
        if (filters != null && filters.containsKey("tag")) {
            return filters.get("tag").passes(path.getLastPathComponent());
        } else {
            return true;
        }

    }



    /**
     * A check for safely allowing gets without a filter - this isn't an exhaustive check for filtering,
     * but is a good general purpose method.
     *
     * @return true if no constraints have been set up
     */
    public boolean isEmptyFilter() {
        // Ignores maxResults, offset, recursion, continuation point and exclude properties, so a
        // filter with only those set still counts as empty.
        return nameFilters == null &&
                allowedTypes == null &&
                properties.isEmpty();
    }


    public static class FilterPropertyValue implements Serializable {

        public final Property<?> property;
        public final Object value;

        public FilterPropertyValue(Property<?> property, Object value) {
            this.property = property;
            this.value = value;
        }
    }

}
