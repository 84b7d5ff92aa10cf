/*
 * Builds the status panel listing each configured datasource, each shown with a DatasourceDisplay.
 * Its list model reads the datasource records read-only from the persistence interface, sorted by
 * name. It then resolves each record's id to a Datasource from the datasource manager, so the
 * panel follows the record name order. The list is rebuilt whenever the model reloads after a
 * detach.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;

public class DatasourcesStatus extends StatusPanel<Datasource>{

    public DatasourcesStatus(String id) {
        super(id, "Status.Database.Title", new LoadableDetachableModel<List<Datasource>>() {
            @SuppressWarnings("unchecked")
            @Override
            protected List<Datasource> load() {
                List<DatasourceRecord> records = IgnitionGateway.get().getPersistenceInterface().query(
                        new SQuery<DatasourceRecord>(DatasourceRecord.META, SQueryMode.SREAD_ONLY, DatasourceRecord.Id).ascending(DatasourceRecord.Name));
                List<Datasource> datasources = new ArrayList<Datasource>(records.size());
                DatasourceManager mgr = IgnitionGateway.get().getDatasourceManager();
                for(DatasourceRecord record : records)
                {
                    // Looks each datasource up by record id; the result has one entry per record,
                    // in record order.
                    datasources.add(mgr.getDatasource(record.getId()));
                }
                return datasources;
            }
        });
    }
    @Override
    protected Component newItemComponent(String id, Datasource modelObject) {
        return new DatasourceDisplay(id, modelObject);
    }
}
