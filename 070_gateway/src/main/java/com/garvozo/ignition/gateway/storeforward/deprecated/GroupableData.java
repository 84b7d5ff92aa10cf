package com.garvozo.ignition.gateway.storeforward.deprecated;

import com.garvozo.ignition.gateway.storeforward.data.PersistentDataBundle;

/**
 * Marks data that can be grouped together with other data sharing the same group id.
 */
@Deprecated(since = "8.3.0")
public interface GroupableData extends HistoricalData {

    /**
     * Only data with equal group ids should be passed to groupData.
     */
    String getGroupId();

    /**
     * Implementations may return this object with other merged in, instead of a new object.
     */
    default GroupableData groupData(GroupableData other) {
        throw new UnsupportedOperationException("This flavor does not support grouping.");
    }

    @Override
    PersistentDataBundle<?> upgrade(String engineId);
}
