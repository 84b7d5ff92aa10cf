package com.garvozo.ignition.common.config;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;

/**
 * Extends the PropertySet interface to provide access to QualifiedValues
 */
public interface QualifiedValuePropertySet extends PropertySet {
    public QualifiedValue getQualifiedValue(Property<?> prop);
    public Quality getQuality(Property<?> prop);
}
