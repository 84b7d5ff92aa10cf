/*
 * Fixed-size progress bar that is visible only for data store sinks; each visibility check reads
 * the DataSinkInformation from the parent component's model.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.web.components.ProgressBar;

class DataStoreProgressBar extends ProgressBar {
    DataStoreProgressBar(java.lang.String id, int width, int height, org.apache.wicket.model.IModel model) {
        super(id, width, height, model);
    }
    public boolean isVisible() {
        DataSinkInformation info = (DataSinkInformation)getParent().getDefaultModelObject();
        return info.isDataStore();
    }
}
