package com.garvozo.ignition.common.metaproperties;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.CloneUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Represents a collection of meta-properties.
 * Keeps things simple by avoiding cloning or even encapsulation of the mutable {@link MetaProperty} objects.
 * Keeps things simple by letting the caller work directly with the internal map outside of "getter" and "setter"
 * calls.
 */
public class MetaPropertyCollection implements Serializable {

	/**
	 * One shared instance is handed out by emptyCollection(), so adding to it would change it for
	 * every caller.
	 */
	static private final MetaPropertyCollection EMPTY_COLLECTION = new MetaPropertyCollection();
	private Map<String, MetaProperty> _properties = new HashMap<String, MetaProperty>();

	public MetaPropertyCollection() {
	}

	/**
	 * Clones properties using {@link CopyConstructorClonable}
	 */
	public MetaPropertyCollection(MetaPropertyCollection copy) {
		// Entries are cloned here rather than shared, so the new collection can be changed without
		// touching the source.
		this();

		setAll(copy, true);
	}

	/**
	 * For convenience - but don't modify!
	 */
	static public MetaPropertyCollection emptyCollection() {
		return EMPTY_COLLECTION;
	}

	public int size() {
		return _properties.size();
	}

	/**
	 * Work with the map directly.
	 *
	 * @return the live, INTERNAL, propertyName to MetaProperty map
	 */
	public Map<String, MetaProperty> getProperties() {
		return _properties;
	}

	/**
	 * @param propertyMap PropertyName to MetaProperty map.
	 */
	public void setProperties(Map<String, MetaProperty> propertyMap) {
		// if any name starts in lower case, re-key the map with upper-cased names
		if (propertyMap != null) {
			// Re-keying only happens when some key starts in lower case; otherwise the caller's
			// map itself becomes the internal map.
			boolean makeUpper = false;
			for (Iterator<String> itr = propertyMap.keySet().iterator(); itr.hasNext(); ) {
				String key = itr.next();
				if (key != null && !key.isEmpty() && Character.isLowerCase(key.charAt(0))) {
					makeUpper = true;
					break;
				}
			}

			if (makeUpper) {
				Map<String, MetaProperty> newMap = new HashMap<String, MetaProperty>();
				for (Entry<String, MetaProperty> e : propertyMap.entrySet()) {
					// Only the keys are upper-cased, not the property names, so a property named
					// 'foo' is stored under 'FOO' and contains(property) then misses it.
					newMap.put(e.getKey().toUpperCase(), e.getValue());
				}
				propertyMap = newMap;
			}
		}
		// A null map is stored as given, after which every lookup throws NullPointerException.
		_properties = propertyMap;
	}

	public boolean contains(final String name) {
		// Lookups are case-sensitive even though equals() on properties is not.
		return _properties.containsKey(name);
	}

	public boolean contains(final MetaProperty property) {
		return contains(property.getName());
	}

	public void unsetProperty(final String name) {
		_properties.remove(name);
	}

	public boolean isSet(WellKnownMetaProperty<?> property) {
		TypedMetaProperty<?> prop = getOrDefault(property);
		// Set means a non-null value that differs from the well-known default; storing the default
		// value itself counts as unset.
		return prop.getTypedValue() != null && !TypeUtilities.equals(prop.getTypedValue(), property.getTypedValue());
	}

	/**
	 * Returns the stored property, or the well-known property's default if none is stored.
	 */
	public TypedMetaProperty<?> getOrDefault(WellKnownMetaProperty<?> property) {
		// The cast throws ClassCastException if a plain MetaProperty was stored under the
		// well-known name.
		TypedMetaProperty<?> ret = (TypedMetaProperty<?>) get(property);
		return ret == null ? property.getDefault() : ret;
	}

	public MetaProperty get(MetaProperty property) {
		return get(property.getName());
	}

	// For well known meta properties, use getOrDefault.
	public MetaProperty get(final String name) {
		return _properties.get(name);
	}

	public void set(MetaProperty property) {
		_properties.put(property.getName(), property);
	}

	public <T> void set(WellKnownMetaProperty<T> property, T value) {
		// The value is put on the object getDefault() returns, so this relies on that being a
		// fresh instance each call.
		MetaProperty p = property.getDefault();
		p.setValue(value);
		set(p);
	}

	public void setAll(MetaPropertyCollection source) {
		setAll(source, false);
	}

	protected void setAll(MetaPropertyCollection source, boolean cloneProps) {
		// Existing entries with the same key are overwritten; entries not in the source are kept.
		for (String key : source._properties.keySet()) {
			MetaProperty p = source._properties.get(key);
			if (cloneProps) {
				// Null entries are carried over as null rather than cloned.
				p = (p == null ? null : CloneUtil.cloneByCopyConstructor(p));
			}
			_properties.put(key, p);
		}
	}
}
