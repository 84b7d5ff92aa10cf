/*
 * Lists translator records in a record table shown inside the drivers tab, so it hides its own
 * title and reports the drivers tab's menu location. Deletion is guarded by canDelete: it queries
 * the datasource records that reference the translator and, if any exist, throws a veto whose
 * localized message names the translator and every connection using it.
 */
package com.garvozo.ignition.gateway.web.pages.config.databases;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.records.DBTranslatorRecord;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class DBTranslatorPage extends RecordActionTable<DBTranslatorRecord> {
    public DBTranslatorPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return DriversTabPage.MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected RecordMeta<DBTranslatorRecord> getRecordMeta() {
        return DBTranslatorRecord.META;
    }

    @Override
    protected void canDelete(DBTranslatorRecord record) throws ConfirmedTaskVetoException {
        // Read-only query for every datasource whose Translator field points at the record about
        // to be deleted.
        SQuery<DatasourceRecord> query = new SQuery<>(DatasourceRecord.META, SQueryMode.SREAD_ONLY).eq(DatasourceRecord.Translator, record);

        List<DatasourceRecord> ds = IgnitionGateway.get().getPersistenceInterface().query(query);

        //if ds is empty, we are good to go
        if (!ds.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // Puts ", " before every name but the first, so connections A, B and C give "A, B, C".
            for (int i = 0; i < ds.size(); i++) {
                if (i > 0)
                    sb.append(", ");
                sb.append(RecordMeta.getRecordName(ds.get(i)));
            }

            String template = BundleUtil.get().getStringLenient(getLocale(), "Config.Database.Translators.TranslatorInUse");
            // The template receives only the translator's name, and the bracketed list of
            // dependent connections is appended after formatting.
            throw new ConfirmedTaskVetoException(String.format(template, RecordMeta.getRecordName(record)) + " [" + sb.toString() + "]");
        }
    }
}
