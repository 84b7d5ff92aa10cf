/*
 * Lists history store names in a status panel, each shown as a DataSinkDisplay. The detachable
 * model fetches the names from the gateway context at most once per request and sorts them before
 * rendering.
 */
package com.garvozo.ignition.gateway.web.pages.status;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.model.LoadableDetachableModel;

public class HistoryStatus extends StatusPanel<String> {
	public HistoryStatus(String id) {
		// The title is passed as a resource key, and the model supplies the list of store names
		// that the panel turns into items.
		super(id, "Status.History.PanelTitle", new HistoryStoreModel());
	}

	@Override
	protected Component newItemComponent(String id, String name) {
		return new DataSinkDisplay(id, name);
	}

	public static class HistoryStoreModel extends LoadableDetachableModel<List<String>> {

		@Override
		protected List<String> load() {
			List<String> stores = SRContext.get().getHistoryManager().getStores(null);
			// The sort ignores case, so "alpha" comes before "Beta" even though 'B' has a lower
			// character code than 'a'.
			Collections.sort(stores, String.CASE_INSENSITIVE_ORDER);
			return stores;
		}
	}
}
