/*
 * Presents the bindings shared by several bound property sets as one set. refresh keeps only the
 * properties bound in every member. getBoundValue gives their common value, or a BoundValue with
 * two empty strings when the members differ. Writes of bindings go to every member.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class IntersectedBoundPropertySet extends IntersectedPropertySet implements BoundPropertySet {
	private Set<Property<?>> boundProps;

	public IntersectedBoundPropertySet(List<? extends BoundPropertySet> propertySets) {
		super(propertySets);
		// Keeps any set already assigned while the super constructor ran, and creates an empty one
		// only when none exists.
		if (boundProps == null) {
			boundProps = new HashSet<>();
		}
	}

	@Override
	public void refresh() {
		// Intersects the members' bound properties; for example {a, b} and {b, c} leave {b}, and
		// any member with none bound empties the result and stops the loop. Member 0 must exist.
		Collection<Property<?>> propCol = internalObjects().get(0).getBoundProperties();
		Set<Property<?>> props = propCol != null && !propCol.isEmpty() ? new HashSet<>(propCol) : new HashSet<>();
		for (int i = 1; i < internalObjects().size(); i++) {
			propCol = internalObjects().get(i).getBoundProperties();
			if (propCol == null || propCol.isEmpty()) {
				props.clear();
				break;
			} else {
				props.retainAll(propCol);
			}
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
		for (BoundPropertySet p: internalObjects()) {
			p.setBoundValue(prop, value);
		}
		// Every member now holds this binding, so the property joins the intersection without a
		// refresh.
		boundProps.add(prop);
		modifyPossibleProps(prop, false);
	}

	protected BoundValue intersectBound(Property<?> prop) {
		// If member 0 has no binding, the loop is skipped and the copy constructor gives both
		// fields null; any member that is missing the binding or holds a different one yields
		// BoundValue("", "").
		BoundValue bv = internalObjects().get(0).getBoundValue(prop);
		for (int i = 1; bv != null && i < internalObjects().size(); i++) {
			BoundValue other = internalObjects().get(i).getBoundValue(prop);
			if (other == null || !bv.equals(other))
				return new BoundValue("", "");
		}
		return new BoundValue(bv);
	}

	@Override
	public @Nullable BoundValue getBoundValue(Property<?> prop) {
		if (boundProps.contains(prop))
			return intersectBound(prop);
		return null;
	}

	@Override
	protected void setImpl(PropertyValue propValue) {
		if (propValue.getValue() instanceof BoundValue) {
			setBoundValue(propValue.getProperty(), (BoundValue)propValue.getValue());
		} else {
			// A plain value replaces a binding, so the property leaves the bound set before the
			// parent stores the value.
			boundProps.remove(propValue.getProperty());
			super.setImpl(propValue);
		}
	}

	@Override
	public Collection<Property<?>> getBoundProperties() {
		// Returns the live internal set, not a copy, so callers see later refreshes and bindings.
		return boundProps;
	}
}
