// Stand-in for com.serotonin.bacnet4j.obj.ObjectPropertyTypeDefinition of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.obj;

import com.serotonin.bacnet4j.type.enumerated.ObjectType;

/** A property of an object type: its type definition and whether the object must have it. */
public class ObjectPropertyTypeDefinition {
    private final ObjectType objectType;
    private final PropertyTypeDefinition propertyTypeDefinition;
    private final boolean required;

    public ObjectPropertyTypeDefinition(ObjectType objectType, PropertyTypeDefinition propertyTypeDefinition,
                                        boolean required) {
        this.objectType = objectType;
        this.propertyTypeDefinition = propertyTypeDefinition;
        this.required = required;
    }

    public ObjectType getObjectType() {
        return objectType;
    }

    public PropertyTypeDefinition getPropertyTypeDefinition() {
        return propertyTypeDefinition;
    }

    public boolean isRequired() {
        return required;
    }
}
