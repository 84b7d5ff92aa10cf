/*
 * Adds bound values to the basic property set, kept in a separate map that is created lazily.
 * Storing a BoundValue through setImpl, set or setBoundValue removes the plain value for that
 * property, and storing a plain value through setImpl drops any binding. contains, getProperties,
 * getCount, getRaw and equals consult both stores, and getRaw prefers the binding.
 */
package com.garvozo.ignition.common.config;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * A basic concrete implementation of {@link BoundPropertySet}.
 */
public class BasicBoundPropertySet extends BasicPropertySet implements BoundPropertySet {

	private static final long serialVersionUID = 1L;

	private Map<Property<?>, BoundValue> boundPropMap = null;

	public BasicBoundPropertySet() {
	}

	public BasicBoundPropertySet(PropertySet copy) {
		super(copy);
		if (copy instanceof BoundPropertySet) {
			Collection<Property<?>> copyBoundProperties = ((BoundPropertySet) copy).getBoundProperties();
			// The map is created only when the source has bindings, so copying a set without
			// bindings leaves boundPropMap null.
			if (!copyBoundProperties.isEmpty()) {
				Map<Property<?>, BoundValue> m = getBoundPropMap();
				for (Property<?> p : copyBoundProperties) {
					m.put(p, ((BoundPropertySet) copy).getBoundValue(p));
				}
			}
		}
	}

	public BasicBoundPropertySet(PropertyValue... values) {
		super(values);
	}

	protected synchronized Map<Property<?>, BoundValue> getBoundPropMap() {
		if (boundPropMap == null) {
			this.boundPropMap = new HashMap<>();
		}

		return boundPropMap;
	}

	@Override
	public Collection<Property<?>> getBoundProperties() {
		// Callers get a read-only view of the binding keys, which are changed only through this
		// class's methods.
		return boundPropMap == null ? Collections.emptyList() : Collections.unmodifiableCollection(boundPropMap.keySet());
	}

	@Override
	public boolean isBound(Property<?> prop) {
		return boundPropMap != null && boundPropMap.containsKey(prop);
	}

	@Override
	public void setBoundValue(Property<?> prop, BoundValue value) {
		// super.remove clears the plain value without touching the binding map, which the put then
		// updates.
		super.remove(prop);
		getBoundPropMap().put(prop, value);
	}

	@Override
	public @Nullable BoundValue getBoundValue(Property<?> prop) {
		return boundPropMap == null ? null : boundPropMap.get(prop);
	}

	@Override
	protected void setImpl(Property<?> property, Object object) {
		if (object instanceof BoundValue) {
			setBoundValue(property, (BoundValue) object);
		} else {
			super.setImpl(property, object);
			// A plain value replaces any earlier binding for the same property.
			if (boundPropMap != null) {
				boundPropMap.remove(property);
			}
		}
	}

	@Override
	public void remove(Property<?> prop) {
		if (boundPropMap != null) {
			boundPropMap.remove(prop);
		}
		super.remove(prop);
	}

	@Override
	public boolean contains(Property<?> prop) {
		return super.contains(prop) || (boundPropMap != null && boundPropMap.containsKey(prop));
	}

	@Override
	public Collection<Property<?>> getProperties() {
		if (boundPropMap == null) {
			return super.getProperties();
		}

		// Bindings are listed before plain properties. Because this is a plain concatenation, a
		// property held in both stores would appear twice.
		return Lists.newArrayList(Iterables.concat(boundPropMap.keySet(), super.getProperties()));
	}

	@Override
	public int getCount() {
		// With 2 plain values and 1 binding, the count is 2 + 1 = 3.
		return super.getCount() + (boundPropMap == null ? 0 : boundPropMap.size());
	}

	@Override
	public void set(PropertyValue propValue) {
		if (propValue.getValue() instanceof BoundValue) {
			setBoundValue(propValue.getProperty(), (BoundValue) propValue.getValue());
		} else {
			super.set(propValue);
		}
	}

	@Override
	protected Object getRaw(Property<?> prop) {
		// Checking isBound first makes a binding shadow any plain value.
		if (isBound(prop)) {
			return boundPropMap.get(prop);
		} else {
			return super.getRaw(prop);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// The plain values must match first. Then the binding counts must agree, for example 0
		// against 0 returns true at once. Otherwise each local binding must have an equal binding
		// in the other set.
		boolean base = super.equals(obj);
		if (base && obj instanceof BoundPropertySet other) {
			Collection<Property<?>> otherBP = other.getBoundProperties();
			int boundSize = boundPropMap == null ? 0 : boundPropMap.size();
			if (boundSize != otherBP.size()) {
				return false;
			} else if (boundSize == 0) {
				return true;
			} else {
				for (Map.Entry<Property<?>, BoundValue> e : boundPropMap.entrySet()) {
					BoundValue otherBV = other.getBoundValue(e.getKey());
					if (otherBV == null) {
						return false;
					} else if (!e.getValue().equals(otherBV)) {
						return false;
					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return String.format("[%s, boundProps=%s]", super.toString(), boundPropMap);
	}
}
