package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;

/**
 *  Represents the contract for the base entity all kinds of Tags are reduced to when they're read.
 */
public interface TagValue extends QualifiedValue
{
    /**
     * Shared constant values with a null value, told apart only by their data quality.
     */
    TagValue UNKNOWN = new BasicTagValue(null, DataQuality.UNKNOWN);
    TagValue DISABLED = new BasicTagValue(null, DataQuality.DISABLED);
    TagValue NOT_FOUND = new BasicTagValue(null, DataQuality.NOT_FOUND);


}
