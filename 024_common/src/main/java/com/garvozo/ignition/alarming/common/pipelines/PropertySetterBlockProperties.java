/*
 * Keys for the property-setter block: the factory id, the id of the property to set, the
 * expression that gives its value, and a scope of Local or Global. Local is the default scope.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public interface PropertySetterBlockProperties {

    String FACTORY_ID = "com.garvozo.propertySetterBlockFactory";

    Property<String> PROPERTY_ID = new BasicProperty<>("propertyId", String.class, "");
    Property<String> EXPRESSION = new BasicProperty<>("expression", String.class, "");
    Property<PropertyScope> SCOPE = new BasicProperty<>("scope", PropertyScope.class, PropertyScope.Local);

    enum PropertyScope {
        Local,
        Global
    }
}
