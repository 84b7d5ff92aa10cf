package com.garvozo.ignition.common.config;

import java.io.Serializable;

/**
 * A PropertySet is the abstract interface for a set of configured properties.
 * This generally corresponds to some configured object and defines the minimum
 * set of operations for that configuration.
 */
public interface PropertySet extends
    Serializable, Iterable<PropertyValue>, MutablePropertyValueSource, Countable, Extendable<PropertySet> {

    /**
     * Shared constant instance for an empty set.
     */
    ImmutablePropertySet EMPTY = new ImmutablePropertySet();

    default PropertySet newExtension() {
        // Starts with an empty local set whose reads fall through to this set as parent.
        return new ExtendedPropertySet(new BasicPropertySet(), this);
    }

    default PropertySet extend(PropertySet parent) {
        // A null parent returns this set unchanged rather than wrapping it.
        return parent == null ? this : new ExtendedPropertySet(this, parent);
    }

    default PropertySet newDefaultInstance() {
        return new BasicPropertySet();
    }

    /**
     * Keeps local values and extended inherited values. An inherited value that is not extended is
     * dropped, because the parent already supplies it.
     */
    default PropertySet getExtension() {
        PropertySet ret = newDefaultInstance();
        // Include every property in this set that is NOT INHERITED
        //  OR that is inherited but IS extended.
        for (PropertyValue pv : this) {
            PropertyValue toSet = null;
            if (isInherited(pv.getProperty())) {
                if (isExtended(pv.getProperty())) {
                    // Tests the value itself; when it is Extendable,
                    // the value is cast to Extendable and reduced to its own extension.
                    if (pv.getValue() instanceof Extendable) {
                        toSet = new PropertyValue(
                            pv.getProperty(),
                            ((Extendable) pv.getValue()).getExtension()
                        );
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

    /**
     * Returns true if the value for the provided Property is explicitly declared in this set AND is intended to be
     * merged with values in super sets.
     *
     * @param prop property to test
     */
    boolean isExtended(Property<?> prop);

    /**
     * Returns true if the value for the provided Property is inherited from a PropertySet that this set extends/descends
     * from.
     *
     * @param prop property to test
     */
    boolean isInherited(Property<?> prop);
}
