/*
 * Renders records for a choice component. Null maps to the NULL_ID id and the configured none
 * label. A record maps to its name, its description and an id made from its primary key values.
 */
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.apache.wicket.Application;

import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class RecordChoiceRenderer implements IDescriptiveChoiceRenderer<SRecordInstance> {

    public static String NULL_ID = "__none";

    String tableName;
    /**
     * Always replaced by the constructor argument.
     */
    String noneDisplayValue = "none?";

    public RecordChoiceRenderer(SRecordMeta<?> meta, String noneDisplayValue) {
        tableName = meta.getTableName();
        this.noneDisplayValue = noneDisplayValue;
    }

    @Override
    public Object getDisplayValue(SRecordInstance object) {
        if (object == null) {
            return noneDisplayValue;
        }
        else {
            SRecordInstance rec = (SRecordInstance) object;
            return RecordMeta.getRecordName(rec);
        }
    }

    @Override
    public String getIdValue(SRecordInstance object, int index) {
        if (object == null) {
            return NULL_ID;
        }
        else {
            // The meta is looked up by table name on each call.
            SRecordMeta<?> meta = ((GatewayContext) Application.get()).getSchemaUpdater().findRecordMeta(tableName);
            SRecordInstance rec = (SRecordInstance) object;

            SFieldScalar[] pks  = meta.getPrimaryKeys();
            assert(pks != null && pks.length > 0);
            // Joins the key values with $, so keys 5 and abc give "5$abc" and a single key 5 gives
            // "5".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < pks.length; i++) {
                sb.append(rec.getString(pks[i]));
                if (i < pks.length - 1)
                    sb.append("$");
            }
            String ret = sb.toString();
            // The id must differ from NULL_ID, or a record could not be told apart from the null
            // option.
            assert (!NULL_ID.equals(ret)) : "Record id collided with null id.";
            return ret;
        }
    }

    @Override
    public Object getDescriptionValue(SRecordInstance choice) {
        // A null choice has no description.
        if (choice == null)
            return null;
        else
            return RecordMeta.getRecordDescription(choice);
    }
}
