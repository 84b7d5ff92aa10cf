package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Mutable, chainable browse criteria. Filters the results by type, per-segment name globs and
 * property values, and carries paging state through maxResults, offset and continuationPoint.
 */
public class BrowseFilter implements Serializable {

    private static final long serialVersionUID = 2042350763813791699L;

    /**
     * Shared instance with no filters. Setters mutate it in place, so changing it affects every
     * user.
     */
    public static final BrowseFilter NONE = new BrowseFilter();

    /*
     * Marks an attribute such as maxResults or offset that hasn't been set.
     */
    public static final int NOT_SPECIFIED = -1;

    public static final String MAX_RESULTS_PROP = "maxResults";

    public static final String TAG_TYPE_PROP = "tagType";

    public static final String DATA_TYPE_PROP = "dataType";

    public static final String VALUE_SOURCE_PROP = "valueSource";

    public static final String TYPE_ID_PROP = "typeId";

    public static final String QUALITY_PROP = "quality";

    // Configures options for the filter, that also manipulate the return path.
    private Meta meta = Meta.DEFAULT;

    private String[] allowedTypes;

    private NameFilter[] nameFilters;

    /**
     * Keyed by property name, so adding a second property with the same name replaces the first.
     */
    private Map<String, FilterPropertyValue> properties = new HashMap<>();

    /**
     * Created lazily on the first addExcludeProperty call. It stays null until then.
     */
    private Map<String, FilterPropertyValue> excludeProperties = null;

    private int maxResults = NOT_SPECIFIED;

    private int offset = NOT_SPECIFIED;

    private String continuationPoint = null;

    // States whether or not only objects directly under continuationPoint should be returned, or all
    // objects, in whole tree under continuation point, recursively discovered.
    private boolean recursive;

    /* True if alarm state metrics should also be included in a tree browse. */
    private boolean includeAlarmMetrics;

    /*
     * Avoid Cache provides a way to avoid cache checks, and force a reload of each tag.
     */
    private boolean avoidCache = false;

    private PropertySet traits;

    /**
     * This is a derived index of nameFilters and is not serialized. It is rebuilt on first use and
     * cleared by addNameFilter and setNameFilters.
     */
    private transient Map<String, NameFilter> filterMapCache = null;

    public BrowseFilter() {
    }


    /**
     * Get the allowed types that the result must possess. If this is null, this is open to allow all types
     * that are seen.
     */
    public String[] getAllowedTypes() {
        return allowedTypes;
    }


    /**
     * Sets the allowed types that the result must possess. Set to null to allow all types.
     *
     * @return this, for method chaining.
     */
    public BrowseFilter setAllowedTypes(String[] allowedTypes) {
        this.allowedTypes = allowedTypes;
        return this;
    }

    /**
     * Get the value that the given trait was set to, or the trait specific default.
     *
     * @param browseTrait The trait used to determine the stored value for a trait.
     * @return The value at a particular trait.
     */
    public <T> T getOrDefaultTrait(Property<T> browseTrait) {
        // With no traits set, this returns the trait's own default without creating a property
        // set.
        if (traits == null) {
            return browseTrait.getDefaultValue();
        } else {
            return traits.getOrDefault(browseTrait);
        }
    }

    /**
     * Sets a new value for the given trait.
     *
     * @param trait The trait to set.
     * @param value The value to set the trait to.
     */
    public <T> void setTrait(Property<T> trait, T value) {
        if (traits == null) {
            traits = new BasicPropertySet();
        }
        traits.set(trait, value);
    }

    /**
     * Get a listing of the full set of name filters.
     *
     * @return the listing of filters for prospective results.
     */
    public NameFilter[] getNameFilters() {
        return nameFilters;
    }

    public @Nullable PropertySet getTraits() {
        return traits;
    }

    /**
     * Returns null when no name filters are set. A later typeId replaces an earlier one with the
     * same id, so for each type only the last filter counts.
     */
    public Map<String, NameFilter> getNameFiltersAsMap() {
        if (filterMapCache == null && nameFilters != null) {
            filterMapCache = new HashMap<>();
            for (NameFilter f : nameFilters) {
                filterMapCache.put(f.getTypeId(), f);
            }
        }

        return filterMapCache;
    }


    /**
     * Set the full list of name filters.
     *
     * @return this, for method chaining.
     */
    public BrowseFilter setNameFilters(NameFilter[] filters) {
        // filterMapCache is cleared here so the map is rebuilt from the new filters.
        this.nameFilters = filters;
        filterMapCache = null;

        return this;
    }


    /**
     * Grows the array by one slot on every call, then drops the cache so the map is rebuilt.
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

        filterMapCache = null;
    }


    /**
     * Add a filter for a specific segment type. Matching is glob-based, where * characters match anything.
     * <p>
     * Example: addNameFilter("tag", "A*", "B*");
     *
     * @param typeId  the ID of the segment that should be filtered.
     * @param filters the set of filters for the given segment.
     * @return this, for method chaining.
     */
    public BrowseFilter addNameFilter(String typeId, String... filters) {
        addNameFilter(new NameFilter(typeId, filters));
        return this;
    }

    /**
     * Get the maximum number of results that the post filtered answer should result in. This can be used to optimize the
     * responsiveness of the request.
     *
     * @return the maximum number of results desired.
     */
    public int getMaxResults() {
        return maxResults;
    }


    /**
     * @return true if a maxResults limit has been set.
     */
    public boolean hasMaxResults() {
        // Any value other than NOT_SPECIFIED counts as a limit, including zero and other
        // negatives.
        return maxResults != NOT_SPECIFIED;
    }

    /**
     * Set the maxResults limit for this request. Results after this limit will be discarded.
     *
     * @return this, for method chaining.
     */
    public BrowseFilter setMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /*
     * Get the continuation point.
     * @return The continuation point of this query, null or "" if the request was not based on a continuation point.
     */
    public String getContinuationPoint() {
        return this.continuationPoint;
    }

    /**
     * Sets the new continuationPoint.
     * @param continuationPoint The continuation point.
     * @return this, for method chaining.
     */
    public BrowseFilter setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
        return this;
    }

    /**
     * Get the offset of this request. This value is used to determine how many values under the continuation point
     * have been viewed.
     *
     * @return The offset of the request.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Set the offset.
     * @param offset The offset to set for a continuation point.
     * @return this, for method chaining.
     */
    public BrowseFilter setOffset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * Get whether or not this request is for a recursive discovery all objects in a tree starting from
     * the continuation point.
     *
     * @return True if this request is for the recursive discovery of all objects in a tree.
     *         False for explicit continuations at the point of the continuation point.
     */
    public boolean isRecursive() {
        return recursive;
    }

    /**
     * Set whether or not this request should return all elements in a tree under a root, or return
     * explicit continuations under the point of the root.
     *
     * @param recursive True to perform a recursive get of all objects in a tree. False to start at the continuation point
     * @return this, for method chaining.
     */
    public BrowseFilter setRecursive(boolean recursive) {
        this.recursive = recursive;
        return this;
    }

    /**
     * Get the includeAlarmMetrics flag for this filter.
     *
     * @return True if the result should include alarm metrics.
     */
    public boolean includeAlarmMetrics() {
        return includeAlarmMetrics;
    }

    public BrowseFilter setIncludeAlarmMetrics(boolean includeAlarmMetrics) {
        this.includeAlarmMetrics = includeAlarmMetrics;
        return this;
    }

    /*
     * Whether cache checks are avoided and each tag is reloaded.
     */
    public boolean isAvoidCache() {
        return avoidCache;
    }

    /*
     * Sets whether cache checks are avoided and each tag is reloaded.
     */
    public BrowseFilter setAvoidCache(boolean avoidCache) {
        this.avoidCache = avoidCache;
        return this;
    }

    /**
     * Adds a Property to the Filter. Results that contain the property must have the given value to pass
     * {@link #checkProperties(PropertyValueSource)}.
     * @param property the property to check for
     * @param value the value to check the property for
     */
    public void addProperty(Property<?> property, Object value) {
        FilterPropertyValue pv = new FilterPropertyValue(property, value);
        properties.put(property.getName(), pv);
    }

    /**
     * Get the Filter Property for the given property, or null if not defined.
     * @param property the property name to check for
     * @return the FilterPropertyValue or null if not defined
     */
    public FilterPropertyValue getFilterProperty(Property<?> property) {
        return properties.get(property.getName());
    }

    public void addExcludeProperty(Property<?> property, Object value) {
        FilterPropertyValue pv = new FilterPropertyValue(property, value);
        if(excludeProperties == null) {
            excludeProperties = new HashMap<>();
        }
        excludeProperties.put(property.getName(), pv);
    }

    public FilterPropertyValue getFilterExcludeProperty(Property<?> property) {
        return excludeProperties == null ? null : excludeProperties.get(property.getName());
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Meta getMeta() {
        return meta;
    }

    /**
     * Checks to see if the properties contain the specified Properties with the specified values
     *
     * @param toCheck the PropertyValueSource to check for properties
     * @return false if a filter Property exists in toCheck with a different value, otherwise true.
     */
    public boolean checkProperties(PropertyValueSource toCheck) {
        // No property filters means every source passes.
        if (properties.isEmpty()) {
            return true;
        }

        boolean match = true;

        for (FilterPropertyValue filterVal : properties.values()) {
            // A property that the source lacks is not checked. Only a mismatched value fails.
            if (toCheck.contains(filterVal.property)) {
                Object propertyValue = toCheck.get(filterVal.property);

                // When both sides are strings they are compared ignoring case. Other types are
                // compared with equals, and a null filter value throws a NullPointerException
                // here.
                if (filterVal.value instanceof String && propertyValue instanceof String) {
                    String filterValString = (String) filterVal.value;
                    String propertyValueString = (String) propertyValue;
                    if (!filterValString.equalsIgnoreCase(propertyValueString)) {
                        match = false;
                        break;
                    }
                } else if (!filterVal.value.equals(propertyValue)) {
                    match = false;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Get all properties as a property set.
     */
    public @Nullable BasicPropertySet getPropertyFilters() {
        // properties is initialized when the object is built and never set to null, so this branch
        // returns null only if that field is cleared by other means.
        if (properties == null) {
            return null;
        }

        BasicPropertySet ret = new BasicPropertySet();
        for (FilterPropertyValue pv : properties.values()) {
            // Each filter is rebuilt as a plain BasicProperty carrying the same name and type, so
            // the result holds only name, type and value.
            Property prop = new BasicProperty(pv.property.getName(), pv.property.getType());
            ret.set(prop, pv.value);
        }

        return ret;
    }

    /**
     * Returns null when no exclude property was ever added, in contrast to the include set.
     */
    public @Nullable BasicPropertySet getExcludePropertyFilters() {
        if (excludeProperties == null) {
            return null;
        }

        BasicPropertySet ret = new BasicPropertySet();
        for (FilterPropertyValue pv : excludeProperties.values()) {
            Property prop = new BasicProperty(pv.property.getName(), pv.property.getType());
            ret.set(prop, pv.value);
        }

        return ret;
    }

    /**
     * The most basic filter - a typeId on which to do pattern matching.
     */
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

        /**
         * A null value, a null filter list or an empty filter list all pass. Otherwise the value
         * must match at least one glob.
         */
        public boolean passes(String value) {
            if (value == null || filters == null || filters.length == 0) {
                return true;
            }

            for (String f : filters) {
                if (SimplePatternSearcher.matches(f, value)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true if all NameFilters in the current filter match the respective component in the given path.
     *
     * @param path the path to check.
     * @return true if all name filters pass.
     */
    public boolean checkNameFilters(QualifiedPath path) {
        Map<String, NameFilter> filters = getNameFiltersAsMap();

        if (filters != null) {
            for (Map.Entry<String, NameFilter> e : filters.entrySet()) {
                // A filter applies only when the path has a component of that type. Types absent
                // from the path are not filtered.
                if (path.hasPathComponent(e.getKey()) && !e.getValue().passes(path.getPathComponent(e.getKey()))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true if the "tag" NameFilter, if present, matches the last component of the given path.
     *
     * @param path the path to check.
     * @return true if the name filter passes.
     */
    public boolean checkNameFilters(TagPath path) {
        Map<String, BrowseFilter.NameFilter> filters = getNameFiltersAsMap();

        // Only the filter keyed "tag" is checked, and only against the last path component.
        if (filters != null && filters.containsKey("tag")) {
            return filters.get("tag").passes(path.getLastPathComponent());
        }

        return true;
    }

    /**
     * @return true if no filters are in place.
     */
    public boolean isEmptyFilter() {
        // Exclude properties, traits and paging are not considered, so a filter holding only those
        // still counts as empty.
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

    public static class Meta implements Serializable {
        private static final long serialVersionUID = 5109462724850703897L;

        /**
         * Specifies whether or not to add folder overrides into the browse results, if the provider supports it.
         */
        public final boolean addFolderOverrides;

        public Meta(boolean addFolderOverrides) {
            this.addFolderOverrides = addFolderOverrides;
        }

        /**
         * This field is public and not final, so reassigning it changes the default for every new
         * filter.
         */
        public static Meta DEFAULT = new Meta(false);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BrowseFilter{");
        sb.append("allowedTypes=").append(allowedTypes == null ? "null" :Arrays.asList(allowedTypes).toString());
        sb.append(", nameFilters=").append(nameFilters == null ? "null" : Arrays.asList(nameFilters).toString());
        sb.append(", properties=").append(properties);
        sb.append(", excludeProperties=").append(excludeProperties);
        sb.append(", maxResults=").append(maxResults);
        sb.append(", offset=").append(offset);
        sb.append(", continuationPoint='").append(continuationPoint).append('\'');
        sb.append(", recursive=").append(recursive);
        sb.append('}');
        return sb.toString();
    }
}
