/*
 * Turns a list of audit records into an eleven-column dataset with one row per record, in list
 * order. An empty list still yields the columns, with no rows.
 */
package com.garvozo.ignition.common.audit;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.util.AuditStatus;
import com.garvozo.ignition.common.util.DatasetBuilder;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AuditUtil {

    public static Dataset toDataset(List<AuditRecord> records, Locale locale) {
        // Names and types are matched by position, and both must stay in the same order as the
        // values passed to addRow.
        DatasetBuilder dsBuilder = DatasetBuilder.newBuilder()
                .colNames("Timestamp", "Actor", "Actor Host", "Action", "Action Target", "Action Value", "Result Code", "Result", "System", "Context Code", "Context")
                .colTypes(Date.class, String.class, String.class, String.class, String.class, String.class, Integer.class, String.class, String.class, Integer.class, String.class);

        for (AuditRecord record : records) {
            // The status code and the originating context each fill two columns: the raw integer,
            // then a readable label. The status label comes from AuditStatus, and the context
            // label is localized with the given locale.
            dsBuilder.addRow(record.getTimestamp(),
                    record.getActor(),
                    record.getActorHost(),
                    record.getAction(),
                    record.getActionTarget(),
                    record.getActionValue(),
                    record.getStatusCode(),
                    new AuditStatus(record.getStatusCode()).toString(),
                    record.getOriginatingSystem(),
                    record.getOriginatingContext(),
                    ApplicationScope.toString(record.getOriginatingContext(), locale));
        }

        return dsBuilder.build();
    }

}
