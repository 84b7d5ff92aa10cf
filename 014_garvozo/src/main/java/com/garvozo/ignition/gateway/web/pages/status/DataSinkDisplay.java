/*
 * Builds a status panel that lists the history manager's data sinks for one store name, and
 * provides the model that turns a sink's store counts into progress bar sections. A detachable
 * model fetches the sink list and hands it to DataSinkListView, which passes each row's model into
 * PBarModel.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStoreStatus;
import com.garvozo.ignition.gateway.web.components.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

/**
 * Panel that shows the status of the registered data sinks.
 */
public class DataSinkDisplay extends Panel {
    public DataSinkDisplay(String id, final String storeName) {
        super(id);


        // load() fetches the list from IgnitionGateway and the result is dropped on detach, so
        // each request shows current status rather than a cached list.
        IModel<List<DataSinkInformation>> model = new LoadableDetachableModel<List<DataSinkInformation>>() {
            protected List<DataSinkInformation> load() {
                return IgnitionGateway.get().getHistoryManager().getStatusInfo(storeName);
            }
        };    

        add(new DataSinkListView("sinks", model));

        
    }

    static class PBarModel extends LoadableDetachableModel<List<ProgressBar.IProgressBarSection>> {
        IModel base;

        public PBarModel(IModel base) {
            this.base = base;
        }

        /**
         * Each section is a fraction of the maximum record count: with max 1000, 250 pending and
         * 50 quarantined, the sections are 0.25 GOOD followed by 0.05 WARN.
         */
        protected List<ProgressBar.IProgressBarSection> load() {
            DataSinkInformation info = (DataSinkInformation) base.getObject();
            List<ProgressBar.IProgressBarSection> sections = new ArrayList<ProgressBar.IProgressBarSection>(2);
            
            // Sinks that are not data stores get an empty list.
            if (info.isDataStore()) {
                DataStoreStatus sinkStatus = info.getDataStoreStatus();
                float max = (float) sinkStatus.getMaxRecords();
                // A zero or negative maximum leaves the list empty, so no division by zero happens
                // and the bar has no sections.
                if (max > 0)  {
                
                    ProgressBar.IProgressBarSection occupiedSection = new ProgressBar.ProgressBarSection(
                        ((float) sinkStatus.getPendingDataCount()) / max, ProgressBar.SectionStyle.GOOD);
                    sections.add(occupiedSection);
                    
                    // Maybe add a quarantine section.
                    if (sinkStatus.canQuarantine()) {
                        sections.add(new ProgressBar.ProgressBarSection(((float)sinkStatus.getQuarantinedDataCount()) / max, ProgressBar.SectionStyle.WARN));
                    }
                }
            }
            return sections;
        }
    }
}
