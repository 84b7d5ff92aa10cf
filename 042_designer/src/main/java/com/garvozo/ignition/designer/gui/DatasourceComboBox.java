/*
 * Dropdown of datasource names fetched through the datasource RPC, with a leading blank entry
 * unless omitDefault is set.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.rpc.impl.DatasourceRpc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

/**
 * A combo box for choosing among a list of available datasources.
 */
public class DatasourceComboBox extends AbstractProfileOptionDropdown {
	
	boolean omitDefault = false;

	public DatasourceComboBox() {
		this(true);
	}
	
	public DatasourceComboBox(boolean initialize) {
		super(initialize);
	}

	@Override
	protected List<String> getOptions() {
		// Starts as an empty list so a failed RPC still yields a usable result.
		List<String> ret = new ArrayList<>(1);
		try {
			ret = PlatformRpcInstances.DATASOURCE_RPC.getDatasources().stream()
                    .map(DatasourceRpc.DatasourceMetaInfo::name)
					.collect(Collectors.toCollection(ArrayList::new));
		}
		catch (Exception ex) {
			// The error is shown and the method carries on, returning only the optional blank
			// entry.
			ErrorUtil.showError("Error retrieving database connections", ex);
		}
		if (!omitDefault) {
			// A blank entry goes first unless omitDefault is set; names ["A", "B"] become ["",
			// "A", "B"].
			ret.add(0, "");
		}
		return ret;
	}

	public String getSelectedDatasource() {
		return getSelectedItem();
	}

	public void setSelectedDatasource(@Nullable String dsn) {
		setSelectedItem(dsn);
	}

	public boolean isOmitDefault() {
		return omitDefault;
	}

	/**
	 * Read only inside getOptions(), so it affects only option lists built after it is set.
	 */
	public void setOmitDefault(boolean omitDefault) {
		this.omitDefault = omitDefault;
	}
}
