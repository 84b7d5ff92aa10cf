package com.garvozo.ignition.common.config;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.config.pattern.EditDiff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Used to track changes to a PropertySet. The remove() method behaves differently than in other PropertyValueSources,
 * in that it marks the value as removed as the underlying property values map doesn't actually have a null value
 * stored (so it can't be distinguished from 'contains == false'.) The difference matters when the diffs are being
 * merged into an underlying PropertySet because the remove operation needs to actually clear the property.
 *
 *
 */
public class PropertySetDiff implements PropertySet, PropertySetEdit {

	/**
	 * Values set in this diff; a null value here is a deliberate set to null, distinct from
	 * absence. Invariant: a property is never in both modified and removed, kept by setRaw and
	 * remove.
	 */
	Map<Property<?>, Object> modified;
	Set<Property<?>> removed;

	public PropertySetDiff() {
		modified = new HashMap<>();
		removed = new HashSet<>();
	}

	/**
	 * Copying another diff carries over its removal marks too; copying any other set only copies
	 * its iterated values, so no removals.
	 */
	public PropertySetDiff(PropertySet copy) {
		modified = new HashMap<>();
		removed = new HashSet<>();

		if (copy != null) {
			if (copy instanceof PropertySetDiff) {
				PropertySetDiff d = (PropertySetDiff) copy;
				modified.putAll(d.modified);
				removed.addAll(d.removed);
			} else {
				for (PropertyValue pv : copy) {
					set(pv);
				}
			}
		}
	}

	/**
	 * Returns true if this property was explicitly removed, rather than a property where the value was simply not set.
	 * The getRemoved() method returns the set of removed properties, so you must take care to track this
	 * if uniquing the overall set of diff records.
	 *
	 * @param prop the property to query.
	 * @return true if the property was marked as explicitly removed, false if it may just not be set.
	 */
	public boolean isRemoved(Property<?> prop) {
		return removed.contains(prop);
	}

	@Override
	public boolean isModified(Property<?> prop) {
		return modified.containsKey(prop);
	}

	/**
	 * Live union view over both collections; it reflects later changes to this diff.
	 */
	public Set<Property<?>> getModified() {
		return Sets.union(modified.keySet(), removed);
	}

	@Override
	public void revert(Property<?> property) {
		modified.remove(property);
		removed.remove(property);
	}

	public boolean hasChanges() {
		return !removed.isEmpty() || !modified.isEmpty();
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Property<T> prop) {
		// Removed properties read as null even though contains() reports them present.
		if (removed.contains(prop)) {
			return null;
		}

		return (T) modified.get(prop);
	}

	@Override
	public <T> T getOrDefault(Property<T> prop) {
		// A removed property counts as contained, so getOrDefault returns null for it rather than
		// the property default.
		return contains(prop) ? get(prop) : prop.getDefaultValue();
	}

	@Override
	public <T> T getOrElse(Property<T> property, T value) {
		return contains(property) ? get(property) : value;
	}

	@Override
	public <T> void set(Property<T> prop, T value) {
		setRaw(prop, value);
	}

	@Override
	public void set(PropertyValue propValue) {
		setRaw(propValue.getProperty(), propValue.getValue());
	}

	protected void setRaw(Property<?> prop, Object value) {
		// Clears any removal mark first so the property cannot end up in both modified and
		// removed.
		revert(prop);
		modified.put(prop, value);
	}

	protected Object getRaw(Property<?> prop) {
		return isRemoved(prop) ? null : modified.get(prop);
	}

	@Override
	public void remove(Property<?> prop) {
		modified.remove(prop);
		removed.add(prop);
	}

	@Override
	public boolean contains(Property<?> prop) {
		return modified.containsKey(prop) || removed.contains(prop);
	}

	@Override
	public int getCount() {
		// Counts removals too, so a diff with only removals is not empty per PropertySet.isEmpty.
		return modified.size() + removed.size();
	}

	@Override
	public Collection<Property<?>> getProperties() {
		// Returns the live key set of modified only; removed properties are reported separately by
		// getRemoved.
		return modified.keySet();
	}

	public Collection<Property<?>> getRemoved() {
		return removed;
	}

	/**
	 * Ignores removed values.
	 *
	 */
	@Override
	public List<PropertyValue> getValues() {
		List<PropertyValue> ret = new ArrayList<>(modified.size());
		for (Map.Entry<Property<?>, Object> e : modified.entrySet()) {
			ret.add(new PropertyValue(e.getKey(), e.getValue()));
		}

		return ret;
	}

	/**
	 * Ignores removed properties!
	 *
	 */
	@Override
	public Iterator<PropertyValue> iterator() {
		return getValues().iterator();
	}

	@Override
	public boolean isExtended(Property<?> prop) {
		return false;
	}

	@Override
	public boolean isInherited(Property<?> prop) {
		return false;
	}

	@Override
	public String toString() {
		return String.format("%s[modified=%s,removed=%s]",
				getClass().getSimpleName(), modified, removed);
	}

	/**
	 * Drops nested EditDiff values that carry no changes. Removal marks and non-EditDiff values,
	 * including null, are kept.
	 */
	public void compactChanges() {
		Iterator<Map.Entry<Property<?>, Object>> itr = modified.entrySet().iterator();

		while (itr.hasNext()) {

			Map.Entry<Property<?>, Object> e = itr.next();
			if (e.getValue() != null && e.getValue() instanceof EditDiff) {
				EditDiff c = (EditDiff) e.getValue();

				if (!c.hasChanges()) {
					itr.remove();
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if ((obj == null) || (getClass() != obj.getClass())) { return false; }

		PropertySetDiff other = (PropertySetDiff) obj;

		// Check mapping diffs
		if (modified.size() != other.modified.size()) { return false; }
		for (Map.Entry<Property<?>, Object> entry : modified.entrySet()) {

			Property<?> key = entry.getKey();
			Object value = entry.getValue();

			if (!other.modified.containsKey(key)) { return false; }

			// If values are null
			Object otherValue = other.modified.get(key);
			if (value == null) {
				if (otherValue != null) { return false; }
			} else
				// else values must be equal
			{
				if (!value.equals(otherValue)) { return false; }
			}
		}

		// Check set diffs
		if (removed.size() != other.removed.size()) { return false; }
		// Sizes match, so containment in one direction proves the sets are equal.
		return removed.containsAll(other.removed);
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + modified.hashCode();
		result = 31 * result + removed.hashCode();
		return result;
	}
}
