/*
 * Extends the plain property diff with a second store that maps properties to bound values,
 * alongside the raw modifications kept by the parent class. setBoundValue first reverts the
 * property in both stores, so a newly bound property is held only as a binding. setRaw sends
 * BoundValue instances to the binding store and every other value to the parent. Counting,
 * listing, containment and change checks combine the two stores, and equals and hashCode add the
 * binding map to the parent's comparison.
 */
package com.garvozo.ignition.common.config;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class BoundPropertySetDiff extends PropertySetDiff implements BoundPropertySet {
	/**
	 * Bindings keyed by property; read only through modifiedBindings(), except in equals and
	 * hashCode.
	 */
	private Map<Property<?>, BoundValue> modifiedBindings;

	public BoundPropertySetDiff() {
		super();
	}

	public BoundPropertySetDiff(PropertySet copy) {
		super(copy);
	}

	/**
	 * Created lazily, so an instance with no bindings keeps a null map until first use; equals and
	 * hashCode read the field directly and treat null the same as an empty map.
	 */
	protected synchronized Map<Property<?>, BoundValue> modifiedBindings() {
		if (modifiedBindings == null)
			modifiedBindings = new HashMap<>();
		return modifiedBindings;
	}

	@Override
	public boolean isBound(Property<?> prop) {
		return modifiedBindings().containsKey(prop);
	}

	@Override
	public boolean isModified(Property<?> prop) {
		return modifiedBindings().containsKey(prop) || super.isModified(prop);
	}

	@Override
	public Set<Property<?>> getModified() {
		// Sets.union is a read-only view over both key sets, so a property found in both stores is
		// listed once and later changes show through.
		return Sets.union(modifiedBindings().keySet(), super.getModified());
	}

	@Override
	public void setBoundValue(Property<?> prop, BoundValue value) {
		// This class's revert clears both the parent's modification and any old binding, so after
		// the put the property sits only in the binding store.
		revert(prop);
		modifiedBindings().put(prop, value);
	}

	@Override
	public void remove(Property<?> prop) {
		super.remove(prop);
		modifiedBindings().remove(prop);
	}

	@Override
	protected void setRaw(Property<?> prop, Object value) {
		// For example, setRaw(p, BoundValue.parameter("x")) ends up in getBoundValue(p), not in
		// the parent's raw values.
		if (value instanceof BoundValue)
			setBoundValue(prop, (BoundValue) value);
		else
			super.setRaw(prop, value);
	}

	@Override
	public @Nullable BoundValue getBoundValue(Property<?> prop) {
		return modifiedBindings().get(prop);
	}

	@Override
	public Collection<Property<?>> getBoundProperties() {
		// A read-only view, not a copy, so bindings added later appear in it.
		return Collections.unmodifiableCollection(modifiedBindings().keySet());
	}

	@Override
	public void revert(Property<?> property) {
		super.revert(property);
		modifiedBindings().remove(property);
	}

	@Override
	public boolean contains(Property<?> prop) {
		return modifiedBindings().containsKey(prop) || super.contains(prop);
	}

	@Override
	public int getCount() {
		// Adds the sizes of the two stores; because setBoundValue reverts first, a property bound
		// through it is not counted in both.
		return modifiedBindings().size() + super.getCount();
	}

	@Override
	public Collection<Property<?>> getProperties() {
		// Reads the parent's modified map directly, so the result is a live union view just like
		// getModified.
		return Sets.union(modifiedBindings().keySet(), modified.keySet());
	}

	@Override
	public boolean hasChanges() {
		return !modifiedBindings().isEmpty() || super.hasChanges();
	}

	@Override
	public List<PropertyValue> getValues() {
		List<PropertyValue> ret = super.getValues();
		// Appends one PropertyValue per binding, with the BoundValue itself as the value, after
		// the parent's entries; it adds to the list that super returns.
		modifiedBindings().entrySet().stream().forEach(e -> ret.add(new PropertyValue(e.getKey(), e.getValue())));
		return ret;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// The parent covers the raw modifications; the checks below compare only the bindings,
		// treating a null map and an empty map as the same.
		if (!super.equals(obj)) return false;

		BoundPropertySetDiff other = (BoundPropertySetDiff) obj;
		if (modifiedBindings == null || modifiedBindings.isEmpty()) {
			return other.modifiedBindings == null || other.modifiedBindings.isEmpty();
		} else if (other.modifiedBindings == null) {
			return false;
		} else if (modifiedBindings.size() != other.modifiedBindings.size()) {
			return false;
		}

		// Note we verified above that the two maps have the same number of entries.
		// So now we can do a likely O(n) comparison without having to do full copy of the maps and removing as we
		// find values
		for (Map.Entry<Property<?>, BoundValue> entry : modifiedBindings.entrySet()) {
			Property<?> key = entry.getKey();
			BoundValue value = entry.getValue();
			if (!other.modifiedBindings.containsKey(key)) {
				return false;
			}
			BoundValue otherValue = other.modifiedBindings.get(key);
			// A property can be bound to null, for example through setBoundValue(p, null), so both
			// sides must be null for the entry to match.
			if (value == null) {
				if (otherValue != null) {
					return false;
				}
			} else {
				if (!value.equals(otherValue)) return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// A null map adds 0, and an empty HashMap also hashes to 0, so null and empty agree here
		// just as they do in equals.
		result = 31 * result + (modifiedBindings != null ? modifiedBindings.hashCode() : 0);
		return result;
	}
}
