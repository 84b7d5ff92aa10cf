/*
 * Buffers the values that subclasses pass to emitValue in a shared list. takeProcessed hands back
 * a copy of everything pending, then empties the list. It returns null rather than an empty list
 * when nothing is pending.
 */
package com.garvozo.ignition.gateway.sqltags.history.processing.processors;

import com.garvozo.ignition.gateway.sqltags.history.processing.DataProcessor;
import com.garvozo.ignition.gateway.sqltags.history.query.RawTagValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractEmittingProcessor implements DataProcessor {
    List<RawTagValue> toEmit = new LinkedList<RawTagValue>();

    protected void emitValue(RawTagValue val) {
        toEmit.add(val);
    }

    public List<RawTagValue> takeProcessed() {
        List<RawTagValue> ret = (toEmit.size() == 0) ? null : new ArrayList<RawTagValue>(toEmit);
        toEmit.clear();
        return ret;
    }
}
