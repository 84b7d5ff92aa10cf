/*
 * Container for quarantine details, visible only when the parent row's sink is a data store whose
 * status can quarantine.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.history.DataSinkInformation;

import org.apache.wicket.markup.html.WebMarkupContainer;

class QuarantineContainer extends WebMarkupContainer {
    public boolean isVisible() {
    	DataSinkInformation info = (DataSinkInformation)getParent().getDefaultModelObject();
    	// isDataStore is checked first, so getDataStoreStatus is called only for data stores.
    	return info.isDataStore() && info.getDataStoreStatus().canQuarantine();
    }
	QuarantineContainer(String id) {
		super(id);
	}
}
