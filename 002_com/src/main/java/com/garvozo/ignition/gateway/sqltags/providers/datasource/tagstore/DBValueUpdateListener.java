package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import java.util.List;

/**
 * Interface that classes that want tag updates on an external source must implement
 */
public interface DBValueUpdateListener {
    /**
     * Receives a batch of value updates, one per target tag.
     */
    void notifyValueUpdates(List<DBTagValue> values);
}
