/*
 * Adapts one TagNode at a time to the TagQueryTarget interface, so query code can read its path,
 * id, properties, browse info and type relationships. setTarget must be called before any
 * accessor, since each one dereferences the current tag, and one instance can be reused by
 * retargeting it. Property reads go through getPropertyValueOrThrow, which masks uncertain or
 * unsupported values on folders and complex tags. Inheritance checks are delegated to the
 * TypeManager when one was supplied.
 */
package com.garvozo.ignition.gateway.tags.search;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.query.TagQueryTarget;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.TypeManager;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

public class TagQueryTargetImpl implements TagQueryTarget {

    TagNode tag;

    TypeManager typeManager;

    public TagQueryTargetImpl(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    /**
     * Replaces the tag that every later accessor reads.
     */
    public void setTarget(TagNode tag) {
        this.tag = tag;
    }

    public TagPath getPath() {
        return tag.getPath();
    }

    public NodeId getNodeId() {
        return tag.getId();
    }

    @Override
    public BoundPropertySet getPropertyModel() {
        return tag.getPropertyModel();
    }

    public boolean isInherited() {
        return tag.isInheritedNode();
    }

    public <T> T getPropertyValue(Property<T> prop) {
        try {
            return getPropertyValueOrThrow(prop);
        }
        catch (PropertyNotFoundException pnf) {
            return null;
        }
    }

    public <T> T getPropertyValueOrElse(Property<T> prop, T defaultValue) {
        try {
            return getPropertyValueOrThrow(prop);
        }
        catch (PropertyNotFoundException pnf) {
            return defaultValue;
        }
    }

    private <T> T getPropertyValueOrThrow(Property<T> prop) throws PropertyNotFoundException {
        // For the Value property of a folder or complex tag, a value with uncertain or
        // Bad_Unsupported quality is replaced by a qualified value built from null. Queries
        // therefore see an empty value instead of that quality, while a null value passes through
        // unchanged.
        if (WellKnownTagProps.Value.equals(prop) &&
            (TagObjectType.Folder.equals(tag.getCoreType()) || tag.getCoreType().isComplexTag())) {
            QualifiedValue value = tag.getPropertyValue(WellKnownTagProps.Value);
            if (value != null && (value.getQuality().isUncertain() ||
                QualityCode.Bad_Unsupported.is(value.getQuality()))) {
                return (T) BasicQualifiedValue.fromObject(null);
            }
            return (T) value;
        }
        else {
            return tag.getPropertyValue(prop);
        }
    }

    public NodeDescription getNodeDescription() {
        return tag.getBrowseInfo();
    }

    public InheritanceRelationship getInheritanceRelationship(String otherTypeId) {

        // Stays MissingTypeInfo when there is no TypeManager or the tag is not complex.
        InheritanceRelationship relationship = InheritanceRelationship.MissingTypeInfo;
        TagObjectType coreType = tag.getCoreType();

        if (typeManager != null && coreType.isComplexTag()) {
            boolean moveDown = false;
            String thisType;
            // A UDT definition is identified by its own full path. An instance instead reads its
            // TypeId property and is treated as sitting one level below that type.
            if (coreType == TagObjectType.UdtType) {
                thisType = tag.getPath().toStringFull();
            } else {
                thisType = tag.getPropertyModel().getOrDefault(WellKnownTagProps.TypeId);
                moveDown = true;
            }

            relationship = typeManager.getInheritanceRelationship(thisType, otherTypeId);
            // Shifts the answer down one level: an instance of type X compared with X becomes
            // DirectSubType, and an instance of a direct subtype of X becomes SubType.
            if (moveDown) {
                if (relationship == InheritanceRelationship.Same) {
                    relationship = InheritanceRelationship.DirectSubType;
                }
                else if (relationship == InheritanceRelationship.DirectSubType) {
                    relationship = InheritanceRelationship.SubType;
                }
            }
        }
        return relationship;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TagQueryTargetImpl{");
        sb.append("tag=").append(tag);
        sb.append('}');
        return sb.toString();
    }
}
