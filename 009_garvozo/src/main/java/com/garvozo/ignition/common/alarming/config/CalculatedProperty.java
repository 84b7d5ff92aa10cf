package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.PropertyValueSource;

import java.io.Serializable;

/**
 * Indicates that the value of this property is calculated on the fly from the given source
 * rather than reported as a static value.
 */
public interface CalculatedProperty<T extends Serializable> {

    /**
     * Calculates an up-to-date value of this property.
     *
     * @param source a data source holding event properties
     * @return a live calculated value of the given property
     */
    T calculateValue(PropertyValueSource source);
}
