/*
 * Stores a tag value only when the Deadband reports a change from the last stored value, returning
 * it as a one-element list; otherwise it returns an empty list. Between changes the held value is
 * re-stamped with each newer input's time, so flush reports it at the latest time. Flush does so
 * only when the held value's quality is good.
 */
package com.garvozo.ignition.gateway.sqltags.execution.history;

import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.execution.Deadband;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeadbandCompressor implements ValueCompressor {
    private TagValue lastValue = new BasicTagValue(null, DataQuality.STALE);
    private Deadband deadband;

    public DeadbandCompressor(Deadband deadband) {
        this.deadband = deadband;
    }

    public List<TagValue> putValue(TagValue value) {
        // compare against the last stored value; initially a stale placeholder.
        boolean histValChanged = deadband.hasChanged(lastValue, value);
        // Two expired-demo values in a row are never stored, whatever the Deadband reports.
        if (DataQuality.getQualityFor(value.getQuality()) == DataQuality.DEMO_EXPIRED
                && DataQuality.getQualityFor(lastValue.getQuality()) == DataQuality.DEMO_EXPIRED) {
            histValChanged = false;
        }
        else if (!histValChanged && value.getTimestamp().getTime() != lastValue.getTimestamp().getTime()) {
            // Keep the last value, but carry the newer timestamp in a new object.
            lastValue = new BasicTagValue(lastValue.getValue(), DataQuality.getQualityFor(lastValue.getQuality()), value.getTimestamp());
        }

        if (histValChanged) {
            // The stored input becomes the new baseline for the next Deadband comparison.
            lastValue = value;
            return Arrays.asList(lastValue);
        }
        else {
            return Collections.emptyList();
        }
    }

    public List<TagValue> flush() {
        // Only a held value with good quality is returned; anything else yields an empty list.
        if (lastValue != null && lastValue.getQuality().isGood()) {
            return Arrays.asList(lastValue);
        }
        else {
            return Collections.emptyList();
        }
    }
}
