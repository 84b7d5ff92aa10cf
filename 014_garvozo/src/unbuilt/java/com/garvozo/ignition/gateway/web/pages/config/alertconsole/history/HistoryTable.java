/*
 * Shows stored alert history using AlertTable's row layout but a different data source. The table
 * model queries the storage profile selected in the WicketHistoryFilter over its start and end
 * times. The AJAX timer is replaced by a no-op, so rows reload only when the page is requested
 * again, for example after the filter form is submitted.
 */
package com.garvozo.ignition.gateway.web.pages.config.alertconsole.history;

import com.garvozo.ignition.common.alert.AlertEvent;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alert.storage.AlertStorageProfile;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.pages.config.alertconsole.status.AlertTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class HistoryTable extends AlertTable {

    @SuppressWarnings("deprecation")
    public HistoryTable(String id, HistoryPage.WicketHistoryFilter filter, Component feedback) {
        super(id, filter, feedback);
    }

    @Override
    protected void initAjax(Component wrapper) {
        // history page doesn't need ajax
    }

    @Override
    protected IModel<List<AlertEvent>> getTableModel() {
        return new LoadableDetachableModel<List<AlertEvent>>() {

            @SuppressWarnings("deprecation")
            @Override
            protected List<AlertEvent> load() {

                ((IgnitionWebApp)Application.get()).getContext();
                List<AlertEvent> alerts = new ArrayList<AlertEvent>();

                // The inherited filter field is cast back to the history filter the constructor
                // received. Without a selected profile, or when the gateway has no profile with
                // that id, the table shows an empty list.
                HistoryFilter.StorageProfileHolder profile = ((HistoryPage.WicketHistoryFilter)filter).getProfile();
                if(profile != null) {
                    AlertStorageProfile storageProfile = IgnitionGateway.get().getAlertStorageManager().getProfile(profile.getId());
                    if(storageProfile != null) {
                        try {

                            // Combines the filter's own parameters with the time range and a
                            // descending sort argument.
                            alerts = storageProfile.query(filter.getFilterParams(), ((HistoryPage.WicketHistoryFilter)filter).getStartTime(), ((HistoryPage.WicketHistoryFilter)filter).getEndTime(), "desc");

                            // Re-sorted by system, then path. Collections.sort is stable, so rows
                            // with the same system and path keep the order the query returned.
                            Collections.sort(alerts, new Comparator<AlertEvent>() {
                                @Override
                                public int compare(AlertEvent o1, AlertEvent o2) {
                                    int compare = o1.getSystem().compareTo(o2.getSystem());
                                    if(compare == 0) {
                                        compare = o1.getPath().compareTo(o2.getPath());
                                    }
                                    return compare;
                                }
                            });

                        } catch (Exception e) {
                            // Logged, then added as a feedback message on this table.
                            Logger.getLogger(getClass()).error("Error querying history storage profile.", e);

                            error(e);
                        }
                    }
                }

                return alerts;
            }
        };
    }
}
