package com.garvozo.ignition.common.config;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * <p>A property set is a generic object used to organize a set of property objects and values. For example,
 * the set of values for an object may be considered a set of properties and can be stored and retrieved
 * from a single property set object.
 *
 */
public interface PropertySet extends Serializable, Iterable<PropertyValue>, MutablePropertyValueSource, Countable, Extendable<PropertySet> {

	// Not intended as a replacement for null; usable as the default value of a PropertySet field
	// where null is not allowed.
	ImmutablePropertySet EMPTY = new ImmutablePropertySet();

	@Override
	default PropertySet newExtension() {
		// Uses BasicPropertySet directly rather than newDefaultInstance().
		return new ExtendedPropertySet(new BasicPropertySet(), this);
	}

	/**
	 * A null parent returns this set unchanged instead of wrapping it.
	 */
	@Override
	default PropertySet extend(PropertySet parent) {
		return (parent == null) ? this : new ExtendedPropertySet(this, parent);
	}

	default PropertySet newDefaultInstance() {
		return new BasicPropertySet();
	}

	/**
	 * Calculate an extension of this PropertySet, based on {@link PropertySet#isExtended(Property)} and
	 * {@link PropertySet#isInherited(Property)} queries on the properties of this PropertySet.
	 *
	 * @return an extension, a subset of the properties of this set based on the {@link PropertySet#isInherited(Property)}
	 * and {@link PropertySet#isExtended(Property)} flags.
	 */
	@Override
	default PropertySet getExtension() {
		// Call newDefaultInstance() and populate it with everything not inherited,
		// plus inherited properties that are explicitly extended.

		PropertySet ret = newDefaultInstance();

		// Properties that are not inherited are always kept. Inherited ones are kept only when
		// also extended, so purely inherited values fall out of the extension.
		for (PropertyValue pv : this) {
			PropertyValue toSet = null;

			if (isInherited(pv.getProperty())) {
				// Only including ones that are explicitly set
				if (isExtended(pv.getProperty())) {
					// Tests the value itself; when it is Extendable, the value is cast and reduced
					// to its own extension.
					if (pv.getValue() instanceof Extendable) {
						toSet = new PropertyValue(pv.getProperty(), ((Extendable)pv.getValue()).getExtension());
					} else {
						toSet = pv;
					}
				}
			} else {
				toSet = pv;
			}

			if (toSet != null) {
				ret.set(toSet);
			}
		}

		return ret;
	}

	static BasicPropertySet.Builder builder() {
		return new BasicPropertySet.Builder();
	}

	boolean isExtended(Property<?> prop);

	boolean isInherited(Property<?> prop);

	/**
	 * Same as ({@code set == null || set.getCount() == 0}).
	 */
	static boolean isEmpty(@Nullable PropertySet set) {
		// Null and a set with zero entries are treated alike.
		return set == null || set.getCount() == 0;
	}

	/**
	 * Same as ({@code set != null && set.getCount() != 0}).
	 */
	static boolean isNotEmpty(@Nullable PropertySet set) {
		return !isEmpty(set);
	}
}
