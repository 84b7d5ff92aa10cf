/*
 * Forwards each PropertySet call to a target set, which is given at construction or swapped later
 * with setDelegateTarget. Binding calls reach the target only when it is itself a
 * BoundPropertySet. Otherwise isBound gives false, getBoundValue null and getBoundProperties an
 * empty set, and setBoundValue does nothing.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class DelegatePropertySet implements BoundPropertySet {
	/**
	 * Null after the no-argument constructor; the plain forwarding methods dereference it
	 * directly, so a target must be set before they are used.
	 */
	private PropertySet target;

	public DelegatePropertySet() {

	}

	public DelegatePropertySet(PropertySet target) {
		this.target = target;
	}

	public void setDelegateTarget(PropertySet value) {
		target = value;
	}

	public boolean hasTarget() {
		return target != null;
	}

	public PropertySet getTarget() {
		return target;
	}

	@Override
	public <T> T get(Property<T> prop) {
		return target.get(prop);
	}

	@Override
	public <T> void set(Property<T> prop, T value) {
		target.set(prop, value);
	}

	@Override
	public boolean contains(Property<?> prop) {
		return target.contains(prop);
	}

	@Override
	public void set(PropertyValue propValue) {
		target.set(propValue);
	}

	@Override
	public Iterator<PropertyValue> iterator() {
		return target.iterator();
	}

	@Override
	public void remove(Property<?> prop) {
		target.remove(prop);
	}

	@Override
	public int getCount() {
		return target.getCount();
	}

	@Override
	public <T> T getOrDefault(Property<T> prop) {
		return target.getOrDefault(prop);
	}

	@Override
	public Collection<Property<?>> getProperties() {
		return target.getProperties();
	}

	@Override
	public List<PropertyValue> getValues() {
		return target.getValues();
	}

	@Override
	public boolean isBound(Property<?> prop) {
		// With a null target, instanceof is false, so the binding methods return false, null or an
		// empty set rather than throwing.
		return target instanceof BoundPropertySet && ((BoundPropertySet) target).isBound(prop);
	}

	@Override
	public void setBoundValue(Property<?> prop, BoundValue value) {
		// The binding is dropped without any error when the target cannot hold bindings.
		if (target instanceof BoundPropertySet)
			((BoundPropertySet) target).setBoundValue(prop, value);
	}

	@Override
	public @Nullable BoundValue getBoundValue(Property<?> prop) {
		return target instanceof BoundPropertySet ? ((BoundPropertySet) target).getBoundValue(prop) : null;
	}

	@Override
	public Collection<Property<?>> getBoundProperties() {
		return target instanceof BoundPropertySet ?
				((BoundPropertySet) target).getBoundProperties() :
				Collections.emptySet();
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		return target.isExtended(prop);
	}

	@Override
	public <T> T getOrElse(Property<T> prop, T value) {
		return target.getOrElse(prop, value);
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		return target.isInherited(prop);
	}

	@Override
	public void merge(PropertySet other, boolean local) {
		target.merge(other, local);
	}
}
