package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

/**
 * An adapter class for the <code>IRecordListener</code> interface.
 */
public class RecordListenerAdapter<R extends PersistentRecord> implements IRecordListener<R> {

    /**
     * Empty bodies, so a subclass overrides only the events it needs.
     */
    public void recordUpdated(R record) {
        // override
    }

    public void recordAdded(R record) {
        // override
    }

    public void recordDeleted(KeyValue key) {
        // override
    }
}
