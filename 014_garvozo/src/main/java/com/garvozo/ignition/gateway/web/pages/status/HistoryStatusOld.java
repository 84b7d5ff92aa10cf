/*
 * Lists the gateway's history store names in a status panel titled by the
 * Status.History.PanelTitle resource and renders each name with a DataSinkDisplay. The list is
 * fetched whenever the model loads after a detach, then sorted in place case-insensitively, so
 * "alpha" comes before "Beta".
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

public class HistoryStatusOld extends StatusPanel<String> {

    public HistoryStatusOld(String id) {
        super(id, "Status.History.PanelTitle", new HistoryStoreModel());
    }

    @Override
    protected Component newItemComponent(String id, String modelObject) {
        return new DataSinkDisplay(id, modelObject);
    }

    public static class HistoryStoreModel extends LoadableDetachableModel<List<String>> {

        @Override
        protected List<String> load() {
            List<String> stores = IgnitionGateway.get().getHistoryManager().getStores(null);
            Collections.sort(stores, String.CASE_INSENSITIVE_ORDER);
            return stores;
        }
    }
}
