/*
 * Wraps a property set for reading only: both merge overloads, both set overloads and remove throw
 * UnsupportedOperationException, while every read forwards to the wrapped set. Nothing is
 * snapshotted, so changes made to the wrapped set through other references stay visible here.
 */
package com.garvozo.ignition.common.config;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

public class ImmutablePropertySet implements PropertySet {
	/**
	 * Fixes the serialized form's version so it does not depend on the computed default.
	 */
	private static final long serialVersionUID = 1L;
	private PropertySet internal;
	
	/**
	 * Starts from an empty BasicPropertySet, so reads never see a null internal set.
	 */
	public ImmutablePropertySet() {
		internal = new BasicPropertySet();
	}

	public ImmutablePropertySet(PropertySet ps) {
		// A null argument also becomes an empty set, keeping internal non-null.
		internal = ps == null ? new BasicPropertySet() : ps;
	}

	@Override
	public void merge(PropertySet ps) {
		// Overridden as well as the two-argument form, so both entry points fail the same way.
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	@Override
	public void merge(PropertySet ps, boolean localOnly) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	@Override
	public <T> void set(Property<T> prop, T value) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	@Override
	public void set(PropertyValue propValue) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	@Override
	public int getCount() {
		return internal.getCount();
	}

	@Override
	public void remove(Property<?> prop) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	@Override
	public <T> T get(Property<T> prop) {
		return internal.get(prop);
	}

	@Override
	public boolean contains(Property<?> prop) {
		return internal.contains(prop);
	}

	@Override
	public Collection<Property<?>> getProperties() {
		return internal.getProperties();
	}

	@Override
	public <T> T getOrDefault(Property<T> prop) {
		return internal.getOrDefault(prop);
	}

	@Override
	public List<PropertyValue> getValues() {
		return internal.getValues();
	}

	@Override
	public PropertySet extend(PropertySet prt) {
		// The returned set is not wrapped in ImmutablePropertySet.
		return internal.extend(prt);
	}
	
	@Override
	public Iterator<PropertyValue> iterator() {
		return internal.iterator();
	}

	@Override
	public <T> T getOrElse(Property<T> prop, T value) {
		return internal.getOrElse(prop, value);
	}

	@Override
	public PropertySet getExtension() {
		return internal.getExtension();
	}

	@Override
	public void forEach(Consumer<? super PropertyValue> action) {
		// Forwarded rather than left to the Iterable default, so traversal follows the wrapped
		// set's own forEach.
		internal.forEach(action);
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		return internal.isExtended(prop);
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		return internal.isInherited(prop);
	}

	@Override
	public Spliterator<PropertyValue> spliterator() {
		// Forwarded for the same reason as forEach, keeping the wrapped set's splitting behaviour.
		return internal.spliterator();
	}

}
