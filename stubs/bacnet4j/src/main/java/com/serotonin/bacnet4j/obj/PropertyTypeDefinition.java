// Stand-in for com.serotonin.bacnet4j.obj.PropertyTypeDefinition of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;

/** The type of a property's value, and whether the property is an array or a list of it. */
public class PropertyTypeDefinition {
    private final PropertyIdentifier propertyIdentifier;
    private final Class<? extends Encodable> clazz;
    private final boolean array;
    private final boolean list;

    public PropertyTypeDefinition(PropertyIdentifier propertyIdentifier, Class<? extends Encodable> clazz,
                                  boolean array, boolean list) {
        this.propertyIdentifier = propertyIdentifier;
        this.clazz = clazz;
        this.array = array;
        this.list = list;
    }

    public PropertyIdentifier getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public Class<? extends Encodable> getClazz() {
        return clazz;
    }

    public boolean isArray() {
        return array;
    }

    public boolean isList() {
        return list;
    }
}
