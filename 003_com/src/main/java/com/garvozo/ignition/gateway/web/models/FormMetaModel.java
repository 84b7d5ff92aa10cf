/*
 * Detachable model for a field's form metadata that keeps only the table and field names. On each
 * load it finds the field again through the application's schema updater and returns the FormMeta
 * stored on it as a user property.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;

import org.apache.wicket.Application;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordMeta;

public class FormMetaModel extends LoadableDetachableModel<FormMeta>
{
    private String tableName, fieldName;
    
    public FormMetaModel(FormMeta formMeta)
    {
        tableName = formMeta.getField().getRecordMeta().getTableName();
        fieldName = formMeta.getField().getFieldName();
    }

    @Override
    protected FormMeta load()
    {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        // Unlike FieldModel.getField, which logs and returns null for an unknown table, this path
        // throws.
        SRecordMeta<?> meta = context.getSchemaUpdater().findRecordMeta(tableName);
        if (meta != null)
        {
            SFieldMeta field = meta.getField(fieldName);

            return (FormMeta) field.getUserProperty(PersistentRecord.FORM_META_KEY);
        }
        else
        {
            throw new WicketRuntimeException("No record type for table: " + tableName);
        }
    }
}
