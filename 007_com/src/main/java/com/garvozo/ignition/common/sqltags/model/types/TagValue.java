/*
 * Extends QualifiedValue and provides shared sentinel values, each holding a null value with a
 * quality such as UNKNOWN, DISABLED or NOT_FOUND.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

public interface TagValue extends QualifiedValue {

    BasicTagValue UNKNOWN = new BasicTagValue(null, DataQuality.UNKNOWN);
    BasicTagValue DISABLED = new BasicTagValue(null, DataQuality.DISABLED);
    BasicTagValue NOT_FOUND = new BasicTagValue(null, DataQuality.NOT_FOUND);
    BasicTagValue REFERENCE_NOT_FOUND = new BasicTagValue(null, DataQuality.REFERENCE_NOT_FOUND);
}
