package com.garvozo.ignition.gateway.sqltags.execution.history;

import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.List;

/**
 * Aka "deadbanding".  Useful for taking a high volume of raw tag values and eliminating redundancy
 */
public interface ValueCompressor {
    /**
     * Returns the values to store for this input, which may be none.
     */
    public List<TagValue> putValue(TagValue value);
    /**
     * Returns any held-back value that should still be stored when input ends.
     */
    public List<TagValue> flush();
}
