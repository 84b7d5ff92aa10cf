/*
 * Detachable model for a FormMeta that keeps only the table and field names of the FormMeta's
 * field. On load it finds the record meta for the table through the application's schema updater
 * and returns the FormMeta stored on that field as a user property under
 * PersistentRecord.FORM_META_KEY.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.wicket.Application;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordMeta;

/**
 * Detachable model that reloads a FormMeta by its table and field names.
 */
public class FormMetaModel extends LoadableDetachableModel<FormMeta> {

    private String tableName;
    private String fieldName;

    /**
     * The given FormMeta is not cached, so the first getObject already goes through load.
     */
    public FormMetaModel(FormMeta formMeta) {
        tableName = formMeta.getField().getRecordMeta().getTableName();
        fieldName = formMeta.getField().getFieldName();
    }


    @Override
    protected FormMeta load() {

        GatewayContext context = (GatewayContext) Application.get();
        SRecordMeta<?> meta = context.getSchemaUpdater().findRecordMeta(tableName);
        // An unknown table fails the request with an exception rather than returning null.
        if (meta == null) {
            throw new WicketRuntimeException("No record type for table: " + tableName);
        } else {
            SFieldMeta field = meta.getField(fieldName);
            return (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY);
        }
    }
}
