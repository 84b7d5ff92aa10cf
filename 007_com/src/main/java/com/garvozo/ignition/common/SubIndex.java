/*
 * Defines a serializable index into a container value that checks type compatibility, reads a
 * qualified value out, writes one back, and encodes itself as text.
 */
package com.garvozo.ignition.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.io.Serializable;

public interface SubIndex extends Serializable {

    public boolean isCompatible(Class<?> type);

    public QualifiedValue extractValue(Object container);

    public QualityCode updateValue(Object container, Object value);

    /**
     * TagPathUtils appends this text inside square brackets to a tag's item name to form a
     * sub-index path.
     */
    public String toEncodedString();
}
