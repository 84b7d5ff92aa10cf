package com.garvozo.ignition.common.tags.model;

/**
 * An enumerated type listing the possible relationships between two nodes in an inheritance hierarchy.
 */
public enum InheritanceRelationship {

    /**
     * If type information is missing
     */
    MissingTypeInfo,

    /**
     * Node B has no relationship to the node A.
     */
    None,

    /**
     * Node B points to the same node as A
     */
    Same,

    /**
     * A direct supertype of the node A.
     */
    DirectSuperType,

    /**
     * A supertype of the node A, but since it is not a direct one this may reflect a discrepancy.
     */
    SuperType,

    /**
     * A directly derived subtype
     */
    DirectSubType,

    /**
     * Any other subtype
     */
    SubType;

    /**
     * Not symmetric. SuperType accepts DirectSuperType, but DirectSuperType does not accept
     * SuperType; the same holds for SubType and DirectSubType.
     */
    public boolean compatible(InheritanceRelationship other) {
        return this == other ||
                (this == SuperType && other == DirectSuperType) ||
                (this == SubType && other == DirectSubType);
    }

    public InheritanceRelationship invert() {
        switch (this) {
            case DirectSuperType:
                return DirectSubType;
            case SuperType:
                return SubType;
            case SubType:
                return SuperType;
            case DirectSubType:
                return DirectSuperType;
        }
        // MissingTypeInfo, None and Same have no opposite and are returned unchanged.
        return this;
    }

    public boolean isDeep() {
        return (this == SuperType || this == SubType);
    }

    /**
     * Matches names ignoring case, so "directsubtype" works. A null or unknown string throws
     * IllegalArgumentException.
     */
    public static InheritanceRelationship fromString(String s) {
        for (InheritanceRelationship co : values()) {
            if (co.name().equalsIgnoreCase(s)) {
                return co;
            }
        }
        throw new IllegalArgumentException(String.format("The enum InheritanceRelationship does not contain the value '%s'", s));
    }

}
