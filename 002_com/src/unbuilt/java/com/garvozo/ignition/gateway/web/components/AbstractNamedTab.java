/*
 * Makes a tab whose displayed title is looked up from the titleKey resource, while a separate name
 * identifies the tab through getTabName.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;

/**
 * Extend AbstractTab and implement INamedTab.
 */
public abstract class AbstractNamedTab extends AbstractTab implements INamedTab {
	
	/**
	 * Set once by the constructor and returned unchanged by getTabName; it is not the displayed
	 * title.
	 */
	protected String name;


	// ================================ Constructor ================================

	public AbstractNamedTab(String name, String titleKey) {
		super(new LenientResourceModel(titleKey));
		this.name=name;
	}


	// ====================== INamedTab Implementation ======================

	public String getTabName() {
		return name;
	}


}
