package com.garvozo.ignition.common.model.values;

import java.io.Serializable;
import java.util.Date;

/**
 * The basic interface for a class representing a value that should be qualified.
 */
public interface QualifiedValue extends Serializable {

    Object getValue();

    Quality getQuality();

    /**
     * In BasicQualifiedValue this moves to now on setValue but not on setQuality.
     */
    Date getTimestamp();

    /**
     * @return whether this object currently represents the same value, quality and possibly timestamp,
     * as the given object.
     */
    boolean equals(Object val, boolean timestampInclusive);
}
