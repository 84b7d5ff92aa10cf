package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * A property value source that can also supply qualified values.
 */
public interface QualifiedValuePropertySource extends PropertyValueSource {

    /**
     * @param prop the property to retrieve.
     * @return the qualified value of this property.
     */
    <T> QualifiedValue getQualifiedValue(Property<T> prop);
}
