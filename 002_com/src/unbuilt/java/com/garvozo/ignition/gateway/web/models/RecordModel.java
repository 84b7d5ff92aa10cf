package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Keeps only table name and key between requests and reloads the record by key after detach.
 */
public class RecordModel<R extends PersistentRecord> extends LoadableDetachableModel<R> {

    private String tableName;
    private KeyValue key;

    public RecordModel(R record) {
        setObject(record);
    }

    @Override
    public void setObject(R record) {
        super.setObject(record);
        // A null record clears the table and key, so a later load returns null.
        if (record != null) {
            tableName = record.getMeta().getTableName();
            key = new KeyValue(record);
        } else {
            tableName = null;
            key = null;
        }
    }

    @Override
    protected R load() {
        // Null when no record was set or the last record set was null.
        if (tableName != null) {
            GatewayContext context = (GatewayContext) Application.get();
            RecordMeta<R> meta = (RecordMeta<R>) context.getSchemaUpdater().findRecordMeta(tableName);
            R ret = context.getPersistenceInterface().find(meta, key.getKeyValues());
            return ret;
        }

        return null;
    }
}
