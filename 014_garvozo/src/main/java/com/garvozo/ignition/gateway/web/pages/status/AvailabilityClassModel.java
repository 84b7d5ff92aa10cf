/*
 * Supplies a CSS class word for a sink row, computed each time it is read: "available" or
 * "unavailable", from the row's DataSinkInformation.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.history.DataSinkInformation;

import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.model.AbstractReadOnlyModel;

class AvailabilityClassModel extends AbstractReadOnlyModel {
    public Object getObject() {
    	DataSinkInformation info = (DataSinkInformation)item.getModelObject();
    	return info.isAvailable() ? "available" : "unavailable";
    }
    final ListItem item;
	AvailabilityClassModel(ListItem item) {
		this.item = item;
	}
}
