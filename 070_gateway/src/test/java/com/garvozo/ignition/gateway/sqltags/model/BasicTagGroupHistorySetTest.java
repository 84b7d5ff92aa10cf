/*
 * Checks two behaviours of a tag group history set: a removed value is no longer found by
 * contains, and calling contains leaves the set equal to a freshly built set with the same values.
 * Values are built anew for every call, so contains and remove must match values by equality, not
 * identity.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The historical data of one tag group rate.
 */
class BasicTagGroupHistorySetTest {

    /**
     * Every value has the same path, type, mode, timestamp source, value 1.0 and Good quality.
     * Only the timestamp differs, so time alone tells two values apart.
     */
    private static HistoricalTagValue value(long time) {
        return new PackedHistoricalQualifiedValue(new BasicTagPath("default", List.of("Tag")), DataTypeClass.Float,
            InterpolationMode.Analog, TimestampSource.Value, new BasicQualifiedValue(1.0, QualityCode.Good, new Date(time)));
    }

    private static BasicTagGroupHistorySet set(HistoricalTagValue... values) {
        BasicTagGroupHistorySet set = new BasicTagGroupHistorySet(null, "default", "group", 1000, new Date(0));
        set.addAll(List.of(values));
        return set;
    }

    @Test
    void removedValueIsNoLongerContained() {
        BasicTagGroupHistorySet set = set(value(1000), value(2000));
        assertTrue(set.contains(value(1000)));

        set.remove(value(1000));

        assertFalse(set.contains(value(1000)));
    }

    @Test
    void containsLeavesEqualSetsEqual() {
        BasicTagGroupHistorySet searched = set(value(1000));
        // The result is ignored; the assertion below checks that the call left the set's equality
        // unchanged.
        searched.contains(value(1000));

        assertEquals(set(value(1000)), searched);
    }
}
