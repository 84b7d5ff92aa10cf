/*
 * Passes values through one at a time. Unless emitEach is set, a value that the two-argument
 * equals finds equal to the previous one is dropped. Nothing is buffered, so flush returns null
 * rather than a list.
 */
package com.garvozo.ignition.gateway.sqltags.execution.history;

import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NonCompressor implements ValueCompressor {
    private boolean emitEach = false;
    private TagValue lastValue;

    public NonCompressor(boolean emitEach) {
        this.emitEach = emitEach;
    }

    public List<TagValue> putValue(TagValue value) {
        if (!emitEach && (lastValue != null)) {
            if (lastValue.equals(value, false)) {
                return Collections.emptyList();
            }
        }
        lastValue = value;
        return Arrays.asList(value);
    }

    public List<TagValue> flush() {
        return null;
    }
}
