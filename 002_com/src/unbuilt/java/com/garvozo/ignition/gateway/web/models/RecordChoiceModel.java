/*
 * Loads the records of one table on each request cycle as options for a choice, sorted by the
 * table's name field when it has one. It can leave out one existing record and can put a null
 * option first. Only the table name and the key are stored, and the meta is looked up again
 * through the gateway context on each load.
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
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordMeta;

public class RecordChoiceModel<R extends PersistentRecord> extends LoadableDetachableModel<List<R>> {

    String tableName;
    boolean includeNullOption;
    KeyValue dontShowKey;

    public RecordChoiceModel(SRecordMeta<R> meta, boolean includeNullOption) {
        this(meta, includeNullOption, null);
    }

    public RecordChoiceModel(SRecordMeta<R> meta, boolean includeNullOption, R hideRecord) {
        tableName = meta.getTableName();
        this.includeNullOption = includeNullOption;
        // A record is excluded only when it is not a new row; for a new row no key is kept and
        // nothing is hidden.
        if (hideRecord != null && !hideRecord.isNewRow()) {
            this.dontShowKey = new KeyValue(hideRecord);
        }
    }

    @Override
    protected List<R> load() {
        GatewayContext context = (GatewayContext) Application.get();
        SRecordMeta<R> meta = (SRecordMeta<R>) context.getSchemaUpdater().findRecordMeta(tableName);
        SQuery<R> query = new SQuery<R>(meta, SQueryMode.SREAD_ONLY);
        if (dontShowKey != null) {
            SFieldScalar[] pks = meta.getPrimaryKeys();
            // Adds one not-equal condition per primary key, pairing the i-th key field with the
            // i-th stored key value.
            for (int i = 0; i < pks.length; i++) {
                query.ne(pks[i], dontShowKey.getKeyValues()[i]);
            }
        }
        SFieldMeta nameField = RecordMeta.getNameField(meta);
        if (nameField != null)
            query.ascending(nameField);

        List<R> opts = context.getPersistenceInterface().query(query);

        if (includeNullOption) {
            List<R> tmp = new ArrayList<R>(opts.size() + 1);
            tmp.addAll(opts);
            // The null goes at index 0, so three records become a four-item list with null first.
            tmp.add(0, null);
            opts = tmp;
        }
        return opts;
    }

    @SuppressWarnings("unchecked")
    public List<R> getObjectAsRecordList() {
        return (List<R>) getObject();
    }
}
