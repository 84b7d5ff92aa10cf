/*
 * Extends the intersected set to bound values. refresh keeps boundProps, the bound properties
 * every member shares, then rebuilds the plain shared properties. getBoundValue answers only for
 * those properties, giving a copy of the members' common BoundValue or an empty BoundValue("", "")
 * when they differ. Writes of a BoundValue go to each member's setBoundValue; other writes drop
 * the property from the bound set.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntersectedBoundPropertySet extends IntersectedPropertySet implements BoundPropertySet {

    private Set<Property<?>> boundProps;

    /**
     * The superclass constructor calls this class's refresh before this body runs, which already
     * fills boundProps; the field has no initializer, so that set is kept.
     */
    public IntersectedBoundPropertySet(List<? extends BoundPropertySet> propertySets) {
        super(propertySets);
        if (boundProps == null) {
            boundProps = new HashSet<>();
        }
    }

    @Override
    public void refresh() {
        // Same intersection as the superclass, over bound properties; a later member with none
        // empties the result.
        Collection<Property<?>> propCol = ((BoundPropertySet)internalObjects().get(0)).getBoundProperties();
        Set<Property<?>> props = (propCol == null || propCol.size() == 0) ?
                new HashSet<>() :
                new HashSet<>(propCol);

        for (int i = 1; i < internalObjects().size(); i++) {
            propCol = ((BoundPropertySet)internalObjects().get(i)).getBoundProperties();
            if (propCol == null || propCol.size() == 0) {
                props.clear();
                break;
            }
            props.retainAll(propCol);
        }
        boundProps = props;
        super.refresh();
    }

    @Override
    protected List<? extends BoundPropertySet> internalObjects() {
        return (List<? extends BoundPropertySet>)super.internalObjects();
    }

    @Override
    public boolean isBound(Property<?> prop) {
        return false;
    }

    @Override
    public void setBoundValue(Property<?> prop, BoundValue value) {
        for (BoundPropertySet p : internalObjects()) {
            p.setBoundValue(prop, value);
        }
        // Recorded in both cached sets, so the property is listed and iterated as well as bound.
        boundProps.add(prop);
        modifyPossibleProps(prop, false);
    }

    protected BoundValue intersectBound(Property<?> prop) {
        BoundValue bv = internalObjects().get(0).getBoundValue(prop);
        // Stops at the first null or unequal value: members holding A, A, B give the empty
        // BoundValue.
        for (int i = 1; bv != null && i < internalObjects().size(); i++) {
            BoundValue other = internalObjects().get(i).getBoundValue(prop);
            if (other == null || !bv.equals(other)) {
                return new BoundValue("", "");
            }
        }
        return new BoundValue(bv);
    }

    @Override
    public BoundValue getBoundValue(Property<?> prop) {
        if (boundProps.contains(prop)) {
            return intersectBound(prop);
        } else {
            return null;
        }
    }

    @Override
    protected void setImpl(PropertyValue propValue) {
        // BoundValue writes skip super.setImpl and go through setBoundValue instead.
        if(propValue.getValue() instanceof BoundValue) {
            setBoundValue(propValue.getProperty(), (BoundValue)propValue.getValue());
        } else {
            boundProps.remove(propValue.getProperty());
            super.setImpl(propValue); 
        }   
    }

    @Override
    public Collection<Property<?>> getBoundProperties() {
        // Returns the live set, not a copy.
        return boundProps;
    }

}
