package com.garvozo.ignition.common.tags.search;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.search.SearchResult;
import com.garvozo.ignition.common.tags.model.TagPath;

import org.apache.commons.lang3.StringUtils;

/**
 * A search result item encapsulating the details about a tag property.
 */
public class TagSearchResult implements SearchResult {

    /**
     * The TagPath within the search results.
     */
    TagPath tagPath;

    /**
     * Optional member path identifying a subproperty
     */
    String subPropId;

    /**
     * The property associated with this result.
     */
    Property<?> property;

    /**
     * The value of the property.
     */
    Object propVal;

    /**
     * If true, the tag is writable in the filter context, allowing updates.
     */
    boolean isMutable;

    /**
     * Returned by every instance as its search provider name, so all tag results group under one
     * provider.
     */
    public static final String PROVIDER_NAME = "Tags";

    public TagSearchResult(TagPath tagPath, String subPropId, Property<?> property, Object propVal, boolean isMutable) {
        this.tagPath = tagPath;
        this.subPropId = subPropId;
        this.property = property;
        this.propVal = propVal;
        this.isMutable = isMutable;
    }

    @Override
    public String getSearchProviderName() {
        return PROVIDER_NAME;
    }

    /**
     * Return the full path to the tag.
     */
    @Override
    public String getLocation() {
        // Throws NullPointerException if tagPath was null at construction.
        return tagPath.toStringFull();
    }

    /**
     * Return the Property's name, or subPropId + "." + propertyName if a
     * subPropId is set.
     */
    @Override
    public String getName() {
        // Blank covers null, empty and whitespace-only ids. For example, subPropId "Alarm1" and
        // property "name" give "Alarm1.name".
        if(StringUtils.isBlank(subPropId))
            return property.getName();
        else
            return String.format("%s.%s", subPropId, property.getName());
    }

    /**
     * Return the value rendered as a string, or null if there is no value.
     */
    @Override
    public String getText() {
        return propVal == null ? null: propVal.toString();
    }

    /**
     * If true, this tag's property value is mutable in the search context, allowing tag updates.
     */
    @Override
    public boolean isMutable() {
        return isMutable;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return propVal;
    }

    public String getSubPropId() {
        return subPropId;
    }

    @Override
    public String toString() {
        return "TagSearchResult{" +
                "tagPath='" + tagPath + '\'' +
                ", propName='" + property.getName() + '\'' +
                ", propVal='" + propVal + '\'' +
                ", isMutable=" + isMutable +
                '}';
    }
}
