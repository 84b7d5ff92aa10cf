/*
 * Metric table that is shown only when the enclosing row's sink is a data store, read from its
 * parent's model object.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.web.components.StatMetricTable;

class DataSinkMetricTable extends StatMetricTable {
    public boolean isVisible() {
    	DataSinkInformation info = (DataSinkInformation)getParent().getDefaultModelObject();
    	return info.isDataStore();
    }
	DataSinkMetricTable(java.lang.String id) {
		super(id);
	}
}
