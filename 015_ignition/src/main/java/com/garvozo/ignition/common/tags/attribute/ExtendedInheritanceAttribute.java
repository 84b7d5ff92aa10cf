package com.garvozo.ignition.common.tags.attribute;

import com.garvozo.ignition.common.tags.browsing.NodeAttribute;

/**
 * The inheritance marker of a UDT member ({@link CommonTagAttributes#Inherited}), with the chain of
 * parent types it is inherited through, written as a "/" separated path.
 */
public class ExtendedInheritanceAttribute extends NodeAttribute {
    private static final long serialVersionUID = 1L;

    public final String parents;

    public ExtendedInheritanceAttribute(String parents) {
        // It takes the Inherited id, so it equals any Inherited attribute, whatever the parents.
        super(CommonTagAttributes.Inherited.getId());
        this.parents = parents;
    }
}
