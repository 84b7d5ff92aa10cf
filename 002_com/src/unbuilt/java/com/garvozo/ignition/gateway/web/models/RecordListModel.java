/*
 * Loads every record of one table on each request cycle, sorted by the table's name field when it
 * has one, and returns a copy that leaves out each record for which filter returns true.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordMeta;

public class RecordListModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {

    String tableName;

    public RecordListModel(RecordMeta<R> meta) {
        tableName = meta.getTableName();
    }

    @Override
    protected List<R> load() {
        GatewayContext context = (GatewayContext) Application.get();
        // The meta is looked up again from the stored table name on each load.
        SRecordMeta<R> meta = (SRecordMeta<R>) context.getSchemaUpdater().findRecordMeta(tableName);
        SQuery<R> query = new SQuery<R>(meta, SQueryMode.SREAD_ONLY);
        SFieldMeta nameField = RecordMeta.getNameField(meta);
        if (nameField != null)
            query.ascending(nameField);
        List<R> opts = context.getPersistenceInterface().query(query);

        List<R> copy = new ArrayList<R> (opts.size());
        for(R r : opts) {
            if (!filter(r))
                copy.add(r);
        }
        return copy;
    }

    /**
     * Override to exclude records; returning true drops the record, and this default keeps all of
     * them.
     */
    protected boolean filter(R record) {
        return false;
    }
}
