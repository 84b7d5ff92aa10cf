/*
 * Holds one search hit: the tag path, an optional sub-property ID, the matched property, its value
 * and whether it may be edited. getName and getText derive display strings from these fields.
 */
package com.garvozo.ignition.common.tags.search;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class TagSearchResult implements Serializable {

    private final TagPath tagPath;
    private final String subPropId;
    private final Property<?> property;
    private final Object propVal;
    private final boolean isMutable;

    public TagSearchResult(
        TagPath tagPath,
        String subPropId,
        Property<?> property,
        Object o,
        boolean isMutable
    ) {
        this.tagPath = tagPath;
        this.subPropId = subPropId;
        this.property = property;
        propVal = o;
        this.isMutable = isMutable;
    }

    /**
     * A blank sub-property ID (null, empty or whitespace) gives just the property name. Otherwise
     * the ID is used as a prefix; for example, sub ID Alarm1 and property Priority give
     * Alarm1.Priority.
     */
    public String getName() {
        if (StringUtils.isBlank(subPropId)) {
            return property.getName();
        } else {
            return String.format("%s.%s", subPropId, property.getName());
        }
    }

    public String getText() {
        // A missing value gives null text rather than the string "null".
        return propVal == null ? null : propVal.toString();
    }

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
        // Omits the sub-property ID, and like getName it needs a non-null property.
        return "TagSearchResult{" +
            "tagPath='" + tagPath + '\'' +
            ", propName='" + property.getName() + '\'' +
            ", propVal='" + propVal + '\'' +
            ", isMutable=" + isMutable +
            '}';
    }
}
