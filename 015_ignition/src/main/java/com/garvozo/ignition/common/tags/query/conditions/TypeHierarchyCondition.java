package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.tags.model.InheritanceRelationship;

import java.util.Objects;

/**
 * Passes a tag whose type stands in the given relationship to a UDT type, for example
 * {@link InheritanceRelationship#SubType} for tags derived from that type. The relationship is
 * checked with {@link InheritanceRelationship#compatible(InheritanceRelationship)}, so SubType
 * also accepts direct sub types.
 */
public class TypeHierarchyCondition implements Condition<TypeHierarchyContext> {
    private static final long serialVersionUID = 1L;

    private final String typeId;
    private final InheritanceRelationship relationship;

    public TypeHierarchyCondition(String typeId, InheritanceRelationship relationship) {
        this.typeId = typeId;
        this.relationship = relationship;
    }

    public String getTypeId() {
        return typeId;
    }

    public InheritanceRelationship getRelationship() {
        return relationship;
    }

    @Override
    public boolean passes(TypeHierarchyContext context) {
        if (context == null) {
            return false;
        }
        // A null relationship means the tag's type has none with typeId, and the tag fails; a null
        // context fails too.
        InheritanceRelationship actual = context.getInheritanceRelationship(typeId);
        // Keep this order: the configured relationship decides which actual relationships it
        // accepts.
        return actual != null && relationship.compatible(actual);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeHierarchyCondition other)) {
            return false;
        }
        // Enums compare by identity, so == is enough for the relationship.
        return Objects.equals(typeId, other.typeId) && relationship == other.relationship;
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeId, relationship);
    }

    @Override
    public String toString() {
        return relationship + " of " + typeId;
    }

    /**
     * Passes a tag that meets any of its type hierarchy conditions.
     */
    public static class TypeHierarchyClause extends OrClause<TypeHierarchyContext, TypeHierarchyCondition> {
        private static final long serialVersionUID = 1L;

        public TypeHierarchyClause() {
        }
    }
}
