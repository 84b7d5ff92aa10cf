/*
 * Pairs a property key with a possibly null value, storing the value as a plain Object without
 * checking it against the property's type; equals and hashCode both use the property and the
 * value.
 */
package com.garvozo.ignition.common.config;

import com.google.common.base.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Pairs a property with a possibly null value; equality and hash use both.
 *
 * @param <T> the type of the property's values
 */
public class PropertyValue<T> {

	private Property property;
	private Object value;

	/**
	 * Leaves both fields null, and two such instances compare equal.
	 */
	public PropertyValue() {
	}

	public PropertyValue(Property<T> prop, @Nullable Object value) {
		this.property = prop;
		this.value = value;

	}

	public Property getProperty() {
		return property;
	}

	@Nullable
	public Object getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PropertyValue) {
			PropertyValue that = (PropertyValue) o;
			// Objects.equal treats two nulls as equal, so a null value matches only another null
			// value.
			return Objects.equal(this.property, that.property) &&
					Objects.equal(this.value, that.value);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(property, value);
	}

	public static PropertyValue of(Property prop, @Nullable Object value) {
		return new PropertyValue(prop, value);
	}

	@Override
	public String toString() {
		return "PropertyValue[property=" + property + ", value=" + value + "]";
	}
}
