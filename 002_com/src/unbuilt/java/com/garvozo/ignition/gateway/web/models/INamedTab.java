package com.garvozo.ignition.gateway.web.models;

import org.apache.wicket.extensions.markup.html.tabs.ITab;

/**
 * A tab which carries a name.
 *
 */
public interface INamedTab extends ITab{
	
	/**
	 * @return the name of the tab.
	 */
	public String getTabName();

}
