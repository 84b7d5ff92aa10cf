/*
 * Builds a property set that layers a local set over a parent set, with a fresh BasicPropertySet
 * supplied whenever the superclass asks for a local layer.
 */
package com.garvozo.ignition.common.config;

public class ExtendedPropertySet extends AbstractExtendedPropertySet<PropertySet> {

    protected ExtendedPropertySet() {
        super();
    }

    public ExtendedPropertySet(PropertySet local, PropertySet parent) {
        super(local, parent);
    }

    @Override
    protected PropertySet instantiateLocal() {
        return new BasicPropertySet();
    }

    /**
     * A null parent returns the extension itself, unwrapped; otherwise the extension becomes the
     * local layer, so the argument order is swapped for the constructor.
     */
    public static PropertySet extend(PropertySet parent, PropertySet extension) {
        if (parent == null) {
            return extension;
        } else {
            return new ExtendedPropertySet(extension, parent);
        }
    }
}
