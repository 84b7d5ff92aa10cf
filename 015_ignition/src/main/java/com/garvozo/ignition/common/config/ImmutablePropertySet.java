/*
 * Wraps another property set and exposes only its reads: both set overloads, remove and both merge
 * overloads throw UnsupportedOperationException. Both constructors replace a null inner set with a
 * new empty BasicPropertySet, so reads always have something to delegate to. Equality and hash
 * depend only on the wrapped set.
 */
package com.garvozo.ignition.common.config;

import com.google.common.base.Objects;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.function.Consumer;

public class ImmutablePropertySet implements PropertySet {
	private static final long serialVersionUID = 1L;

	/**
	 * The reference passed in is stored as is, not copied, so changes made to that set through
	 * another reference show through this wrapper.
	 */
	private PropertySet internal;

	public ImmutablePropertySet() {
		this.internal = new BasicPropertySet();
	}
	
	public ImmutablePropertySet(PropertySet internal) {
		this.internal = (null == internal) ? new BasicPropertySet() : internal;
	}

	/**
	 * An extra one-argument merge overload, rejected the same way as the overridden two-argument
	 * merge.
	 */
	public void merge(PropertySet other){
		throw new UnsupportedOperationException("Property set is immutable.");
	}
	
	@Override
	public void merge(PropertySet other, boolean local) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}
	
	public <T> void set(Property<T> prop, T value) {		
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	public void set(PropertyValue propValue) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	public int getCount() {
		return internal.getCount();
	}

	public void remove(Property<?> prop) {
		throw new UnsupportedOperationException("Property set is immutable.");
	}

	/**
	 * Reads pass straight through, including getOrDefault and getOrElse, so default handling is
	 * whatever the inner set does.
	 */
	public <T> T get(Property<T> prop) {
		return internal.get(prop);
	}

	public boolean contains(Property<?> prop) {
		return internal.contains(prop);
	}

	public Collection<Property<?>> getProperties() {
		return internal.getProperties();
	}

	public <T> T getOrDefault(Property<T> prop) {
		return internal.getOrDefault(prop);
	}

	public List<PropertyValue> getValues() {
		return internal.getValues();
	}

	@Override
	public PropertySet extend(PropertySet parent) {
		return internal.extend(parent);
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
		return internal.spliterator();
	}
	
	@Override
	public boolean equals(Object o) {
		// Only another wrapper can be equal; a bare set with the same content, even this wrapper's
		// own inner set, compares unequal. Guava's Objects.equal is null-safe.
		if (o instanceof ImmutablePropertySet that) {
			return Objects.equal(this.internal, that.internal);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return Objects.hashCode(internal);
	}
	
	@Override
	public String toString() {
		return "ImmutablePropertySet[" + internal + "]";
	}
}
